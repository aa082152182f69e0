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

public class Radio100062 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
	 * can be reached for the "material" case.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	
	// The Swatch color of the Toolbar.
	private int toolbarColor;

	// Option to show share option in toolbar.
	private boolean shareVisible = true;

	// The current status text shown in the track title view.
	private String statusText;

	/**
	 * Taken from the service binder when the connection comes up and cleared in onDestroy; it is
	 * null until binding completes, so callers test it directly or go through
	 * isPlayingThisPlaylist first.
	 */
	private AudioService audioService;

	/**
	 * Set just before bindService so that a second onStart does not bind again while the first
	 * bind is still pending.
	 */
	private boolean bindRequested;
	/**
	 * True only once onServiceConnected has run; onStop unbinds when either flag is set and then
	 * clears both.
	 */
	private boolean serviceBound;
	
	/**
	 * Reference to the cache service obtained from its binder; onStop nulls it, and context menu
	 * actions fall back to starting the service with intents when it is null.
	 */
	private AudioCacheService audioCacheService;	
	/**
	 * cacheBound and cacheBindRequested follow the same pattern as serviceBound and bindRequested,
	 * for the cache connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Non-null exactly while the receiver is registered with broadcastManager; onStart registers
	 * it when null and onStop unregisters it and nulls it again.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate, before onStart registers the three receivers with it; all of this
	 * screen's broadcasts travel through it in-process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Started by the cache service connection and cancelled in onStop, so its background loop
	 * stops when the screen is no longer visible.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The playlist on display. It is replaced by the service's instance when they match, or by the
	 * one the manager loads or expands, so that the list and the service share track states.
	 */
	private Playlist playlist;

	/**
	 * Set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether the playlist goes through the manager (load, expand, save in onStop, reload
	 * in onRestart) or is built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from the notification; cleared after the first
	 * chance to start track 0, whether or not playback actually started.
	 */
	private boolean autoPlayPending;
	/**
	 * Records that refresh progress should be showing while the menu item did not yet exist;
	 * onCreateOptionsMenu replays it through showRefreshAction.
	 */
	private boolean refreshVisible;
	/**
	 * Keeps the refresh menu item in the options menu; false removes it.
	 */
	private boolean refreshNeeded;

	/**
	 * Both pending values are -1 when no ringtone request is outstanding; otherwise they hold the
	 * context-menu group (1 to 3) and the playlist position across permission dialogs and the
	 * settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Bundle keys for the track info dialog state, saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Stores lastHtml across recreation.
	 */
	private static final String LAST_GOOD_HTML_KEY = "LastBad7Html";
	/**
	 * Stores refreshVisible, so progress that was pending on the menu item is shown again after
	 * recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Stores pendingItem, so a track info lookup in progress is started again when the progress
	 * dialog is re-prepared after recreation.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	
	/**
	 * Saved scroll offset of the track info dialog, applied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog. An empty or null value hides that section's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before the progress dialog is shown and cleared
	 * when the result arrives, the lookup fails or the dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The background lookup for pendingItem; it is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live stream's URI by isNewHtml to decide whether the stream status is
	 * fetched again; saved across recreation.
	 */
	volatile String lastHtml;
	/**
	 * True while the track info dialog should be showing; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;		

	/**
	 * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY live in the activity's private
	 * preferences (saveListState). The repeat and shuffle keys live in the shared file from
	 * getPrefs.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";	
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";	
	/**
	 * Intent extra with the track index to start automatically; read only on a fresh launch.
	 */
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	
	// UI Variables.
	private ImageButton stopButton;
	/**
	 * Looked up lazily; several methods look the view up again when it is null, because onStop
	 * nulls some of these references.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null when the options menu has no refresh item, and then showRefreshAction only records the
	 * request.
	 */
	private MenuItem refreshMenuItem;

	// Index passed to DefaultTitles; -1 until looked up.
	int accentColor = (int) 0xFFFFFFFF;
	/**
	 * Overwritten by applyToolbarColor; textColor tints the controls and toolbarTextColor holds
	 * the tinted toolbar color.
	 */
	private int textColor = (int) 0xdfffffff;
	private int toolbarTextColor = (int) 0xdfffffff;
	
	// Context menu options.
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean notificationEnabled = false;	
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	// Blinks the current time view while playback is paused.
	private boolean blinkState;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * it is used to hand track info results back to the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent, or -1. Whichever of onServiceConnected and
	 * refreshPlaylistView first sees both a playlist and the service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reloaded from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Cleared when the cache service disconnects.
	private PlaylistLoader cacheLoader;

	// Reused toast for status messages.
	private Toast toast = null;
	
	/**
	 * Paused time starts visible; the first blink tick hides it.
	 */
	public Radio100062()
	{
		this.blinkState = false;

	}

	/**
	 * Connection for the playback service: it adopts the service instance, shares one playlist
	 * between the two sides, and performs any pending auto play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the audio service, cast the IBinder and get
			// the service instance.
			ServiceBinder binder = (ServiceBinder) service;

			// The binder holds a reference that can yield null, so every later step checks
			// audioService before using it.
			audioService = (AudioService) binder.serviceReference.get();
			
			serviceBound = true;

			// Refreshes title, time and buttons now that the service state can be read.
			updatePlaybackUi();

			// Resumes the paused-time blink when returning to a paused track of this playlist.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Display if paused.
				if (progressBlinker != null)
					progressBlinker.start();
			}

			// If a playlist hasn't been loaded yet do not attempt auto play.  Wait until after the expanded playlist is loaded.
			if (playlist != null && audioService != null)
			{
				// Nothing is shared when playlist is still null; auto play then waits for
				// refreshPlaylistView after the load or expand.
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, gets this playlist without
				// auto-starting.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Use the service's playlist so the track states are current.
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// Points the adapter at the service's playlist so the rows show the service's
					// current and playing track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						PlaylistAdapter pla = (PlaylistAdapter) adapter;
						pla.setPlaylist(servicePlaylist);
					}
				}

				// Auto play is allowed only when the service is idle, or paused on a different
				// playlist; for example, paused on this same playlist gives false, so the user's
				// paused position is kept.
				boolean canPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit index from the intent takes priority over playing track 0. Both
				// flags are cleared even when canPlay is false, so auto play is tried only once.
				if (autoPlayTrack >= 0)
				{
					// The track index was passed by the calling activity.
					if (canPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start playing track 0.
					if (canPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes here; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service: once bound, it prepares the cache files and starts a sync
	 * of cache state against the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			
			ServiceBinder binder = (ServiceBinder) boundService;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;			
			
			// switchCacheFile is called before mergeCacheFile, and both run before the sync task
			// reads any cache item.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio100062_cache.dat");						
			// The task gets the playlist as it is at this moment; if that is still null,
			// doInBackground changes nothing and the list is not refreshed.
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio100062.this;
			syncTask.playlist = playlist;
			syncTask.execute();

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropped with the connection because the loader depends on the bound service.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; blinkState holds the visibility
	 * the next tick will apply.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Keep this simple.
			if (currentTimeView != null)
			{
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Ticks the seek bar and the time text from the service position, and reposts itself every
	 * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int current = audioService.getPosition();

					// A position of -1 means none is known; the bar is still set to -1 and the
					// text reads "0:00".
					if (current != -1)
					{
						seekBar.setProgress(current);
						setTimeText(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Reschedule ourselves to run again in one second.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int current = audioService.getPosition();

					if (current != -1)
					{
						setTimeText(TimeFormatter.format(current));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Reschedule ourselves to run again in one second.
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};


	/**
	 * Broadcast receiver called when the SetRingtoneService successfully sets
	 * the ringtone or notification sound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both actions are filtered for in onStart; no state changes here for either result.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result needs any handling here.
			if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action))
			{

			}

		}
	}

	/**
	 * Broadcast receiver called when the PlaylistManager successfully
	 * loads/saves the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results: a load or expand installs the new playlist; a missing
		 * saved playlist triggers an expand; an expand error stops the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Hand the playlist to the service only if it has none or already holds this one.
				boolean isMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always gets repeat OFF, and keeps the shuffle mode currently
				// in effect.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager publishes its result through a static holder instead of the intent.
				// isMyPlaylist was computed above against the playlist being replaced.
				Playlist loadedPlaylist = Radio100062_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and playback state over to the new
					// instance before the list is redrawn.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// Writes the just-loaded playlist back through the manager's save action.
					savePlaylist();
					if (isMyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Re-applies the paused-time blink, because the playlist instance changed
					// underneath the UI.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Display if paused.
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// Create the playlist and expand it.
				expandPlaylist();
			}
			else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same handling as a load, except that the playlist is not saved here and the
				// refresh progress is hidden even when the expand produced no playlist.
				boolean isMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio100062_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (isMyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// Nothing to do once the playlist is saved.
			}

			else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				// valueOf needs the extra to name a PlaylistStatus constant. Only ERROR_EXPANDING
				// has handling, and it just stops the refresh progress.
				String statusString = intent
						.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status)
					{

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for audio cache events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Broadcast receiver called when the audio service state is changed. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors the audio service's state onto the controls, but only for broadcasts about the
		 * playlist shown here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the currently item that is playing (or stopped) is not the
			// item(s) currently displayed do not process the event.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must name a PlaybackState constant for valueOf to succeed.
				String stateString = intent
						.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state)
				{
				// A track is starting: show its text, show the pause button, stop any blink, and
				// reset progress to zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updateControls(true);
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					
					updateControls(true);
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// The time view starts blinking; the pause button is hidden.
				case Paused:
					updateControls(false);
					if (progressBlinker != null)
						progressBlinker.start();
					break;

				case Stopped:

					// onStop nulls seekBar, so it is looked up again before being reset.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null)
					{	
						seekBar.setProgress(0);
					}
										
					setTimeText("0:00");
					updateControls(false);

					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// If we still have the old track title, set it to nothing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}

				// Let the adapter update the play and stop images.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seeks arrive as broadcasts; the position updates the bar when there is one, and
				// always updates the time text.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent
							.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the "no track" string. While stopped, any other text is
				// blanked, unless the current status is already "no track".
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";		// Do not display the track title while stopped.
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do; the state change updates the list.
			}
			else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title; a missing message leaves the
				// title alone.
				String msg = intent
						.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Call standard onCreate
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the custom radio control toolbar title.
		setToolbarTitle(R.string.Radio100062_activity_title);

		// Inflates the radio control bar into the stub. NO_ID keeps the inflated layout's own root
		// id.
		final ViewStub radioControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (radioControlStub != null)
		{
			radioControlStub
					.setLayoutResource(R.layout.radio_controls);
			radioControlStub.setInflatedId(View.NO_ID);
			View inflatedView = radioControlStub.inflate();
			
			if (inflatedView == null)
			{
				radioControlStub.setVisibility(View.GONE);
			}
		}
		
		// Play
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		// Stop
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The list should have a fixed size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// accentColor starts as (int) 0xFFFFFFFF, which is -1 as an int, so on creation this
		// branch always looks up the default index.
		if (accentColor == -1)
		{
			accentColor = DefaultTitles.getDefaultIndex(this);
		}

		// Local flags that shadow the fields; they only shorten the playlist max age further down.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		// Restores dialog texts, status, refresh flags and any pending track info item after
		// recreation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.
					getBoolean(SHOW_TRACK_INFO_KEY);
			if (showingTrackInfo)
				this.showingTrackInfo = true;
			lastHtml = savedInstanceState
					.getString(LAST_GOOD_HTML_KEY);

			pendingItem =
				savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// A restored pendingItem means a lookup was in progress; the progress dialog's
			// onPrepareDialog starts it again.
			if (pendingItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);

			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);

			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);

			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR_KEY);

			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);

			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);

			trackInfoScrollY = savedInstanceState.
					getInt(TRACK_INFO_SCROLLY_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the previous status text back in the title view at once.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshVisible = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);

			refreshNeeded = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION_KEY);

			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		boolean fromNotification = false;

		// Get values from intent.
		Intent intent = getIntent();
		// Intent extras are read only on a fresh launch, so a rotation does not replay auto play.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a first launch from the notification gives false, so whatever the service
		// is doing is left untouched.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist.
		if (Radio100062_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100062_track_types, R.array.Radio100062_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio100062_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{

			// An expandable list is loaded from the saved file. A fixed list is built here
			// synchronously and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100062_track_types, R.array.Radio100062_track_files);

			if (playlistExpandable)
			{

				refreshNeeded = true;
				long maxAgeMillis = 86400000;	// 24 hours in milliseconds.
				// With a track info dialog showing or pending, the max age becomes 0 instead of 24
				// hours.
				if (showingTrackInfo || gettingTrackInfo)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// The expander is filled from the resource arrays and built on the spot; its id is
				// the class name, which keeps it comparable with the service's playlist.
				Playlist.PlaylistExpander expander = new Playlist.
						PlaylistExpander(this);
				expander.folder = "Radio100062/radio_playlist_18";
				Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio100062_track_files,
						R.array.Radio100062_track_titles,
						R.array.Radio100062_track_descriptions,
						R.array.Radio100062_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.id = getClass().getName();
				playlist = filled.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display can be unavailable, and then rotation stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Use the toolbar theme's default text color.
		this.applyToolbarColor((int) 0xFFFFFFFF);
	}

	/**
	 * Managed dialogs are built once per id and reused; their content is filled in onPrepareDialog
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{

		case DIALOG_TRACK_INFO:
			// Inflated without a parent and kept, so onPrepareDialog and onSaveInstanceState can
			// reach its fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.
							OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag keeps a closed dialog from reappearing after
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate progress shown while track info is fetched.
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling abandons the lookup and removes the dialog, so the next
					// showDialog builds it again.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the lookup for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the title.
				TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
				if (titleText != null)
				{
					// A missing or empty title shows the "no title" text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						titleText.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));

				// Each optional section shows its heading, line and text together when the value
				// is non-empty, and hides all three otherwise; album, year, status and description
				// follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);


					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);


					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);


					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);


					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = ((TextView) trackInfoView.findViewById(R.id.description_text));

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the new text has been laid
						// out; otherwise the saved offset could exceed the content height and be
						// clamped.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}

			}
			break;

		// Preparing the progress dialog starts the background lookup for pendingItem.
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream's status is fetched only when its URI differs from lastHtml;
				// otherwise the dialog opens with an empty status.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						// Retrieve the stream information in the background.
						pendingTask = new StreamInfoTask(new Radio100062StreamStatusListener(this, item));
						((StreamInfoTask) pendingTask).execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamStatus.empty());
					}
				}
				else
				{
					pendingItem = item;

					// The same callback reports the result for both assets and remote files.
					TrackInfoCallback listener = new Radio100062TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetFileDescriptor afd = null;
						pendingTask = new AssetInfoTask(listener);
						try
						{
							// Asset paths are relative to the playlist folder; for example, folder
							// "Radio100062/radio_playlist_18" and URI "track.mp3" open
							// "Radio100062/radio_playlist_18/track.mp3".
							String fromUri = item.uri;
							String playlistAssetPath = playlist != null ? playlist.folder : null;

							if (playlistAssetPath != null && !"".equals(playlistAssetPath))
								fromUri = playlistAssetPath + "/" + fromUri;

							// openFd throws IOException when the asset cannot be opened this way.
							afd = getAssets().openFd(fromUri);
							((AssetInfoTask) pendingTask).execute(afd);
						}
						catch (IOException e)
						{
							// On failure the lookup state is cleared and the dialog is shown
							// through a posted runnable, without file metadata.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Radio100062ShowTrackInfoRunnable(this, item));
							}
						}

					}
					else
					{
						// Anything that is not an asset is read from its URI in the background.
						pendingTask = new RemoteInfoTask(listener);

						RemoteInfoTask riTask = (RemoteInfoTask) pendingTask;
						riTask.execute(item.uri);

					}
				}
			}
			else if (handler != null)
			{
				// No pending item means nothing to look up; an error runnable is posted instead.
				handler.post(new Radio100062TrackInfoErrorRunnable(this));
			}
			break;
		}

		}
	}

	/**
	 * Returns the default shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Takes the shuffle mode from the displayed playlist, then from the service, and defaults
		// to SEQUENTIAL when neither exists.
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	public void onStart()
	{

		super.onStart();

		// Re-read on each start so a changed preference applies.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 3, the value this screen
			// uses for every service call.
			Intent service = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receivers.
		if (audioServiceReceiver == null)
		{
			// Receivers are registered once per start; the null checks keep a repeated onStart
			// from registering twice.
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses whatever service reference exists; before the first connection this does nothing.
		updatePlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so it survives even when the activity is then
		// killed.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row (-1, meaning no row is fully visible, becomes 0)
	 * along with the playlist's playback state name and current index.
	 */
	private void saveListState()
	{
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) position = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX_KEY, position);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE_KEY,
							playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreListIndex()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save any changes to the playlist.
		if (playlistExpandable && !Radio100062_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
		{
			// Cancelling lets the task's loop stop at its next isCancelled check, and keeps
			// onPostExecute from touching the list.
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinding also covers a bind that was requested but never connected.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			// The cache reference is dropped; audioService is kept until onDestroy.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager
					.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Stops the one-second time loop so it does not run while the screen is not visible.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);

		// Nulling these views makes setTrackTitle and the Stopped handling look them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that requestWriteSettingsPermission uses for the system
		// write-settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// The user granted permission to change settings.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestRingtonePermission(pendingRequestCode,
							pendingRingtoneType);
				}
			}
			else
			{
				// The user denied permission.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode,	resultCode,	data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is pending; onCreate treats its presence as "still getting
		// track info".
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		outState.putString(LAST_GOOD_HTML_KEY, lastHtml);

		outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);

		// Scroll position of track info view.
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is captured only while the dialog is showing; otherwise the key is
			// absent and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshVisible);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		// Save the status text.
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags the retain; onPause resets the flag.
		retainingInstance = true;
		Object retained = super.onRetainCustomNonConfigurationInstance();
		return retained;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to a stopped expandable screen picks up the manager's last status: an expanded
		// list is expanded again, and a saved one is loaded with the 24-hour limit.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio100062_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000;	// 24 hours in milliseconds.
				loadPlaylist(maxAgeMillis);

			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad once the delayed-load signal arrives.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Clean up the pending item.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (progressBlinker != null)
			progressBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/** Create the option menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Builds the toolbar menu: share is shown or removed, and refresh is kept only when the
		// playlist can be refreshed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem share = null;

		if (shareVisible)
		{
			share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keeping the refresh item lets showRefreshAction expand it; a start that had been
		// deferred is replayed here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshVisible)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		// This entry only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;

		// Share text comes from the service's now-playing text plus a remote item's URI, or else
		// from the playlist's current item; for example, text "Song" and remote URI "u" give the
		// listening_to text for "Song" followed by " u".
		case R.id.share:
			String nowPlaying = "";

			if (audioService == null || !audioService.hasTrack())
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = nowPlayingText(playlist.getCurrentItem());
				}
			}
			else
			{
				String statusMsg = audioService.getNowPlayingText();
				if (statusMsg != null && statusMsg.length() > 0 && !statusMsg.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, statusMsg);
				}
				AudioItem streamedItem = audioService.getCurrentItem();
				if (streamedItem != null && streamedItem.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += streamedItem.uri;
				}
			}

			// When nothing was found, the share text falls back to the default title picked by
			// accentColor.
			if (nowPlaying.length() == 0)
			{
				nowPlaying = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			return true;

		// Saves the list position first, so the list can return to it once the expanded playlist
		// arrives.
		case R.id.refresh:
			// Save off the current state of the list.
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Radio100062.this, audioService.getClass()));
			

			return true;

		// The shuffle entries go on to the superclass after the mode change. The repeat entries
		// return true when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	
	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses,
	 * then the URI for remote items. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)". Without a title the URI alone is used, and with neither the result is "".
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else		// hasYear is true, other two false.
					{
						title += year;
					}

					title += ")";
				}

				// Append the item's URI when it can be shared.
				if (item.isRemote())
				{
					String itemUri = item.uri;

					if (title.length() > 0)
						title += " ";

					title += itemUri;
				}
				text = title;
			}
			else
			{
				String name = item.uri;
				if (name != null && name.length() > 0)
					text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * May be reached from a background callback, so the pending state is cleared at once while all
	 * view work is posted to the handler.
	 */
	void showTrackInfo(AudioItem item, StreamStatus info)
	{
		pendingTask = null;
		pendingItem = null;

		// Update the UI if the activity is still running.
		if (handler != null)
		{
			final AudioItem item2 = item;
			final StreamStatus info2 = info;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A status other than the empty one fills in the stream details; it is
					// compared by reference with StreamStatus.empty().
					if (info2 != null && info2 != StreamStatus.empty())
					{
						String lineSeparator = System
								.getProperty("line.separator");
						// A non-empty song title goes under the item title after two line
						// separators; otherwise the item title stands alone.
						trackInfoTitle = info2.getSongTitle();
						if (trackInfoTitle.length() > 0)
							trackInfoTitle = item2.title + lineSeparator
									+ lineSeparator + info2.getSongTitle();
						else
							trackInfoTitle = item2.title;

						String status;
						// online == 0 shows the offline text; any other value shows online.
						if (info2.online == 0)
						{
							status = getString(R.string.metadata_status_offline);
						}
						else
						{
							status = getString(R.string.metadata_status_online);
						}

						trackInfoShoutcast = status
								+ lineSeparator
								+ getString(
								R.string.metadata_current_listeners,
								info2.currentListeners, info2.uniqueListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_peak_listeners,
								info2.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								info2.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
								info2.bitrate);
					}
					else
					{
						trackInfoTitle = item2.title;
						trackInfoShoutcast = "";
					}

					// Stream items have no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item2.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item2.uri);
				}
			});
		}
	}

	/**
	 * A null URI never counts as new, so no stream lookup runs for it.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Brings the service's playlist in line with the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With a service playlist already present, the service's current track and playback state
		// carry over to the new playlist. If the service holds an unrelated playlist, this returns
		// without handing over the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The comparison is made against the field playlist, which callers have already
				// set to newPlaylist.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at the item it is playing, the
					// playing item is searched for in the new playlist, first with indexOf and
					// then by URI; -1 leaves the current index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the list rows draw the right play and stop
				// icons.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * cache path.
	 */
	private boolean isCached(String fileName)
	{
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getCachePath(fileName)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

		// The item id is the playlist position given to menu.add in onCreateItemContextMenu; -1 goes to
		// the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		Intent cacheIntent;
		// The group id selects the action; groups 1 to 3 set a ringtone, notification or alarm
		// sound for the chosen position.
		switch (item.getGroupId())
		{
		case 1:
			if (ringtoneEnabled)
			{
				// With write-settings already granted, the request goes straight to the storage
				// permission step; otherwise the user is first sent to the settings screen.
				if (canWriteSettings())
				{
					requestRingtonePermission(1, itemId);
				}
				else
				{
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:

			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(2, itemId);
				}
				else
				{
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(3, itemId);
				}
				else
				{
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;

		// Shares the chosen item's text, falling back to the default title; a missing item or
		// playlist gives an error toast.
		case 4:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						String nowPlaying = nowPlayingText(selectedItem);

						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(Radio100062.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Radio100062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			return true;

		// Showing the progress dialog triggers onPrepareDialog, which starts the lookup for
		// pendingItem.
		case 6:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}


			return true;

		// Downloads a downloadable, non-live item into the cache, then plays it through a pending
		// intent that the cache service fires when the download is done.
		case 11:
		{
			if (playlist == null)
				break;

			AudioItem selectedItem = playlist.getItem(itemId);
			if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
			{
				// Start download of cache item then start play intent when done.
				int requestCode = RequestCodes.next();

				Playlist currentPlaylist = playlist;
				String title = selectedItem.title;
				Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, Radio100062.this, AudioService.class);
				playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null)
				{
					playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100062_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);

				// The load intent goes with the play request, so the playlist can be loaded from
				// its saved file when the track starts.
				Intent loadPlaylistIntent = Radio100062_PlaylistManager.newLoadIntent(Radio100062.this, "Radio100062_playlist.json");
				playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				// Without a pending intent, the download is not started at all.
				if (autoPlayIntent == null)
				{
					Toast.makeText(Radio100062.this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
					break;
				}

				// Use the audio cache service to play the file once downloaded.
				if (audioCacheService != null)
				{
					audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
				}
				else
				{
					Intent cachePlayIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cachePlayIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selectedItem.uri);
					cachePlayIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
					cachePlayIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(cachePlayIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		case 12:
		{
			if (playlist == null) break;

			AudioItem selectedItem = playlist.getItem(itemId);
			// Same checks as group 11, but the file is only downloaded, with no playback
			// afterwards.
			if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
			{
				// Just download the file to the cache, don't play when done.
				if (audioCacheService != null)
				{
					audioCacheService.requestDownload(selectedItem.uri);
				}
				else
				{
					cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selectedItem.uri);
					cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
			}
			break;
		}
		case 13:
			// Cancel download.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pauses only when the service is playing this playlist and the chosen row is its current
		// track; any other row is ignored.
		case 16:
		{
			// Pause selected.
			if (audioService == null || playlist == null)
				break;
			boolean streamChanged = !playlist.isSameAs(audioService.getPlaylist());
			if (streamChanged || !playlist.isCurrentIndex(itemId))
				break;

			audioService.playerType = 3;
			audioService.setAutoStart(false);
			cacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(cacheIntent);

			break;
		}

		case 17:
		{
			// Stop selected.
			if (audioService == null || playlist == null)
				break;

			// Stop uses the same guard as pause.
			boolean streamChanged = !playlist.isSameAs(audioService.getPlaylist());

			if (streamChanged || !playlist.isCurrentIndex(itemId))
				break;

			audioService.playerType = 3;
			audioService.setAutoStart(false);
			cacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(cacheIntent);
			break;
		}
		
		case 18:
			// Reset the progress of the item.
			if (audioService != null && playlist != null)
			{
				boolean removed = false;
				boolean streamChanged = !playlist.isSameAs(audioService.getPlaylist());
				// For the current track of this playlist, playback stops first, then the saved
				// progress is set to 0; any other row is reset only through a bound cache service.
				if (!streamChanged && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					audioService.stopPlayback();

					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);

					removed = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						removed = true;
					}
				}

				// The list is redrawn only when a reset actually happened.
				if (removed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

			// Remove cached item.
		case 19:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					// Remove the file from the cache.
					if (audioCacheService != null)
						audioCacheService.deleteCacheFile(selectedItem.uri);
					else
					{
						cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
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
	 * Without a menu item, refreshVisible becomes true, so onCreateOptionsMenu can start the
	 * progress later; with one, the action view expands now and the flag is false.
	 */
	private void showRefreshAction()
	{
		boolean hadRefresh = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			hadRefresh = false;
		}
		refreshVisible = hadRefresh;
	}

	private void hideRefreshAction()
	{
		// Collapses the refresh action view when the item exists; the deferred flag is cleared in
		// both cases.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshVisible = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100062_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Asynchronously loads the saved playlist.
	 * @param maxAgeMillis Max age in milliseconds of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
		// file older than maxAgeMillis is expected to count as not loaded.
		Intent loadPlaylistIntent = new Intent("com.ixlevan.usarock.Radio100062.PlaylistManager.action.LOAD", null, Radio100062.this, Radio100062_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100062_playlist.json");
		loadPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}


	/**
	 * Reconciles cache records with the playlist in the background: flagged files that are gone
	 * lose their flag, DOWNLOADED files are flagged or reset to NONE, queued items are requested
	 * again, and the track the service is streaming gets a live state. It holds a direct activity
	 * reference, which onStop's cancel stops it from using.
	 */
	static final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Radio100062 activity;
		Playlist playlist;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			// Both services are read once at the start; later changes to the activity fields do
			// not affect this run.
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				AudioCacheService cache = audioCacheService;
				// When storage is not ready, checkFiles is false and every cached file counts as
				// missing, so flagged items lose their flag and DOWNLOADED items go to NONE.
				boolean checkFiles = NetworkState.isStorageReady();
				boolean queueDownloads = NetworkState.isAvailable();
				if (audioService != null)
				{
					// If the audio service is up, update the item state based on the service state.
					boolean isPlayingStream = playlist.isSameAs(audioService.getPlaylist());
					// The empty item never matches, so on another playlist no row counts as the
					// streamed one.
					AudioItem streamedItem = isPlayingStream ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The cancel check runs on each item, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean isStreamedItem = item.isSameAs(streamedItem);
						if (cache.isDownloaded(fromUri))
						{
							CacheItem cacheItem = cache.getCacheItem(fromUri);

							if (cacheItem.flagged)
							{
								boolean exists = checkFiles && activity.isCached(cacheItem.fileName);

								if (!exists)
								{
									// The file no longer exists on the filesystem - reset the flag.
									cache.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = checkFiles && activity.isCached(cacheItem.fileName);

								if (exists)
								{
									cache.setItemFlag(fromUri, true);
								}
								else
								{
									cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;


							// Queued entries are requested again only while the network is
							// available, and only for downloadable, non-live items.
							if (queueDownloads && state == CacheItem.CacheState.QUEUED)
							{
								// Enqueue download of queued remote items.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									audioCacheService.requestDownload(item.uri);
								}
							}


							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								boolean stopped = !isPlayingStream || !isStreamedItem;
								if (stopped)
								{
									cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Only the track the service is on gets a live state: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state leaves its record as
						// it was.
						if (!isPlayingStream || !isStreamedItem)
							continue;

						CacheItem.CacheState newState;
						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
								newState = CacheItem.CacheState.STREAMING;
							else
								newState = CacheItem.CacheState.PLAYING;

						}
						else if (audioService.isPaused())
						{
							newState = CacheItem.CacheState.PAUSED;
						}
						else
						{
							continue;
						}

						cache.setItemStatus(fromUri, newState);
						changed = true;
					}
				}
				else
				{
					// The audio service is not up - just check the cached files.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;
						if (cache.isDownloaded(fromUri))
						{
							CacheItem cacheItem = cache.getCacheItem(fromUri);
							if (cacheItem.flagged)
							{
								boolean exists = checkFiles && activity.isCached(cacheItem.fileName);

								if (!exists)
								{
									// The file no longer exists on the filesystem - reset the flag.
									cache.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = checkFiles && activity.isCached(cacheItem.fileName);

								if (exists)
								{
									cache.setItemFlag(fromUri, true);
								}
								else
								{
									cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * True only when the service's playlist is the same playlist as the one shown here, judged by
	 * isSameAs.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			return true;
		return false;
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.ixlevan.usarock.Radio100062.PlaylistManager.action.SAVE", null, Radio100062.this, Radio100062_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100062_playlist.json");
		// The playlist goes into the manager's static holder before the service starts, because
		// the save action reads it from there.
		Radio100062_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, and stores its name in the
	 * shared preferences file; a toast appears only when a description is passed, and menu
	 * selections pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}

		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * The repeat mode reaches the service through its setter and the local playlist directly, and
	 * is stored like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}

		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	private void showToast(String description)
	{
		if (description != null && description.length() > 0)
		{
			// A single toast is reused, so rapid toggles replace its text instead of stacking.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(description);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named file, so these settings are shared with any screen that opens the same name.
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Marks the row as current, then asks the service to play that index through its play action.
	 * Nothing is sent unless the adapter has an item at that position and the service reference
	 * exists.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Start playing the selected track.
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio100062.this, audioService.getClass());
			intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
			startService(intent);

			// The track title view is looked up again on the next update.
			trackTitleView = null;

			// When not bound, the play intent also serves as the bind intent; the connection
			// callback then updates the UI, so the update is skipped here.
			if (!serviceBound)
			{
				// Bind to the service; the connection callback updates the playback UI.
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void updatePlaybackUi()
	{
		// Does nothing unless the service is on this playlist; a service without a track just
		// shows "0:00".
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int current = audioService.getPosition();
				if (current != -1)
				{
					setTimeText(TimeFormatter.format(current));
				}
				else
				{
					setTimeText("0:00");
				}
				// Reschedule the timer.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so onSaveInstanceState still keeps
		// the latest text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String durationString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(durationString);
	}

	private void updateControls(boolean playing)
	{
		// The pause button shows, and play hides, only while playing this playlist; every other
		// case shows play.
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);


		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int viewId = v.getId();

		// Play hands the playlist to the service and starts its current index; index 0 is used
		// when there is no playlist.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio100062.this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, Radio100062.this, audioService.getClass()));
			return;
		}

		if (viewId == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Radio100062.this, audioService.getClass()));
			return;
		}


		// With the service on this playlist, previous and next go to the service; otherwise only
		// the local current index moves and the list is redrawn.
		if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, Radio100062.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				// Update list view.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Radio100062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, Radio100062.this, audioService.getClass()));
			}
			else if (playlist != null)
			{

				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Update list view.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else
			{
				Toast.makeText(Radio100062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}

		if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
			// mode counts as OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// If position is not valid, exit.
		if (position < 0)
			return;

		// Start playing the selected track.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;
		// Invalid positions get no menu. Every entry uses the position as its item id, which
		// onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs phone hardware, which setRingtone checks again for the
		// ringtone type.
		if (ringtoneEnabled && hasPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		return;
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	
	/**
	 * Stores the request, then needs storage permission before setting the sound. The group id (1
	 * to 3) doubles as the permission request code, so onRequestPermissionsResult can map it back
	 * to a ringtone type.
	 */
	private void requestRingtonePermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{

			// After an earlier denial, a confirm dialog explains first; OK requests the
			// permission, while cancel or dismiss clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission again.

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio100062.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}

						}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission is already granted: the sound is set at once and the pending values are
		// cleared.
		switch (requestCode)
		{
		case 1:
			setRingtone(type, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setRingtone(type, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Keeps the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usarock"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);

	}

	/**
	 * Codes 1 to 3 match the ringtone groups and set the sound only when the first result is
	 * granted; an empty result array (a cancelled request) sets nothing. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset permission setting in any case.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and phone
	 * hardware for ringtones; each failure toasts and stops. On success, SetRingtoneService does
	 * the work and broadcasts its result to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type)
	{
		String errorMsg;

		AudioItem item = null;

		if (!isExternalStorageMounted())
		{
			errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
		}
		else
		{
			errorMsg = getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}

		if (item == null)
		{
			errorMsg = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
		{
			errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
		ringtoneServiceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneServiceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneServiceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneServiceIntent);
	}

	/**
	 * The ringtone type name of the specified type of ringtone.
	 * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 */

	private String getRingtoneTypeName(int type)
	{
		int nameId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			// Any other type throws, so callers must pass one of the three RingtoneManager
			// constants.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only fully mounted storage counts; a read-only mount gives false.
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Places a playlist holding only its settings in the manager's static holder, then asks the
	 * manager to expand it from the resource arrays and save it; the result arrives as
	 * PLAYLIST_EXPANDED, and refresh progress shows in the meantime.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist from the resource arrays.
		Intent expandPlaylistIntent = new Intent("com.ixlevan.usarock.Radio100062.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio100062_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio100062/radio_playlist_18";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio100062_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100062_track_files);
		expandPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100062_track_titles);
		expandPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100062_track_descriptions);
		expandPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100062_track_types);
		expandPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100062_playlist.json");
		expandPlaylistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		showRefreshAction();
	}

	/**
	 * Refreshes the list of tracks. Call this after the playlist has been
	 * loaded or expanded.
	 */
	private void refreshPlaylistView()
	{
		// Creates the adapter on the first call and swaps the playlist into it later, restores the
		// saved scroll position, and then performs any pending auto play once the service is
		// available.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio100062);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			// Applies the same rule as the service connection: play only when the service is
			// stopped, or paused on a different playlist.
			if (autoPlayTrack >= 0)

			{
				boolean streamChanged = !playlist.isSameAs(audioService.getPlaylist());
				// The track index was passed by the calling activity.
				if (audioService.isStopped() || (audioService.isPaused() && streamChanged))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto play, this returns here and autoPlayPending is left
				// unchanged.
				if (!autoPlayPending)
					return;

				boolean streamChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && streamChanged))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private boolean canWriteSettings()
	{
		// The write-settings check applies only on Android 6.0 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;	// Always true below Android 6.0 (Marshmallow).
	}

	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns
		// false.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;

		return false;
	}

	private void applyToolbarColor(int toolbarTextColor)
	{
		// -1 means "derive from the toolbar theme". onCreate passes (int) 0xFFFFFFFF, which is -1,
		// so it takes this path; with no theme attribute, textColor keeps its current value.
		if (toolbarTextColor == -1)
		{
			// No explicit color: derive the text color from the toolbar theme.
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = toolbarTextColor;
			}
		}
		else
		{
			textColor = toolbarTextColor;
		}

		this.toolbarTextColor = textColor;

		// With a toolbar theme, compute the toolbar text color from it.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// The toolbar text color is the tint computed from the theme and textColor; without a
		// theme it stays equal to textColor.
		if (toolbarTheme != 0)
		{
			this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		// Tint the radio controls to the text color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 leaves the control bar as it is; the text color is applied in every
		// case.
		if (backgroundColor != -1)
		{
			LinearLayout radioControls;

			toolbarColor = backgroundColor;
			radioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (radioControls != null)
			{
				radioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

}
