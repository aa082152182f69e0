/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService: the
 * controls send action intents to the service, or only move the local Playlist when the service
 * holds another playlist. An expandable playlist is loaded, expanded and saved by the
 * Radio100067_PlaylistManager service, whose results return as local broadcasts; otherwise it is
 * built at once from resource arrays. onStart binds the audio and cache services and registers
 * receivers that keep title, time and buttons current, and onStop undoes each of those steps.
 * Long-press menus open a track-info dialog fed by a background lookup, share a description, or
 * pass permission checks before setting a ringtone.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter; refreshList passes this activity to the adapter for both roles.
 */
public class Radio100067 extends AndromoActivity implements View.OnClickListener,
                                                  PlaylistAdapter.ItemClickListener,
                                                  PlaylistAdapter.ContextMenuListener {

	// Dialog Ids

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_GETTING_TRACK_INFO is shown first and its onPrepareDialog starts the lookup;
	 * showTrackInfo then removes it and shows DIALOG_TRACK_INFO filled with the results.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request Codes

	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The REQUEST_SET_* values serve three roles: the type passed to handleRingtoneRequest, the
	 * permission request code, and the key onRequestPermissionsResult maps back to a
	 * RingtoneManager type. REQUEST_WRITE_SETTINGS is the activity-result code for the system
	 * write-settings screen.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context Menu Groups

	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * onContextItemSelected switches on these group ids and reads the playlist index from the item
	 * id, so every entry added for one track carries the same index.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PLAY_LATER = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	// Static Members

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Copied into autoPlayPending only on a fresh launch that did not come from a notification, so
	 * setting it false keeps the first track from starting by itself.
	 */
	private static boolean autoPlayEnabled = true;

	// State

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Saved as "PlaylistIsExpandable"; true means the playlist comes from the manager service
	 * rather than straight from the resource arrays, and it decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, saved as "StatusText" so the title survives recreation;
	 * the audio receiver also compares it with the no_track string before blanking the title.
	 */
	private String statusText;
	/**
	 * Non-null only while the options menu holds the refresh entry; while null, spin requests wait
	 * in refreshSpinning.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Looked up only in the Stopped broadcast branch and cleared in onStop; while null, progress
	 * updates change only the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private View trackInfoView;
	/**
	 * Content and state of the track-info dialog, written to the bundle in onSaveInstanceState and
	 * read back in onCreate so the dialog can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means the progress dialog should start a lookup
	 * when prepared; it is saved as the "GettingTrackInfo" parcelable and cleared when the lookup
	 * finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * Compared by isNewHtml; volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private PlaylistLoader cacheRequest;

	// Transient State

	private boolean needRefreshAction;
	/**
	 * True when a refresh spin was asked for before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private int displayRotation = -1;
	/**
	 * True while the cache service is bound, so onStart does not bind twice and onStop unbinds
	 * only once.
	 */
	private boolean cacheBound;
	private int toolbarColor;

	// Services

	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * A no-argument Handler uses the looper of the thread that creates the activity, the main
	 * thread, so showTrackInfo and the lookup error path use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	// Constants

	private static final String AUDIO_PLAYER_PREFS_NAME = "com.ixlevan.usarock.AudioActivity";

	// Analytics

	private static String getAnalyticsEvent() {
		// Gives "radio_event": "Radio" lowercased to "radio" plus "_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Variables

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so repeated mode toggles replace the text of the visible
	 * toast instead of queuing new ones.
	 */
	private Toast toast = null;
	/**
	 * -1 until onCreate fills it from DefaultTitles.getDefaultIndex; the share paths pass it to
	 * DefaultTitles.getTitle for the fallback name.
	 */
	int defaultThemeColor = -1;
	/**
	 * A ringtone request waiting on a permission step: the REQUEST_SET_* type and the playlist
	 * index, both -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	private int themeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, since a bind may still be in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With the ringtone, notification and alarm flags false, onCreateItemContextMenu leaves those
	 * entries out; share stays available.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Auto Play Variables

	private boolean autoPlayPending;
	/**
	 * Auto-play requests, consumed by refreshList or the service connection, whichever first has
	 * both a playlist and the service. autoPlayTrack is the index from the launch intent, -1 for
	 * none, and wins over autoPlayPending, which plays index 0.
	 */
	private int autoPlayTrack = -1;

	// Timer Variables

	private boolean blinkState = false;

	// Implementation of ItemClickListener

	@Override
	public final void onItemClick(int index) {
        // A negative index means no valid row was clicked, so nothing is played.
        if (index < 0) return;

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen. If the permission is now held, the stored
		// ringtone request goes on to the storage permission check; otherwise it is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemId != -1) {
						handleRingtoneRequest(pendingRingtoneType, pendingItemId);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// The screen's playlist is handed to the service before the play intent so the service
			// plays the index chosen here; with no playlist the index sent is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist it moves to the previous track itself;
				// otherwise only the local current index moves, and the list is redrawn so its
				// highlight follows.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Radio100067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Radio100067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist or no
				// mode set it starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}


	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// The menu is built only for a valid index; the track-info entry also needs a non-null
		// item, and the ringtone entry also needs hasPhoneService to be true.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	// Overridden Methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100067_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls must be inflated from the stub before the play, pause and stop buttons are
		// looked up, or findViewById would find none of them.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio100067_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultThemeColor == -1) {
			defaultThemeColor = DefaultTitles.getDefaultIndex(this);
		}

		boolean fromNotification = false;

			// retrieve saved state; true if track info was shown or being fetched
		boolean trackInfoRequested = false;
		// Restores the dialog fields and flags; a saved pending item also counts as a request,
		// since its lookup had not finished.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so recreation after rotation does not
		// start auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		if (savedInstanceState == null && !fromNotification) {
			autoPlayPending = autoPlayEnabled;
		}

		// With the manager idle, an expandable playlist is loaded from its saved JSON with a
		// maximum age of DAY_IN_MILLIS (86,400,000 ms), or 0 when the info dialog was showing or
		// being fetched; a fixed playlist is built at once from the resource arrays and displayed.
		if (!Radio100067_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Radio100067_track_types, R.array.Radio100067_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo && !trackInfoRequested) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// The expander reads files, titles, descriptions and types from parallel resource
				// arrays, takes the shuffle mode from preferences, starts with repeat OFF and uses
				// the class name as playlist id.
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio100067/radio_playlist_23";
				expander = expander.withResources(this, R.array.Radio100067_track_files, R.array.Radio100067_track_titles,R.array.Radio100067_track_descriptions, R.array.Radio100067_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy, so the playlist will arrive by broadcast; on a fresh
			// start only the flags are computed, and during an expand the spin is requested early.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Radio100067_track_types, R.array.Radio100067_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100067_PlaylistManager.isExpanding(this)) {
					// icon refresh must wait until ActionBar is ready
				startRefreshSpin();
			}
		}

		// Volume buttons will control the music volume.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad.

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContentLayout);

		// Remember the current display rotation.

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Both paths out of the info dialog clear showingTrackInfo, so onSaveInstanceState stops
		// recording it as open.
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: { // full info dialog
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			} break;

			case DIALOG_GETTING_TRACK_INFO: { // progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and drops the pending item;
				// removeDialog discards the managed dialog so the next showDialog builds a fresh
				// one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface interface1) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			} break;

			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}

		return dialog;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled;

		MenuInflater menuInflater;

		menuInflater = getMenuInflater();
		// When sharing is enabled the share entry is pinned to the toolbar with its icon;
		// otherwise it is removed.
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry stays only for playlists that can be refreshed; a spin requested
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(menuInflater, menu, false);

		return handled;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContentLayout);
	}


	@Override
	public void onDestroy() {
		// Cancels a running lookup and clears the pending item so neither outlives the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item1) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		boolean handled = false;
		switch (item1.getItemId()) {
		    // Always answers with the no_current_track toast.
		    case R.id.goto_current_track: {
				Toast.makeText(Radio100067.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
		    } break;

		    case R.id.refresh: {
				// The scroll position is saved first so refreshList can restore it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
		    } break;

			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
			} break;

			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
			} break;

			// Repeat entries act only when a playlist exists, and only then count as handled.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			} break;

			case R.id.share: {
				// Message sources in order: the service's now-playing text plus the uri of a
				// remote current item; otherwise a description of the playlist's current item;
				// otherwise listening_to with the default title. For example, now-playing "Song"
				// from a remote item gives listening_to("Song"), a space, then the item's uri.
				String message = "";
				String title;

					// Audio is playing?
				if (audioService != null && audioService.hasTrack()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						String uri = currentItem.uri;
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + uri;
					}
				}
				else {
					// Use current track.

					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item = playlist.getCurrentItem();
						message = describeTrack(item);
					}
				}

				if (message.length() == 0) {
					String name = DefaultTitles.getTitle(this, defaultThemeColor);
					message = getString(R.string.listening_to, name);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
			} break;
		}

			// if not handled, defer to superclass

		if (!handled) {
			return super.onOptionsItemSelected(item1);
		}
		else {
			return handled;
		}
	}


	@Override
	public void onPause() {
		super.onPause();

		// Save list position.
		saveListPosition();

		// retainingInstance is set again in onRetainCustomNonConfigurationInstance, which runs
		// later in a configuration change.
		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the dialog contents are refreshed from the fields each time
		// it is shown.
		super.onPrepareDialog(id, dialog);

		TextView textView;

		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null) { // prevent situation where recovery creates empty dialog
				return;
			}

			// A missing title shows track_has_no_title; each following section shows its heading,
			// divider and text only when its field is non-empty, and hides all three otherwise.
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so it runs after the dialog is laid out; before layout the
						// ScrollView has no measured content and the scroll would be clamped to
						// the top.
						scrollView.post(new Runnable() {
							public void run() {
									// restore the saved position
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}

		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackInfo;
			if (item != null) {
				// Live streams use StreamInfoTask. Its listener calls showTrackInfo, which posts
				// to the handler itself. A failed lookup still opens the info dialog with
				// StreamStatus.empty() instead of showing a toast.
				if (item.type.isLiveStream()) {
					final boolean newUri = isNewHtml(item.uri);
					if (newUri) {
						pendingTrackInfo = item;
						RemoteTrackInfoTask.ResultListener listener;
						listener = new Radio100067StreamStatusListener(this, item);

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						String uri = item.uri;
						streamInfoTask.execute(uri);
					} else {
						StreamStatus info2 = StreamStatus.empty();
						showTrackInfo(item, info2);
					}
				}
				else {
					// Asset and remote tracks share one callback; the task is stored before it
					// starts so cancellation can reach it.
					pendingTrackInfo = item;

					TrackInfoCallback listener;
					listener = new Radio100067TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String assetFileName = item.uri;
							// Asset paths are relative to the playlist folder: for uri "a.mp3" and
							// the default folder the file opened is
							// "Radio100067/radio_playlist_23/a.mp3". A null or empty folder leaves
							// the uri as it is.
							String folderName = (playlist != null) ? playlist.folder : "Radio100067/radio_playlist_23";
							if (folderName != null && ! "".equals(folderName)) {
								assetFileName = folderName + "/" + assetFileName;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
							assetInfoTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							// When the asset cannot be opened, the task and pending item are
							// cleared at once and the dialog removal and failure toast are posted,
							// so they run after this preparation returns.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String text = getString(R.string.get_track_info_failed);
										Toast.makeText(Radio100067.this, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						String uri = item.uri;
						remoteInfoTask.execute(uri);
					}
				}
			}
			else {
				// The dialog was shown with nothing pending, which can happen when it is restored
				// without a saved item. It is removed, and the failure toast is shown.
				if (handler != null) {
					handler.post(new Radio100067TrackInfoErrorRunnable(this));
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the REQUEST_SET_* type; on a grant the stored index is used before
		// both pending values are cleared below.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, granted or not.
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: an EXPANDED status from the manager starts a new
		// expand, and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Radio100067_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys mirror those read in onCreate; the dialog's scroll offset is taken from the live
		// view so the restored dialog opens where it was left.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int y = scrollView.getScrollY();
				trackInfoScrollY = y;
				savedInstanceState.putInt("TrackInfoScrollY", y);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service when needed; serviceBinding blocks a second bind
		// before the connection arrives.
		if (!serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers listen through LocalBroadcastManager, so only broadcasts sent within this
		// process reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses whatever service reference is held; on the first start it is still null and nothing
		// happens until the connection callback calls updateNowPlaying.
		updateNowPlaying();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();

		// Saved only when the playlist came from the manager and the manager is not already saving
		// or expanding.
		if (playlistExpandable && ! Radio100067_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling makes the task's loop stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

            // Detach from audio service.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stops the once-per-second time updates and the blinking, then forces the time visible,
		// since stopping the blink can leave it hidden.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping trackTitleView makes the next updateNowPlaying set the title again, because it
		// only does so while the view is not cached.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}


	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// A background of -1 leaves the controls' color unchanged; the foreground goes to
		// applyThemeColors, where -1 means take it from the theme.
		if (background != -1) {
			toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	// Implementation of PlaylistAdapter.ContextMenuListener

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the playlist index; -1 marks entries from elsewhere, which the
		// superclass handles.
		int index = menuItem.getItemId();
		if (index == -1) { return super.onContextItemSelected(menuItem); } // must not be audio

		Intent intent = null;

		switch (menuItem.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				// The progress dialog's preparation starts the lookup for the pending item.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingTrackInfo = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Without write-settings access the request is stored and the settings screen
					// opened; onActivityResult continues it.
					if (canWriteSettings()) {
						handleRingtoneRequest(REQUEST_SET_RINGTONE, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(REQUEST_SET_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(REQUEST_SET_ALARM_SOUND, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String message = describeTrack(item);
							if (message.length() == 0) {
								String name = DefaultTitles.getTitle(this, defaultThemeColor);
								message = getString(R.string.listening_to, name);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(Radio100067.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Radio100067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case CONTEXT_MENU_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						// Without a bound cache service the delete goes out as an intent, started
						// after the switch.
						if (audioCacheService == null) {
							intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
						}
						else {
							audioCacheService.deleteCacheFile(item.uri);
						}
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					// Only downloadable items that are not live streams are queued; AUTOPLAY false
					// keeps the download from starting playback.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
							intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.requestDownload(item.uri);
						}
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_FROM_CACHE: {
				playTrack(index);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			} break;

			case CONTEXT_MENU_PAUSE: {
				// Pause and stop act only on the track the service is currently on in this same
				// playlist.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
			} break;

			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
			} break;

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: // asynchronous
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next:
						// PendingIntents with the same component, action and request code match,
						// and with flags 0 an existing one would be returned with its old extras.
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String title = item.title;

						// The play intent carries what the service needs to play this track on its
						// own later: index, playlist id, manager prefix, optional title, and a
						// PendingIntent that reloads the saved playlist JSON.
						Intent serviceIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100067_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
						}
						Intent loadIntent = Radio100067_PlaylistManager.createLoadIntent(this, "Radio100067_playlist.json");
						serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playIntent;
						playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

						if (playIntent != null) {
							// The bound cache service receives playIntent directly; when unbound,
							// the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, playIntent);
							}
							else {
								String fromUri = item.uri;
								Intent cacheIntent;
								cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromUri);
								cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playIntent);

								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							int stringResId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(Radio100067.this, stringResId, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_MENU_PLAY_LATER: {
				if (audioService != null && playlist != null) {
					boolean listChanged = false;

					// For the current track the service stops without auto-start and the saved
					// progress goes back to 0; for another track only the progress is reset, which
					// needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							String uri = playlist.getItemUri(index);
							audioCacheService.setItemProgress(uri, 0);
						}
						listChanged = true;
					}
					else if (audioCacheService != null) {
						String uri = playlist.getItemUri(index);
						audioCacheService.setItemProgress(uri, 0);
						listChanged = true;
					}

					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			} break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Cache and pause or stop intents built in the switch are started here, once it is done.
		if (intent != null) {
			startService(intent);
		}

		// Every group handled above reports true, even when a guard skipped the action.
		return true;
	}


	// Utility Methods

	private void requestWriteSettings(final int type, final int index) {
		// Stored before the dialog, since the settings screen returns through onActivityResult
		// with only the request code.
		pendingRingtoneType = type;
		pendingItemId = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this package; the result comes back
						// under REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.ixlevan.usarock"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		});
	}


	private boolean canWriteSettings() {
		boolean canWrite;

		// Settings.System.canWrite exists from API level M; older versions are treated as able to
		// write.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}


	/**
	 * With -1 the color is read from the toolbar theme's text color, and if that theme attribute
	 * is missing themeColor keeps its previous value. The tinted variant goes to
	 * toolbarAccentColor, while play, pause, stop, title and time take themeColor.
	 */
	private void applyThemeColors(int accentColor) {
		int themeAttrResId;

		if (accentColor == -1) {
			themeAttrResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttrResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrResId));
				themeColor = accentColor;
			}
		}
		else {
			themeColor = accentColor;
		}

		toolbarAccentColor = themeColor;
		themeAttrResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttrResId != 0) {
			toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttrResId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(themeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(themeColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}


	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands on
	 * NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final String playlistFilename = "Radio100067_playlist.json";
		final String action = "com.ixlevan.usarock.Radio100067.PlaylistManager.action.LOAD";

		Intent intent = new Intent(action, null, this, Radio100067_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}


	private void savePlaylist() {
		final String playlistFilename = "Radio100067_playlist.json";
		final String action = "com.ixlevan.usarock.Radio100067.PlaylistManager.action.SAVE";

		Intent intent = new Intent(action, null, this, Radio100067_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", playlistFilename);

		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent, so it is set before startService.
		Radio100067_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	/**
	 * Seeds the manager with an empty playlist carrying folder, shuffle mode and class-name id,
	 * and sends the resource array ids for it to fill; SAVE_AFTER_EXPANDING asks for a save.
	 * PLAYLIST_EXPANDED stops the spin, as does an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final String action = "com.ixlevan.usarock.Radio100067.PlaylistManager.action.EXPAND";

		Intent intent = new Intent(action, null, getApplicationContext(), Radio100067_PlaylistManager.class);

		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio100067/radio_playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio100067_PlaylistManager.setCurrentPlaylist(expander.build());

		final int filesResId = R.array.Radio100067_track_files;
		final int titlesResId = R.array.Radio100067_track_titles;
		final int descriptionsResId = R.array.Radio100067_track_descriptions;
		final int trackTypesResId = R.array.Radio100067_track_types;
		final String filename = "Radio100067_playlist.json";
		final boolean save = true;

		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);

		startService(intent);

		startRefreshSpin();
	}


	private void startRefreshSpin() {
		// refreshSpinning works as a spin-still-owed flag: false once the action view is expanded,
		// true while the menu item is missing.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}


	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}


	/**
	 * The adapter is created once and then given each new playlist, so the view keeps its adapter
	 * across reloads.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			int itemLayoutResId = R.layout.audio_list_row_radio100067;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, itemLayoutResId);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play runs only when the service is stopped, or paused on another playlist, and its
		// flags clear either way. For example, with the service paused on this same playlist
		// nothing starts and the request is dropped.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceNeedsSync = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && serviceNeedsSync)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean serviceNeedsSync = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && serviceNeedsSync)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	
	/**
	 * Does nothing unless the service holds this playlist.
	 */
	private void updateNowPlaying() {

		int timeMilliS;

		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				timeMilliS = audioService.getPosition();
				// -1 from getPosition is shown as "0:00".
				if (timeMilliS != -1) {
					setTimeText(TimeFormatter.format(timeMilliS));
				}
				else {
					setTimeText("0:00");
				}

				// Post delayed handler to update time every second.

				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first keeps a single pending update when this is called repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}
	

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it can be saved and applied after
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	
	private void updatePlayButtons(boolean isPlaying) {
		// Play shows unless the service is playing this playlist, and pause shows in exactly that
		// case; stop is left untouched.
		boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Saves the first fully visible row (0 if none) and, with a playlist, its playback state name
	 * and current index into activity-private preferences; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						AudioService.PlaybackState playlistPlaybackState = playlist.playbackState;
						editor.putString("playerState", playlistPlaybackState.name());

						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}

					editor.commit();
				}
			}
		}
	}


	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// Defaults to 0 when nothing was saved, so a first visit starts at the top.
			int position = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}


	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertBuilder;
		alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by its which argument.
		android.support.v7.app.AlertDialog alert = alertBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}


	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml. For a live stream, false
	 * means no stream info task is started and the dialog opens with StreamStatus.empty().
	 * lastBadHtml is kept across recreation under "LastBad7Html".
	 */
	private boolean isNewHtml(String htmlString) {
		boolean newFlag = (htmlString != null && ! htmlString.equals(lastBadHtml));
		return newFlag;
	}


	/**
	 * The task fields are cleared at once, and every dialog and field update is posted to the
	 * handler so it runs on the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (info != null && info != StreamStatus.empty()) {
						// With stream data the title becomes the item title, two line separators,
						// then the song: "Station" and song "Tune" give "Station", a blank line,
						// "Tune". The status text lists online state, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						String delimiter = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(delimiter);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(delimiter);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(delimiter);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(delimiter);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so their sections hide; the description
					// comes from the item and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}


	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns without handing over when the service holds a different playlist that is not the
		// same list as the new one, leaving that playback untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// When the service's own index does not point at its current item, the item is
					// looked up in the new list with indexOf, then by uri; if still -1, the new
					// list's index is left unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the adapter draws the right
				// play state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	// Uses AudioService to play playlist.
	private void playTrack(int trackIndex) {
		AudioItem selectedItem = null;
		Intent intent;

		// The local index moves even when nothing can be played, so the selection follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		}

		// Playback needs both an adapter item at this index and a connected service; otherwise
		// only the index changed.
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces the next updateNowPlaying to set the title for the new track.
			trackTitleView = null;

			// Bind to service if not bound.

			if (!serviceBound) {
				// When not yet bound, the play intent is reused to bind, and the connection
				// callback updates the display.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	
	private boolean isPlayingPlaylist() {
		// True only when the service's playlist is the same list as this screen's; the controls
		// and the audio receiver use it to tell this screen's playback from another's.
		boolean isSamePlaylist = (audioService != null
		                          && playlist != null
		                          && playlist.isSameAs(audioService.getPlaylist()));
		return isSamePlaylist;
	}


	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		// The stored string must be a ShuffleMode name, as written by setPlaylistMode; without one
		// the mode comes from the playlist, then the service, then SEQUENTIAL.
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
		// Applied to both the screen's playlist and the service's, then stored for
		// getPlaylistMode; menu calls pass null text and show no toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
			}
		}

			// Save the mode to SharedPreferences.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			// Same pattern for repeat mode, going through the service's setter rather than its
			// playlist.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

			// Save the mode to SharedPreferences.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	
	private SharedPreferences getPlayerPrefs() {
		// Shuffle and repeat modes live in this named file, apart from the activity-private
		// preferences used for the list position.
		SharedPreferences prefs = getSharedPreferences(AUDIO_PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}


	private String getRingtoneTypeName(final int type) {
		String name;
		// Only the three RingtoneManager types are accepted; anything else throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}


	private void setAsRingtone(int trackIndex, final int type) {
		// Checks run in order: storage mounted, a playlist, an item at a valid index, not a live
		// stream, and for the ringtone type only a phone radio. The first failure shows its toast
		// and nothing is sent.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent;
							intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService gets the item, its asset folder and the
							// RingtoneManager type; the outcome comes back as RINGTONE_SET or
							// ERROR broadcasts.
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String ringtoneTypeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
			String name = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * type is a REQUEST_SET_* code, reused as the permission request code so
	 * onRequestPermissionsResult can map it back.
	 */
	private void handleRingtoneRequest(final int type, final int index) {
		pendingRingtoneType = type;
		pendingItemId = index;

		boolean permissionNeeded = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		if (permissionNeeded) {
			// When the system asks for a rationale, a dialog explains first; its OK button
			// requests the permission with the stored type, and cancel clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100067.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Radio100067.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission already held: the code maps to its RingtoneManager type and the request
			// is cleared.
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
	}


	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isValid;
		// A missing TelephonyManager counts as having phone service.
		isValid = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isValid; // fairly safe if undetermined
	}


	// Check whether external store is available.

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount fails the check.
		boolean writable = Environment.MEDIA_MOUNTED.equals(state);
		return writable;
	}


	/**
	 * Builds "title (album, artist, year)", listing only the parts present, plus the uri when the
	 * item is shareable. For example, title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)". With no title the uri is used, and the result is wrapped in listening_to; with
	 * neither title nor uri it is empty.
	 */
	private String describeTrack(AudioItem item) {
		// Construct message.
		String message = "";

		if (item != null) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasTitle = title != null && title.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasTitle) {
					message = title;
					if (hasAlbum || hasArtist || hasYear) {
						message += " (";
						if (hasAlbum) {
							message += album;
							if (hasArtist) message += ", " + artist;
							if (hasYear) message += ", " + year;
						} else if (hasArtist) {
							message += artist;
							if (hasYear) message += ", " + year;
						} else if (hasYear) {
							message += year;
						}
						message += ")";
					}
					// A remote item's uri is appended after the parentheses, separated by a space.
					if (item.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item.uri;
					}
				}
				else if (item.uri != null && item.uri.length() > 0) {
					message = item.uri;
				}
			}

		// Any non-empty text is wrapped in listening_to; otherwise the result is "", which callers
		// replace with a default.
		message = (message.length() > 0) ? getString(R.string.listening_to, message) : "";

		return message;
	}


	// Inner Classes

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            int position;

            // Ignore if playing different playlist.

            if (! isPlayingPlaylist()) return;

			// If playback state changed, update controls and list.

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on null or unknown
                // names.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows pause and resets progress; Stopped shows play, resets
                    // progress and blanks the title unless it reads no_track; Playing refreshes
                    // time and title; Paused shows play and starts the time blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    	updatePlayButtons(true); // preparing
                    	if (blinkTimer != null && currentTimeView != null) {
                    		blinkTimer.stop();
                    		currentTimeView.setVisibility(View.VISIBLE);
                    	}

                    	if (seekBar != null) {
                        	seekBar.setProgress(0);
                    	}
						setTimeText("0:00");
                    	break;

                    case Stopped:
                    	if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
                    	}
                    	if (seekBar != null) {
                        	seekBar.setProgress(0);
                    	}

						setTimeText("0:00");

                    	updatePlayButtons(false); // stopped

                    	if (blinkTimer != null && currentTimeView != null) {
                    		blinkTimer.stop();
                    		currentTimeView.setVisibility(View.VISIBLE);
                    	}

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                    	updateNowPlaying();

                    	updatePlayButtons(true); // playing

                    	if (blinkTimer != null && currentTimeView != null) {
                    		blinkTimer.stop();
                    		currentTimeView.setVisibility(View.VISIBLE);
                    	}
                    	break;

                    case Paused:
						updatePlayButtons(false); // paused

						if (blinkTimer != null) {
                    		blinkTimer.start();
						}
                        break;
                }

				// The list is redrawn after each state change so the rows follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }

            // If track position changed, update the time display.

            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
            	// The position extra, 0 if missing, goes to the seek bar when one was found and
            	// always to the time text.
            	if (seekBar != null) {
	                position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
            	}
            	else {
					position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
            	}
            }

            // If now playing text changed, set track title.

            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track.
                if (message != null && message.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				else {
					message = getString(R.string.no_track);
				}

				setTrackTitle(message);
            }

            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // If error occurred, show the error message as track title.

            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");

                // A non-null error text replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist p;

			final String action = intent.getAction();

			if ("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service with the
				// previous playlist: true when the service has none or holds that same list.
				boolean serviceNeedsSync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				// The manager's playlist replaces the field, with repeat reset to OFF and shuffle
				// from preferences, before the service sync, the list refresh (which may
				// auto-play) and the save.
				p = Radio100067_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (serviceNeedsSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// Restarts the blink if the service is paused on this playlist.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built afresh.
				expandPlaylist();
			}
			else if ("com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED but without a save, since the expand request already asked for
				// one; the spin stops even when no playlist arrived.
				boolean serviceNeedsSync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				p = Radio100067_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (serviceNeedsSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpin();
			}
			else if (!"com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usarock.Radio100067.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status;
				PlaylistStatus playlistStatus;

				// Only status ERROR_EXPANDING stops the spin; the status must be a PlaylistStatus
				// name.
				status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	// Service Connection Implementations

	// Define interaction with service so we can call its methods.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			Playlist p;
			
			// We're now bound to the service, so get the service from the binder.
			ServiceBinder binder = (ServiceBinder) iBinder;
			// serviceBound is set here; the display update and blink run before the playlist sync
			// below.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

            updateNowPlaying();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Sync playlist.

			if (playlist != null && audioService != null) {
				// An empty service gets this screen's playlist. If it already holds the same list,
				// the screen adopts the service's instance so both share index and state; a
				// different non-empty list is left alone.
				p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				// Same rule as refreshList: stopped, or paused on a different list. For example,
				// paused on this list gives false and the request is dropped.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};


	// Define interaction with cache service so we can call its methods.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// We're now bound to the service, so get the service from the binder.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;
			
			// Switches to the shared cache file and merges this screen's cache file into it before
			// starting the sync task, which onStop cancels.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio100067_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio100067.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};


	// Private runnables

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each run flips the time's visibility; stopping the timer can leave it hidden,
				// which is why each stop is followed by setVisibility(VISIBLE).
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Re-posts itself one second later while playing, through the seek bar if one was found and
	 * through the time view otherwise; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			int currentSeconds;

			if (audioService != null) {
				if (seekBar != null) {
					currentSeconds = audioService.getPosition();
					if (currentSeconds != -1) {
						seekBar.setProgress(currentSeconds);
						String text = TimeFormatter.format(currentSeconds);
						setTimeText(text);
					}
					else {
						seekBar.setProgress(currentSeconds);
						setTimeText("0:00");
					}

					// Post delayed handler to update time every second.

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					currentSeconds = audioService.getPosition();
					if (currentSeconds != -1) {
						setTimeText(TimeFormatter.format(currentSeconds));
					}
					else {
						setTimeText("0:00");
					}

					// Post delayed handler to update time every second.

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads the activity's playlist and service once at the start of doInBackground, while
	 * audioCacheService is read from the activity field throughout.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio100067 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean anyChange = false;

			if (playlist != null && audioCacheService != null) {

				// Insure all cached audio items know their cached state.

				boolean cacheEnabled = NetworkState.isStorageReady();
				// Without ready storage no cache file counts as present, so flagged entries lose
				// their flag and DOWNLOADED ones reset to NONE; network availability gates
				// re-requesting queued downloads.
				boolean autoDownloadEnabled = NetworkState.isAvailable();

				if (audioService != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, the empty item is compared, and the
					// current-item branch below is skipped because playingPlaylist is false.
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					AudioItem listItem;

					int count = playlist.size();

					loop:
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break loop;
						listItem = playlist.getItem(i);
						if (listItem == null) continue;
						String listItemUri = listItem.uri;
						boolean listItemIsCurrent = listItem.isSameAs(currentItem);

						// Only items the cache reports as downloaded are checked against disk.
						if (audioCacheService.isDownloaded(listItemUri)) {

								// ensure status matches file existence
							CacheItem cacheItem = audioCacheService.getCacheItem(listItemUri);
							boolean cacheFileExists = false;
							// A flagged entry keeps its flag only if its file exists; an unflagged
							// DOWNLOADED entry becomes flagged when the file exists, else its
							// status returns to NONE. Either DOWNLOADED outcome counts as a
							// change.
							if (cacheItem.flagged) {
								boolean wasPinned = cacheItem.flagged;
								if (wasPinned && cacheEnabled) {
									cacheFileExists = (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
								}
								if (wasPinned && !cacheFileExists) {
									audioCacheService.setItemFlag(listItemUri, false);
									anyChange = true;
								}
							}
							else {
								boolean wasDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
								if (wasDownloaded && cacheEnabled) {
									cacheFileExists = (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
								}
								if (wasDownloaded) {
									if (cacheFileExists) {
										audioCacheService.setItemFlag(listItemUri, true);
									} else {
										audioCacheService.setItemStatus(listItemUri, CacheItem.CacheState.NONE);
									}
									anyChange = true;
								}
							}

								// Attempt to continue queued items

							CacheItem.CacheState itemState = cacheItem.state;
							// Queued items are requested again while the network is up; PLAYING or
							// STREAMING entries that are not the service's current track are set
							// to STOPPED.
							if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
								if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
									audioCacheService.requestDownload(listItem.uri);
								}
							}

								// Do not remain playing or streaming if not playlist's current item

							else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
								if (!playingPlaylist || !listItemIsCurrent) {
									audioCacheService.setItemStatus(listItemUri, CacheItem.CacheState.STOPPED);
									anyChange = true;
								}
							}
						}

							// make sure current item correctly reflects play/pause state
						if (playingPlaylist && listItemIsCurrent) {
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (audioService.isPlaying()) {
								CacheItem.CacheState itemState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								audioCacheService.setItemStatus(listItemUri, itemState);
								anyChange = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(listItemUri, CacheItem.CacheState.PAUSED);
								anyChange = true;
							}
						}
					}

				}

				else { // audioService == null

					// Without a service only the file checks run; play states are left as they
					// are.
					boolean cacheFileExists;

					int count = playlist.size();

					loop:
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break loop;
						AudioItem listItem = playlist.getItem(i);
						if (listItem == null) continue;
						String listItemUri = listItem.uri;

						CacheItem cacheItem;

						if (audioCacheService.isDownloaded(listItemUri)) {
							cacheFileExists = false; // assume failure

							cacheItem = audioCacheService.getCacheItem(listItemUri);
							if (cacheItem.flagged) {
								boolean wasPinned = cacheItem.flagged;
								if (wasPinned && cacheEnabled) {
									cacheFileExists = (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
								}
								if (!cacheFileExists) {
									audioCacheService.setItemFlag(listItemUri, false);
									anyChange = true;
								}
							}
							else {
								boolean wasDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
								if (wasDownloaded && cacheEnabled) {
									cacheFileExists = (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& (new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
								}
								if (wasDownloaded) {
									if (cacheFileExists) {
										audioCacheService.setItemFlag(listItemUri, true);
									} else {
										audioCacheService.setItemStatus(listItemUri, CacheItem.CacheState.NONE);
									}
									anyChange = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			// The change flag crosses to onPostExecute as a Boolean.
			Boolean result = anyChange ? Boolean.TRUE : Boolean.FALSE;
			return result;
		}

		@Override
		protected void onPostExecute(Object info) {
			Boolean anyChange = (Boolean) info;
			boolean cancelled;

			cancelled = isCancelled();
			// Runs on the main thread; the list is redrawn only when something changed and the
			// task was not cancelled.
			if (!cancelled && anyChange && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
