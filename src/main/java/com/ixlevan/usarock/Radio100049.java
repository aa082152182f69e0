/*
 * Runs one station's list screen. The playlist is either built at once from resource arrays or
 * obtained through Radio100049_PlaylistManager, which is asked to load a saved file or expand the
 * arrays and answers with local broadcasts. Playback is driven by start intents to AudioService
 * that carry a track index, while the bound service is read directly to sync the buttons, title,
 * elapsed time and paused blinking; the bound AudioCacheService is reconciled with the list by
 * CacheSyncTask. Bindings and the three receivers are made in onStart and undone in onStop, so
 * service and manager updates reach this screen only while it is started. Track info runs from a
 * context-menu choice through dialog 3, which starts a lookup, to dialog 2, which shows the
 * fields; those fields, the title text and the refresh state survive recreation through the saved
 * bundle.
 */
package com.ixlevan.usarock;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one radio station list. It binds AudioService for playback and listens for
 * local broadcasts from the audio service, the ringtone service and Radio100049_PlaylistManager.
 * The playlist is either built directly from resource arrays or loaded and expanded through the
 * manager.
 */
public class Radio100049 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not chosen yet. onCreate replaces it with DefaultTitles' default index, and the
	 * share texts use that index for a fallback station title.
	 */
	int iconResId = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
    /**
     * The item whose track info dialog 3 is fetching. It is set from the context menu, kept across
     * recreation under GettingTrackInfo, and cleared when the lookup ends, fails, is cancelled or
     * the activity is destroyed. While it is set, onCreate loads the playlist with no age limit.
     */
    AudioItem pendingTrackItem;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;   
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the return value of bindService in onStart, so onStop unbinds only a binding that
     * was actually started; a disconnect resets it so the next onStart binds again.
     */
    private boolean cacheBound;
    /**
     * Whether the track arrays need the playlist manager. It decides whether onRestart reloads or
     * re-expands and whether onStop saves, and it is carried across recreation because onCreate
     * skips the check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * File the manager loads from and saves to; it also names the reload intent attached to a
     * download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Radio100049_playlist.json";
    /**
     * Folder set on every playlist built here; when no playlist exists it is also the asset folder
     * used to open a track for its info.
     */
    private static final String PLAYLIST_KEY = "Radio100049/radio_playlist_5";
    /**
     * Stamped on the service whenever this screen hands it a playlist or sends a play request.
     */
    private static final int PLAYER_TYPE_MUSIC = 3;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of the player
     * connection and refreshList first finds both a playlist and the service consumes it, so track
     * 0 is auto-played at most once.
     */
    private boolean autoStartPending;

    private LocalBroadcastManager localBroadcastManager;

	private MenuItem refreshMenuItem;

	/**
	 * Shows manager activity by expanding the refresh item's action view. It runs when an
	 * expansion starts, when onCreate finds one still running, and when the menu is built while
	 * one is pending.
	 */
	private void showRefreshAction() {
		// If the menu item is not available yet, remember to show the
		// progress once it is.
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a menu built later does not resume
	 * progress for a finished expansion.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	private boolean progressPending;
	/**
	 * Keeps the refresh menu item in the options menu; true only when the playlist is expandable,
	 * and saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private Playlist playlist;
	
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;

    /**
     * Track index to start once both playlist and service are ready, or -1 for none. It is read
     * from the AutoPlayTrack extra only on a fresh launch and reset to -1 after one attempt, even
     * when playback could not start.
     */
    private int autoPlayTrack = -1;

    private PlaylistLoader pendingService;

    /**
     * When the cache service connects, the cache file is switched and merged before the sync task
     * starts, so the task compares the list with the cache as set up here. The task receives the
     * playlist and AudioService as they are at that moment; if the player has not connected yet,
     * it takes its branch without a service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100049_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100049.this;
            cacheSyncTask.playlist = playlist;
            cacheSyncTask.audioService = audioService;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheBound going false makes the next onStart bind again.
            cacheBound = false;
            pendingService = null;
        }
    }; 

    private CacheSyncTask cacheSyncTask;

	/**
	 * True while dialog 2 is meant to be up. Its OK button and cancelling clear it; it is saved as
	 * ShowingTrackInfo, and a true value makes onCreate load the playlist immediately.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;
    /**
     * These fields are written by the lookup callbacks or showTrackInfo and read by
     * onPrepareDialog for dialog 2, where an empty or null field hides its section. All of them
     * are saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile, so a write from any thread is seen by the main-thread read in isNewHtml. Dialog 3
     * skips a live stream's status lookup when the stream's uri equals this value.
     */
    volatile String lastHtml;
    
    /**
     * The running lookup started by dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and set to null when the lookup ends.
     */
    TrackInfoTask infoTask;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100049_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set before bindService, so a second onStart or a playTrack does not bind again while the
	 * connection is still pending. onStop unbinds whenever it is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Once the player connects, the controls are synced and the service is reconciled with this
	 * list before any auto-play is tried.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {

			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			syncPlayerUi();

			// A paused service on this list starts the blinking time here; otherwise blinking
			// starts only from a Paused broadcast.
			if((audioService != null) && isPlayingCurrent()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			PlaylistAdapter adapter;
			if ((playlist != null) && (audioService != null)) {
				// Three cases: a service with no playlist, or an empty one, gets this one. A
				// service already holding an equal list keeps its own instance, which this screen
				// and its adapter adopt, so both share the current index and state. A service on
				// another list is left alone.
				Playlist otherPlaylist = audioService.getPlaylist();
				if ((otherPlaylist == null) || (otherPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_MUSIC;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(otherPlaylist)) {
					playlist = otherPlaylist;
					audioService.playerType = PLAYER_TYPE_MUSIC;
					audioService.setAutoStart(false);
					// Give the adapter the playlist already set for the service.
					adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}
				// && binds tighter than ||, so this means stopped, or paused on a different list.
				// Example: paused on this list gives false, stopped gives true, and a service that
				// is playing anything is never interrupted.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit track wins over the plain auto-start. Both flags are cleared
				// whatever canAutoPlay was, so the attempt is made only on the first connection.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private boolean serviceBound = false; 

	/**
	 * Each tick flips the time text between visible and invisible, starting with invisible because
	 * blinkVisible starts false; stopBlinking forces it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
          
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });

	private final Handler handler = new Handler();
	private boolean blinkVisible = false;

	/**
	 * Polls the service once a second and reposts itself only while isPlaying is true, so the loop
	 * ends by itself after a pause or stop. A position of -1 shows 0:00. It posts on the seek bar
	 * when one is known and on the time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null)
				return;
            if (seekBar != null) {
                int msec = audioService.getPosition();
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    final String s = TimeFormatter.format(msec);
                    setCurrentTime(s);
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                int msec = audioService.getPosition();
                if (msec != -1) {
                    final String s = TimeFormatter.format(msec);
                    setCurrentTime(s);
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
    	}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100049_activity_title);
        
		// -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if inflate
		// returns null, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (iconResId == -1) {
			iconResId = DefaultTitles.getDefaultIndex(this);
		}
		// The keys mirror onSaveInstanceState. TrackInfoScrollY falls back to 0 because it is
		// saved only while dialog 2 was showing.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown again at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Launch extras are read only on a fresh start, so a recreation after rotation does not
		// auto-play again, and a launch from the notification never auto-starts track 0. Example:
		// a fresh launch without extras gives autoPlayTrack -1 and autoStartPending true.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = ((savedInstanceState == null) && !fromNotification);
		
		// If the manager is idle, this screen picks the source itself. Otherwise a load or
		// expansion is already running, and its result reaches PlaylistManagerReceiver once
		// onStart registers it.
		if (!Radio100049_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100049_track_types, R.array.Radio100049_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMsecs;
				if (showingTrackInfo || (pendingTrackItem != null)) {
					// A track info dialog is pending, so load the playlist immediately.
					maxAgeMsecs = 0L;
				}
				else {
					// One day
					maxAgeMsecs = 86400000L;
				}
				// PlaylistManagerReceiver handles the manager's answer: a LOADED broadcast
				// installs the list and a NOT_LOADED broadcast starts expandPlaylist. 86400000 ms
				// is 24 × 60 × 60 × 1000.
				loadPlaylist(maxAgeMsecs);
			}
			else {
				// Arrays that need no expansion become the playlist right here, with no manager
				// round trip. Its folder, id and modes match those set by expandPlaylist, so
				// either path yields a list whose id is this class's name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_KEY;
				Playlist.PlaylistExpander expanded = expander.withResources(this, R.array.Radio100049_track_files,
				 R.array.Radio100049_track_titles, R.array.Radio100049_track_descriptions, R.array.Radio100049_track_types);
				expanded.source = Playlist.PlaylistSource.AUTOMATIC;
				expanded.shuffleMode = getPlaylistMode();
				expanded.repeatMode = Playlist.RepeatMode.OFF;
				expanded.id = getClass().getName();
				playlist = expanded.build();
				refreshList();
			}
		}				
		else {
			// needRefresh is recomputed only on a fresh start; after recreation it has already
			// been restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100049_track_types, R.array.Radio100049_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Radio100049_PlaylistManager.isExpanding(this)) {
				// Expanding started and was interrupted by activity lifecycle
				showRefreshAction();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyTheme to take its color from the toolbar theme.
		applyTheme(-1);
	}

	private int rotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 stands for no palette color. The controls bar is tinted only when a light color exists,
	 * while applyTheme always runs and falls back to the toolbar theme for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryLight, int primaryDark) {
		if(primaryLight != -1) {
			toolbarColor=primaryLight;
			LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
			if(layout!=null) layout.setBackgroundColor(toolbarColor);
		}

		applyTheme(primaryDark);
	}

	private int themeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarColor;

	/**
	 * Picks themeColor from the palette value or, for -1, from the toolbar theme's text color;
	 * when the theme attribute is missing, themeColor keeps its earlier value. The chosen color
	 * then tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyTheme(int palettePrimaryDark) {
            if(palettePrimaryDark == -1) {
                int toolbarTheme=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
                if(toolbarTheme != 0) {
                    palettePrimaryDark=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                    themeColor=palettePrimaryDark;
	            }
            }
            else {
                themeColor=palettePrimaryDark;
            }

            toolbarAccentColor=themeColor;
            int toolbarTheme=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
	            toolbarAccentColor=ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
	        }

			ImageView playView=(ImageView)findViewById(R.id.play);
			if(playView!=null) playView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
			ImageView pauseView=(ImageView)findViewById(R.id.pause);
			if(pauseView!=null) pauseView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);

			TextView titleView=(TextView)findViewById(R.id.track_title);
			if(titleView!=null) titleView.setTextColor(themeColor);
			TextView timeView=(TextView)findViewById(R.id.time_current);
			if(timeView!=null) timeView.setTextColor(themeColor);

			ImageView stopView=(ImageView)findViewById(R.id.stop);
			if(stopView!=null) stopView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
   }

	/**
	 * Binding and registration happen here and are undone in onStop. Each step is guarded, so a
	 * repeated onStart does nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);

		Intent intent;
		// The START action and the player type go with the bind intent; the connection callback
		// does the actual syncing.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_MUSIC);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			// bindService returns false when no binding was started, which leaves cacheBound false
			// so onStop does not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
	            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
	            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
	            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// audioService is cleared only in onDestroy, so after a stop and restart this syncs from
		// the reference kept from the previous connection; the connection callback syncs again
		// when it arrives.
		syncPlayerUi();
	}

	private String statusText;
	
    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * Only an expandable list consults the manager here. An EXPANDED status runs expandPlaylist
     * again and returns early, a SAVED status reloads with a one-day limit, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
    		AdHelper.refresh();
    		PlaylistStatus status = Radio100049_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainedInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only a visible dialog 2 refreshes the scroll offset from its view, and only then is
     * TrackInfoScrollY written, so a closed dialog is restored at the top.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingTrackItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	outState.putString("LastBad7Html", lastHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && (trackInfoView != null)) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    /**
     * Example: when lastHtml equals a stream's uri, the result is false and dialog 3 shows an
     * empty status instead of starting a lookup. A null argument also gives false.
     */
    private boolean isNewHtml(String html) {
    	return (html != null) && !html.equals(lastHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

    /**
     * Results from Radio100049_PlaylistManager, delivered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before playlist is replaced: true when the service has no playlist or
				// one equal to the list shown until now, and only then is the new list pushed to
				// the service below.
				boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// Repeat is reset to OFF. Shuffle is read from the old playlist before it is
				// replaced, so the current shuffle choice carries over to the loaded list.
				Playlist.RepeatMode repeatStateFromService = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleModeFromService = getPlaylistMode();

				Playlist otherPlaylist = Radio100049_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatStateFromService;
					playlist.shuffleMode = shuffleModeFromService;
					// Runs before the list is saved and shown, so the service's current index and
					// playback state are copied onto the new list first.
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is written back through the manager. The EXPANDED branch below
					// skips this because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_MUSIC;
					}
					syncPlayerUi();

					if ((audioService != null) && isPlayingCurrent()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Build the playlist from the resources & metadata
				expandPlaylist();
			}
			else if ("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatStateFromService = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleModeFromService = getPlaylistMode();

				Playlist otherPlaylist = Radio100049_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatStateFromService;
					playlist.shuffleMode = shuffleModeFromService;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
	            		audioService.playerType = PLAYER_TYPE_MUSIC;
					}
				}
				
				// The progress indicator is hidden even when the manager has no playlist to hand
				// over.
				hideRefreshAction();
            }
            else if ("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
			else if ("com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaylistStatus, so the extra must hold an exact constant name. Only
				// ERROR_EXPANDING ends the refresh progress; other errors leave it as it is.
				String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: 
							hideRefreshAction();
							break;
							
						default:
							break;
					}
				}
		     }
		}
    }

    /*
     * Hands the given playlist to the service, carrying over the service's
     * current track and playback state when it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Without a service or a new list nothing happens; a service with no playlist simply
    	// receives the new one.
    	if ((audioService != null) && (newPlaylist != null)) {
    		Playlist audioServicePlaylist = audioService.getPlaylist();
    		if (audioServicePlaylist != null) {
    			Playlist.prepare();
    			// When the service's list matches this screen's playlist, the index search is
    			// skipped and only the playback state is copied. A service on a list that is
    			// neither matching nor the same as the new one is not touched at all.
    			if (!audioServicePlaylist.matches((Object) playlist)) {
    				if (!audioServicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				// The service's own index is used only when the item there is the one the
    				// service is playing. Otherwise the current item is looked up in the new list,
    				// first as an item and then by uri. Example: the service index 4 holds another
    				// item and the playing item sits at 2 in the new list, so the new list's index
    				// becomes 2. If the item is not found, -1 fails isValidIndex and the new list
    				// keeps its own index.
    				int indexInServicePlaylist = audioServicePlaylist.getCurrentIndex();
    				if ((indexInServicePlaylist == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(indexInServicePlaylist), audioService.getCurrentItem())) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) {
    						indexInServicePlaylist = newPlaylist.indexOf(item);
    						if (indexInServicePlaylist == -1) {
    							indexInServicePlaylist = newPlaylist.indexOfUri(item.uri);
    						}
    					}
    					else {
    						indexInServicePlaylist = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(indexInServicePlaylist)) {
    					newPlaylist.setCurrentIndex(indexInServicePlaylist);
    				}
    			}
    			// The playback state is copied whenever the service had a playlist, so the new
    			// list reports the service's state.
    			newPlaylist.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = PLAYER_TYPE_MUSIC;
    	}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the service isn't playing this station, ignore the broadcast
            if (!isPlayingCurrent()) {
                return; 
            }
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name. Preparing and Playing show the pause button and stop the
                // blinking, Paused shows play and blinks, and Stopped shows play and resets the
                // time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing : 
                    	if (audioService != null) {
                    		setTrackTitle(audioService.getNowPlayingText());
                    	}
                    	updateControls(true);
                	    stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                    	setCurrentTime("0:00");
                        break;
                    case Stopped : 
                        resetProgress();
                        updateControls(false);
                	    stopBlinking();
                        // On Stopped the title is blanked unless it already reads no_track, so
                        // that message survives a stop.
                        if((statusText!=null)&&!statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing : 
                    	syncPlayerUi();
                    	updateControls(true);
                	    stopBlinking();
                        break;
                    case Paused : 
                    	updateControls(false);
                	    startBlinking();
                        break;
                    default :
                        break;
                }
                // Rows are redrawn after every state change so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int msec = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    final String s = TimeFormatter.format(msec);
                    setCurrentTime(s);
                }
                else {
                    int msec = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    final String s = TimeFormatter.format(msec);
                    setCurrentTime(s);
                }
            }
            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {        		
       			String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text turns into an empty title
                // while the service is stopped and the title shows something other than no_track,
                // so text arriving while stopped does not reappear in the title.
                if (text == null || text.length() == 0) {
                	text = getString(R.string.no_track);
                }
                else {
                    if((audioService != null)) { 
                    	if(AudioService.PlaybackState.Stopped == audioService.getState()&&statusText!=null&&
                    			!statusText.equals(getString(R.string.no_track))) {
                    		text = "";
                    	}
                    }
                }
        		setTrackTitle(text);
    		}
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
            	// The error message replaces the title; without a message the title stays.
            	String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitle(errorMessage);
                }
            } 
        }
    }

    /**
     * The timer is stopped only when the time view is known. The view is then forced visible,
     * because a tick may have left it hidden.
     */
    private void stopBlinking() {
    	if ((blinkTimer != null) && (timeView != null)) {
    		blinkTimer.stop();
    		timeView.setVisibility(View.VISIBLE);
    	}
    }

    private void startBlinking() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
    }

    /**
     * The seek bar is looked up lazily because onStop drops the reference.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }

    /**
     * statusText is stored even when the view is missing, so the title is still saved and restored
     * across recreation. The view is looked up again after onStop or playTrack clear it.
     */
    private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
        if (titleView != null) {
    		titleView.setText(title);
        }
	}	

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index with an item,
     * not a live stream, and a phone radio for the ringtone type. Each failure shows its own long
     * toast. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int which, int type) {
    	boolean isMounted;
    	isMounted = isExternalStorageMounted();
    	if (isMounted) {
    		if (playlist != null) {
    			AudioItem audioItem;
    			if (playlist.isValidIndex(which)) {
    				audioItem = playlist.getItem(which);
    			}
    			else {
    				audioItem = null;
    			}
    			if (audioItem != null) {
    				if (audioItem.type.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    				}
    				else {
    					// Devices without telephony can still get notification and alarm sounds;
    					// only the ringtone type is refused.
    					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					}
    					else {
    						Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
    						startService(intent);
    					}
    				}
    			}
    			else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other type
     * throws, and setRingtone is only ever given those three.
     */
    private String ringtoneTypeName(int type) {
    	String name;
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE:
    			name = getString(R.string.ringtone);
    			break;
    			
    		case RingtoneManager.TYPE_NOTIFICATION:
    			name = getString(R.string.notification_sound);
    			break;
    			
    		case RingtoneManager.TYPE_ALARM:
    			name = getString(R.string.alarm_sound);
    			break;
    			
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return name;
    }

	/**
	 * These are private and set only here, so the context menu offers track info and share but
	 * none of the ringtone, notification or alarm entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
    /**
     * One toast is reused, so a new caption replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The pending lookup is ended at once, and the dialog work is posted to handler, which was
	 * created with the activity, so a caller on any thread reaches the views on the activity's
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
        deselectInfoButton();
		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);
					String title, album, year, artist, shoutcast;
					title = album = year = artist = shoutcast = "";
					// Compared by reference with StreamStatus.empty(). That object, like null,
					// yields just the item title and no status section.
					if ((info != null) && (info != StreamStatus.empty())) {
						String eol = System.getProperty("line.separator");
						// Example: item title Station and song Song give Station, two line breaks,
						// then Song; an empty song title leaves just Station.
						if (info.getSongTitle().length() > 0) {
							title = item.title + eol + eol + info.getSongTitle();
						}
						else {
							title = item.title;
						}
						// Five lines joined by the platform line separator: online or offline,
						// current and unique listeners, peak listeners, maximum listeners, and
						// bitrate.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online 
								: R.string.metadata_status_offline) 
						+ eol
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						+ eol
						+ getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ eol
						+ getString(R.string.metadata_max_listeners, info.maxListeners)
						+ eol
						+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						shoutcast = "";
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
                    setTrackInfoSpannables();
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
     		});
    	}
	}

	/**
	 * Ends the pending track-info lookup: the task is finished or given up and no item waits for
	 * it any more (used by Radio100049TrackInfoCallback/Radio100049ShowTrackInfoRunnable and showTrackInfo).
	 */
	void deselectInfoButton() {
		infoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called once the track-info fields are set: dialog 2 opens them scrolled to the top;
	 * onPrepareDialog(2) puts the fields into its views.
	 */
	void setTrackInfoSpannables() {
		trackInfoScrollY = 0;
	}

	/**
	 * Prepares dialog 2 for showing. Nothing is needed beyond what onPrepareDialog(2) does, which
	 * sets every text and hides the empty ones.
	 */
	void setupInfoButtonText() {
	}

	/**
	 * The same listener serves both buttons and tells them apart by which. The cancel listener
	 * covers a dismissal by back or an outside touch, which calls neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder;
	
		builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * Asks the manager to load PLAYLIST_FILENAME, passing the maximum age in milliseconds; the
	 * answer comes back through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
        Intent service = new Intent("com.ixlevan.usarock.Radio100049.PlaylistManager.action.LOAD", null, this, Radio100049_PlaylistManager.class);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(service);
	}

	/**
	 * The pause button shows only when the argument is true and the service plays this list; in
	 * every other case the play button shows. Example: a Paused broadcast passes false, so play
	 * becomes visible and pause is gone. syncPlayerUi passes the service's isPlaying value here.
	 */
	private void updateControls(boolean fromReceiver) {
        boolean playing = false;
        if(fromReceiver && isPlayingCurrent()) {
        	playing = true;
        }
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setCurrentTime(String s) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
    	if (timeView != null) {
    		timeView.setText(s);
    	}
	}

	/**
	 * type doubles as the permission request code, 1 to 3, which onRequestPermissionsResult maps
	 * back to a ringtone type, and which is the playlist row. Both are kept in fields because the
	 * answer arrives in a later callback.
	 */
	private void requestRingtonePermission(int type, int which) {
		
		pendingPermissionRequest = type;
		pendingPermissionArg = which;

	    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
        // When the permission is already granted, the ringtone is set at once and the pending pair
        // is cleared. Otherwise the rationale path asks through a confirm dialog first, and a
        // refusal or cancel clears the pair.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String message = getString(R.string.file_save_permission_request);
            	showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
            	    	switch (which) {
    	    				case DialogInterface.BUTTON_POSITIVE:
    	    					// Request the permission when the user clicks OK
    	    					ActivityCompat.requestPermissions(Radio100049.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
    	    					break;
    	    				case DialogInterface.BUTTON_NEGATIVE:
    	    				default:
                				pendingPermissionRequest = -1;
        						pendingPermissionArg = -1;
    	    					break;
    	    			}
					}
		    	} , new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
            			pendingPermissionRequest = -1;
    					pendingPermissionArg = -1;
					}
				});
            }
            else {
		        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	        }
        }
	    else {
			switch (type) {
				case REQUEST_WRITE_RINGTONE:
					setRingtone(which, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_NOTIFICATION:
					setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_ALARM:
					setRingtone(which, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}
	
	private void requestWriteSettings(int type, int which) {
		pendingPermissionRequest = type;
		pendingPermissionArg = which;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open the system settings when the user clicks OK
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// package: followed by the application id opens the write-settings
							// page for this app; the flow continues in onActivityResult under
							// REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.ixlevan.usarock"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
            				pendingPermissionRequest = -1;
	    					pendingPermissionArg = -1;
							break;
					}
				}
			} , new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
        			pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
			});
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// When writing settings is now allowed, the stored type and row go on to the
				// storage permission step; any other outcome drops them.
				if(canWriteSettings()) {
					if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1)) {
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
				break;
			default:
				break;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	/**
	 * The row comes from pendingPermissionArg, stored when the request was made. The pair is
	 * cleared after every result, including codes passed on to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case REQUEST_WRITE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_WRITE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}
    
    /**
     * Before API level M there is no write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
    	if ((text != null) && (text.length() > 0)) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }

	/**
	 * Named preferences for the shuffle and repeat choices. They are separate from getPreferences,
	 * which holds this activity's list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from this playlist first, then from the service, and SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * The manager is given a freshly built playlist with this screen's folder, id and modes, plus
     * the resource ids of the four track arrays and a request to save after expanding. The
     * EXPANDED or ERROR broadcast later ends the progress started here.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.ixlevan.usarock.Radio100049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100049_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The playlist is published through the static setter before startService, so it is in
		// place before the service handles the intent.
		Radio100049_PlaylistManager.setCurrentPlaylist(expander.build());
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 	
				R.array.Radio100049_track_files);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio100049_track_titles);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio100049_track_descriptions);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio100049_track_types);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		showRefreshAction();
	}

	/**
	 * The adapter is created once and afterwards only given the new list. Then the saved scroll
	 * position is applied, and if the service is already known, the pending auto-play is tried
	 * with the same rule the player connection uses.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100049));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Stopped, or paused on another list; a service that is playing anything is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoStartPending) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			// Cleared only when both the list and the service exist; if the service is not
			// connected yet, the connection callback makes the attempt instead.
			autoStartPending = false;
		}
	}

	/**
	 * Scrolls to the listIndex stored by savePlaylistState, or to the top when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * True only when the service's playlist is the same list as this one; most UI updates depend
	 * on it.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null) 
			&& (playlist != null) 
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null or empty path, or an unbound cache service, gives false without touching the file
	 * system.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes position current on this list, then asks the service to play it. The item is taken
	 * from the adapter, so a row the adapter cannot supply starts nothing.
	 */
	private void playTrack(int position) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_MUSIC; 
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);

				startService(intent);

				// Dropping the title view makes syncPlayerUi, which writes the title only when no
				// view is held, show the new track's now-playing text.
				titleView = null;

				// If the player is not bound, the play intent is reused to bind it, and syncing
				// waits for the connection.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlayerUi();
				}
			}
		}
	}

	/**
	 * Each entry's item id is the row position and its group id the action, and
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
	
		if (shareAllowed) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;
		switch (item.getGroupId()) {
			// Remembers the item and shows dialog 3, whose onPrepareDialog starts the lookup.
			case MENU_GROUP_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if(canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_RINGTONE, position);
					}
					else {
						requestWriteSettings(REQUEST_WRITE_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if(canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_NOTIFICATION, position);
					}
					else {
                		requestWriteSettings(REQUEST_WRITE_NOTIFICATION, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if(canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_ALARM, position);
					}
					else {
        				requestWriteSettings(REQUEST_WRITE_ALARM, position);
					}
				}
				break;
			// describeItem already wraps the text in listening_to; an item with neither title nor
			// uri gives an empty string, and the default station title is used instead.
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String title = describeItem(shareItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, DefaultTitles.getTitle(this, iconResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// For a downloadable, non-live item, a play request is packed into a PendingIntent and
			// given to the cache download. It carries the index, the player type, the playlist id,
			// the manager prefix, the title and a second PendingIntent that can reload the list
			// from PLAYLIST_FILENAME.
			case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// intents that differ only in extras are not merged into one
						// PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_MUSIC);
						if (pl != null) {
							playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", 
							Radio100049_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }

						Intent loadIntent = Radio100049_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service gets the request directly; otherwise a
							// DOWNLOAD start intent with AUTOPLAY carries the same play intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
                                Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
							sendAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;
				
			case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			
			case MENU_GROUP_PLAY:
			case MENU_GROUP_CACHE_PLAY:
				playTrack(position);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
		
			// Pause, stop and reset act on the service only when the row is the current item of
			// the list the service is playing.
			case MENU_GROUP_CACHE_PAUSE:
				if ((audioService != null) && (playlist != null)) {
					boolean pause = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if (pause) {
						audioService.playerType = PLAYER_TYPE_MUSIC;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			case MENU_GROUP_CACHE_STOP:
				if ((audioService != null) && (playlist != null)) {
					boolean stop = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if (stop) {
						audioService.playerType = PLAYER_TYPE_MUSIC;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			// For the playing row, playback stops and its saved progress is set to 0. For any
			// other row only the progress is set to 0, which needs the bound cache service. Rows
			// are redrawn when either happened.
			case MENU_GROUP_CACHE_PLAYBACK_RESET:
				if ((audioService != null) && (playlist != null)) {
					boolean resetPlayback = false;
					if (playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_TYPE_MUSIC;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						resetPlayback = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						resetPlayback = true;
					}
					if (resetPlayback) { 
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Without a bound cache service the deletion is sent as a DELETE start intent.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * -1 means no request is waiting. The request type and row are kept until the permission or
	 * settings answer comes back.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;
	/**
	 * The request codes double as the type passed to requestRingtonePermission, and 50 keeps the
	 * settings result apart from them.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private static final int MENU_GROUP_INFO = 6;

	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	
	private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_CACHE_PLAY = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_PLAYBACK_RESET = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * The refresh item exists only when needRefresh is true. Its MenuItem is kept so
	 * showRefreshAction can expand it later, and progress remembered before the menu existed
	 * resumes here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareMenuEnabled is never changed, so the share item is always shown as an action with
		// its icon.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If we know that expanding was underway, resume the progress
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The list position is saved first, so refreshList after the EXPANDED broadcast
			// scrolls back to it.
			case R.id.refresh: {
					savePlaylistState();
					expandPlaylist();
					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			// The shuffle choices leave handled false, so the superclass also receives them after
			// the mode is stored.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop: {
				// Stop this station independently of anything else being played.
				if (audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// The text is listening_to filled with the service's now-playing text, plus a space
			// and the uri for a remote item. Without a service track, it describes this list's
			// current item instead, and when that is empty too, the station title is used.
			case R.id.share : 
				String text = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals((getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					 text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, DefaultTitles.getTitle(this, iconResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
			
		// Unhandled items, including the shuffle ones, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean retainedInstance;
	
	/**
	 * Dialog 2 is filled from the saved fields each time it is shown, and dialog 3 starts a new
	 * lookup each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
	        case 2: 
				ScrollView scrollView = null;
				TextView textView;
				// Artist, album, year, status and description each show their heading, line and
				// text only when non-empty; otherwise all three are hidden. The title falls back
				// to track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Only show the fields that are filled
					View heading = null;
					View line = null;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
		                	 // The saved offset is applied in a posted runnable, after the views
		                	 // are laid out with the new text. This happens only when the
		                	 // description is shown.
		                	 scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        			 if (scrollView != null) {
								final ScrollView scrollView2 = scrollView;
								scrollView.post(new Runnable() {
		        				     public void run() {
		        				         scrollView2.scrollTo(0, trackInfoScrollY);
		        				     }
		        				 });
			        		 }
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;        		
	        case 3:
				final AudioItem item = pendingTrackItem;
	        	if (item != null) {
                	// Live streams go to StreamInfoTask unless their uri equals lastHtml, in which
                	// case an empty status is shown right away. Other items go to AssetInfoTask
                	// for bundled assets and to RemoteInfoTask otherwise.
                	if (item.type.isLiveStream()) {
                		if (isNewHtml(item.uri)) {
                			pendingTrackItem = item;

	                	    Radio100049StreamStatusListener listener = new Radio100049StreamStatusListener(this, item);

	                	    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
	                	    infoTask = streamInfoTask;
	                	    streamInfoTask.execute(new String[]{item.uri});
                		}
                		else {
			            	showTrackInfo(item, StreamStatus.empty());
                		}
                	}
					else {
                		pendingTrackItem = item;

	                	Radio100049TrackInfoCallback listener = new Radio100049TrackInfoCallback(this, item);

	                	if (item.isAsset()) {
	                	    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
	                	    infoTask = assetInfoTask;

	                	    try {
	                			String uri = item.uri;
	                	    	// Example: folder Radio100049/radio_playlist_5 and uri a.mp3 open
	                	    	// Radio100049/radio_playlist_5/a.mp3; a null or empty folder uses
	                	    	// the uri alone.
	                	    	String folder = (playlist != null) ? playlist.folder : PLAYLIST_KEY;
	                	    	String path;
	                	    	if ((folder != null) && !"".equals(folder)) {
	                	    		path = folder + "/" + uri;
	                	    	}
	                	    	else {
	                	    		path = uri;
	                	    	}
	                	    	assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                	    } catch (IOException e) {
	                	    	e.printStackTrace();
	                	    	// When the asset cannot be opened, the lookup is abandoned and a
	                	    	// runnable for the item is posted instead.
	                	    	infoTask = null;
	                	    	pendingTrackItem = null;
	                	    	if (handler != null) {
	                	    		handler.post(new Radio100049ShowTrackInfoRunnable(this, item));
	                	    	}
	                	    }
	                	}
	                	else {
	                	    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
	                	    infoTask = remoteInfoTask;
	                	    remoteInfoTask.execute(new String[]{item.uri});
	                	}
					}
	           	}
		       	else {
	            	// Without an item, an error runnable is posted instead of starting a lookup.
	            	if (handler != null) {
	            		handler.post(new Radio100049TrackInfoErrorRunnable(this));
	            	}
	            }
	        	break;
	        default:
	        	break;
		}
	}

	/**
	 * Dialogs are created once and reused until removeDialog. Dialog 2 keeps its inflated view in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
	    		// OK and cancel both clear showingTrackInfo, so onPrepareDialog and
	    		// onSaveInstanceState no longer treat the dialog as showing.
	    		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
	        }

		    case 3: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels a running lookup and removes the dialog, so the next request
                // builds a fresh one; with no task running the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {

                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
    	}
		return dialog;
	}

	/**
	 * The running lookup is cancelled, and the item and service references are dropped.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
            this.infoTask = null;
		}
        pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * The list position and playback state are written on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaylistState();
		
        retainedInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, together with the playlist's
	 * state name and current index; commit writes them before it returns.
	 */
	private void savePlaylistState() {	
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The mode goes to the service, to this list and to the shared preferences, and a non-empty
	 * caption is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String caption) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	 	if ((caption != null) && (caption.length() > 0)) {
	 		showToast(caption);
	 	}
	}

	/**
	 * Example: title "Song", artist "Band", no album, year "1999", uri "a.mp3" give "Song (Band,
	 * 1999) a.mp3", which is then formatted into listening_to. Without a title, only the uri is
	 * used, and with neither the result is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String item = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String uri = audioItem.uri;
				
				String year = audioItem.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				boolean haveOtherInfo = haveArtist || haveAlbum || haveYear;
				// Commas appear only between parts that are present. Example: artist Band and year
				// 1999 without an album give Song (Band, 1999), and an album alone gives Song
				// (Album).
				if(haveOtherInfo) {
					item = title + " (";
					if (haveArtist) {
						item += artist;
						if (haveAlbum) {
							item += ", " + album;
						}
						if (haveYear) {
							item += ", " + year;
						}
					}
					else if (haveAlbum) {
						item += album;
						if (haveYear) {
							item += ", " + year;
						}
					}
					else if (haveYear) {
						item += year;
					}
					item += ")";
				}
				else {
					item = title;
				}
				// The uri is appended only for remote items.
				if (audioItem.isRemote()) {
					if (item.length() > 0) {
						item += " ";
		        	}
					item += uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					item = audioItem.uri;
				}
			}
		}
		return (item.length() > 0) ? getString(R.string.listening_to, item) : "";
	}

	/**
	 * The manager's current playlist is set before the SAVE intent, because the intent names only
	 * the file.
	 */
	private void savePlaylist() {
		Intent service = new Intent("com.ixlevan.usarock.Radio100049.PlaylistManager.action.SAVE", null, this, Radio100049_PlaylistManager.class);
		service.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio100049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Shuffle is written to this list, to the service's list if there is one, and to the shared
	 * preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String caption) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
	 	if ((caption != null) && (caption.length() > 0)) {
	 		showToast(caption);
	 	}
	}
    
    /**
     * Acts only while the service plays this list. The title is taken from the service only when
     * no title view is held, and the progress loop is restarted with removeCallbacks first, so at
     * most one copy is queued.
     */
    private void syncPlayerUi(){
		if ((audioService != null) && this.isPlayingCurrent()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
				   setTrackTitle(audioService.getNowPlayingText());
				}
			    int msec = audioService.getPosition();
				if (msec != -1) {
					String s = TimeFormatter.format(msec);
					setCurrentTime(s);
				}
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && (timeView != null)) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setCurrentTime("0:00");
			}

			// Passing isPlaying shows pause only while playing.
			updateControls(audioService.isPlaying());
		}				
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved through the manager unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio100049_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested also covers a bind whose connection never arrived, so that binding is
		// undone too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			this.serviceBound = false;
			bindRequested = false; // This will cause onStart() to rebind
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Receivers are unregistered and set to null so that onStart registers fresh ones.
		if (audioReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
	        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
	        localBroadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
		}

		// The progress updates and the blinker start again from onStart and the service connection.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
			timeView.setVisibility(View.VISIBLE);
		}

		// View references are dropped and looked up again on next use; a null titleView also lets
		// syncPlayerUi set the title.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private PlayerType sourceType = PlayerType.STREAM;

	/**
	 * Evaluates to radio_event.
	 */
	private static String sendAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Play, pause and stop go to the service as start intents. Previous and next do the same while
	 * the service plays this list, and otherwise only move this list's index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int i = view.getId();
			Intent intent;
			if (i == R.id.play) {
				if (audioService != null) {
	                audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_MUSIC;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play uses this list's current index, or 0 when there is no list.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_MUSIC);
					startService(intent);
					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (i == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (i == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (i == R.id.prev) {
				if (isPlayingCurrent()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (i == R.id.next) {
				if (isPlayingCurrent()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (i == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a caption toast.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (i == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF; a missing
				// list counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
							
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
							
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}
    
    /**
     * Reconciles the cache service's per-item state with the cached files and with the service's
     * playback on a background thread, then redraws the rows if anything changed. It returns false
     * at once when there is no list or no bound cache service.
     */
    final class CacheSyncTask extends AsyncTask {

    	Radio100049 activity;
    	/**
    	 * Taken on the main thread before execute, as the activity may replace or clear its own
    	 * fields while the task runs.
    	 */
    	Playlist playlist;
    	/**
    	 * Service reference taken before execute; it is null when the player had not connected
    	 * yet.
    	 */
    	AudioService audioService;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

        	boolean changed = false;
	    	// Cancellation is checked between items, so a cancelled task stops early and
	    	// onPostExecute ignores its result.
	    	if ((playlist != null) && (activity.audioCacheService != null)) {
		    	// Both values are read once per run; the value named wifi comes from
		    	// NetworkState.isStorageReady.
		    	boolean wifi = NetworkState.isStorageReady();
		    	boolean online = NetworkState.isAvailable();
		    	
		        // If the service is running, sync with it
		        if (audioService != null) {
		        	boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
		        	// When the service plays another list, activeItem is AudioItem.empty() and
		        	// serves only as the comparison item.
		        	AudioItem activeItem = servicePlaying ? audioService.getCurrentItem() : AudioItem.empty();
	
		        	int size = playlist.size();
		        	for (int i = 0; i < size && !isCancelled(); i++) {
		        		AudioItem item = playlist.getItem(i);
		        		if (item == null) {
		        			continue;
		        		}
		        		String uri = item.uri;
		        		boolean same = item.isSameAs(activeItem);
		        		if (activity.audioCacheService.isDownloaded(uri)) {
		        			CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		            		// A flagged item stays flagged only while wifi is true and its cached
		            		// file exists. An unflagged DOWNLOADED item is flagged under the same
		            		// test, or else reset to NONE.
		            		if (cacheItem.flagged) {
		        				if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
		        	        		activity.audioCacheService.setItemFlag(uri, false);
		        	        		changed = true;
		        				}
		            		}
		        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	            				if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
	        	        			activity.audioCacheService.setItemFlag(uri, true);
	            				}
	            				else {
	        	        			activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	            				}
	            				changed = true;
		        			}
	
		        			CacheItem.CacheState state = cacheItem.state;
		        			// QUEUED items are requested again while online, unless they are live
		        			// streams or not downloadable. PLAYING or STREAMING items are set to
		        			// STOPPED unless they are the item the service is playing on this
		        			// list.
		        			if (online && (state == CacheItem.CacheState.QUEUED)) {
	        					if (item.isDownloadable() && !item.type.isLiveStream()) {
	        						activity.audioCacheService.requestDownload(item.uri);
	        					}
			    			}
		        			else if ((state == CacheItem.CacheState.PLAYING
		        				 || state == CacheItem.CacheState.STREAMING) && (!servicePlaying || !same)) {
		        				activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
			    				changed = true;
		        			}
		        		}
		        		
	        			// For the active item, playing maps to STREAMING or PLAYING by isStreaming
	        			// and paused maps to PAUSED; any other service state skips the update
	        			// through continue.
	        			if (servicePlaying && same) {
	        				// Sync the service's playback state with the cache's
	        				CacheItem.CacheState playState;
	        				if (audioService.isPlaying()) {
	        					if (audioService.isStreaming()) {
	        						playState = CacheItem.CacheState.STREAMING;
	        					}
	        					else {
	        						playState = CacheItem.CacheState.PLAYING;
	        					}
	        				}
	        				else {
	        					if (!audioService.isPaused()) {
	        						continue;
	        					}
	        					playState = CacheItem.CacheState.PAUSED;
	        				}
	        				activity.audioCacheService.setItemStatus(uri, playState);
	        				changed = true;
	        			}
		        	}
	    		}
		        else {
		        	// Without a service, only the flag and file checks run.
		        	int size = playlist.size();
		        	for (int i = 0; i < size && !isCancelled(); i++) {
		        		AudioItem item = playlist.getItem(i);
		        		if (item == null) {
		        			continue;
		        		}
		        		String uri = item.uri;
	
		        		if (activity.audioCacheService.isDownloaded(uri)) {
		        			CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		            		if (cacheItem.flagged) {
		        				if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
		        					activity.audioCacheService.setItemFlag(uri, false);
			        	        	changed = true;
		        				}
		            		}
		        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		            			if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
		            				activity.audioCacheService.setItemFlag(uri, true);
		            			}
		            			else {
		            				activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
		            			}
		            			changed = true;
		        			}
		        		}
		        	}
		        }
	    	}
        	return changed;
        }

        /*
         * Refreshes the list to show any cache status changes.
         */
        @Override
        protected final void onPostExecute(Object item) {
        	// The boolean from doInBackground arrives boxed, and rows are redrawn only when it is
        	// true and the task was not cancelled.
        	Boolean changed = (Boolean) item;
    		if (!isCancelled() && changed 
				&& (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
        }
    }
}
