/*
 * Runs a radio screen that lists a playlist of tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps each track's download state in step with a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded and expanded by Radio100045_PlaylistManager, whose local broadcasts hand the
 * result back through getLoadedPlaylist. Service broadcasts update the title, elapsed time, seek
 * bar and play/pause buttons, but only while the service's playlist is this screen's playlist.
 * onStart binds both services and registers three receivers, and onStop unbinds and unregisters
 * them, so any callback that touches a service must cope with it being null. Track info, sharing
 * and sound setting are reached from the options menu, the row context menu and dialog callbacks;
 * their pending state lives in fields and in the saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the adapter's click and context-menu listener, so the PlaylistAdapter created in
 * refreshPlaylistView is passed this activity for both roles.
 */
public class Radio100045 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean allowReload = true;

    // Menu items in the Set Ringtone, Notification, and Alarm Sounds sub-menus
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Context menu items use these values as their group id and the playlist row index as their
     * item id, so onContextItemSelected picks the action from the group and the row from the item
     * id.
     */
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    // Permission request codes
    private static final int PERM_REQUEST_RINGTONE = 1;
    /**
     * These codes hold the same values as SET_RINGTONE, SET_NOTIFICATION and SET_ALARM.
     * pendingRingtoneType stores one of them, and it is passed straight to requestPermissions as
     * the request code, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int PERM_REQUEST_NOTIFICATION = 2;
    private static final int PERM_REQUEST_ALARM = 3;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. The
     * spinner dialog starts the info fetch in onPrepareDialog, and its result then opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_ALTERNATE_PROGRESS_SPINNER = 3;

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * The same file name is passed to every load, save and expand request and to the load intent
     * bundled with a play-and-download request, so all of them work on one saved copy of the
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio100045_playlist.json";

    // Recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Used to save and restore the recycler view's scroll position
    private static final String LIST_INDEX_KEY = "listIndex";
    // Playlist prefs key
    private static final String PLAYLIST_STATE = "playerState";
    /**
     * savePlaylistState writes these keys to this activity's private preferences;
     * restoreScrollPosition reads back only the list index.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    // Resource ID for the default artwork for this activity
    int defaultArtId = -1;

    // Toolbar color
    private int toolbarColor;
    // Text theme color (for the time and title text views)
    private int themeColor = -536870913;
    /**
     * applyThemeColor, which onCreate calls, overwrites both colours. The initial values remain
     * only when neither a swatch colour nor the toolbar theme attribute is available.
     */
    private int themeColorDark = -536870913;

    // The playlist to display
    private Playlist playlist;

    // Initial screen rotation
    private int initialRotation = -1;


    // State stuff

    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    // A request that is waiting for a permission
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, records a sound request that is waiting on the
     * write-settings screen or the storage permission dialog. Both are -1 when nothing is pending,
     * and each end of that round trip resets them to -1.
     */
    private int pendingTrackIndex = -1;


    // Player stuff

    private AudioService audioService;
    // The player service broadcast receiver
    private AudioServiceReceiver audioReceiver;
    // Is the player service bound?
    private boolean serviceBound = false;
    // Has binding to the player service been requested?
    private boolean bindRequested = false;

    // The audio cache service
    private AudioCacheService audioCacheService;
    // Is the audio cache service bound?
    private boolean cacheBound;
    private PlaylistLoader cacheMonitor;

    // The "Set Ringtone Service" broadcast receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // The playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver in this class is registered with this process-local manager, so only
     * broadcasts sent through LocalBroadcastManager in the same process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // A thread to check the downloaded status of all the items in the current playlist
    private CacheSyncTask syncTask;

    // For track info
    private View trackInfoView;
    /**
     * The texts shown by DIALOG_TRACK_INFO. showTrackInfo fills them, and they are written to and
     * read back from the instance bundle so the dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the spinner dialog is active, and
     * it is saved in the bundle so onCreate knows a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    static final String PENDING_ITEM_TITLE_KEY = "TrackInfoTitle";
    static final String PENDING_ITEM_ALBUM_KEY = "TrackInfoAlbum";
    static final String PENDING_ITEM_ARTIST_KEY = "TrackInfoArtist";
    static final String PENDING_ITEM_YEAR_KEY = "TrackInfoYear";
    static final String PENDING_ITEM_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final String PENDING_ITEM_DESCRIPTION_KEY = "TrackInfoDescription";
    static final String LAST_HTML_KEY = "LastBad7Html";
    static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * URI of the last live stream whose info fetch returned nothing. When the same stream is asked
     * for again, the network fetch is skipped and empty info is shown.
     */
    volatile String lastTrackHtml;

    static final String STATUS_TEXT_KEY = "StatusText";
    static final String START_PROGRESS_AT_RESTART_KEY = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Set when the track info dialog opens and cleared by its OK and cancel handlers.
     * onPrepareDialog fills the dialog only while this is set.
     */
    private boolean showingTrackInfo;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefresh;
    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the spinner once the item has been created.
     */
    private boolean progressWhenReady;
    /**
     * True on a fresh launch that did not come from the notification. The first place that has
     * both a playlist and a bound service plays track 0 and clears it.
     */
    private boolean autoPlayPending;

    // UI stuff
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * Tracks whether the blink timer last hid the elapsed-time text.
     */
    private boolean timeTextHidden = false;

    // Context menu options
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Flags that decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; showTrackInfo
     * and the spinner cleanup rely on this.
     */
    private final Handler handler = new Handler();


    // Parent activity reachability
    private static ParentChecker parentReachability = new ParentChecker();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    // For showing popup toast messages
    private Toast toast = null;

    /**
     * The main audio service is bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance from the binder's reference; audioService can still be
            // null if that reference is empty, which is why every use below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // The service may already be paused on this playlist when the screen binds, so the
            // elapsed-time blink is started here as well as in the Paused broadcast.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this playlist without starting. If the service already
                // holds an equal playlist, the activity switches to the service's instance so that
                // its current index and state show in the list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay may take over only when the service is stopped, or paused on some other
                // playlist. A pause on this same playlist is left alone so the user's position is
                // kept.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The explicit track from the intent wins over the general autoplay request. Both
                // are cleared even when playback is not allowed, so a later bind will not replay
                // the request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindRequested stays set because the binding is still in place; onStop unbinds
            // whenever either flag is set.
            serviceBound = false;
        }
    };

    /**
     * The audio cache service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The sync task reads audioCacheService from its background thread, so it is started
            // only after the service has been stored.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switches to the shared cache file first, then merges this screen's own cache file
            // into it, before the sync task checks the entries.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100045_cache.dat");
            // The task reaches playlist and services through host, so host must be set before
            // execute.
            syncTask = new CacheSyncTask();
            syncTask.host = Radio100045.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing cacheBound lets the next onStart bind again.
            cacheMonitor = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, so the time blinks at
            // the timer's rate; the stop calls elsewhere make it visible again.
            if (timeCurrentView != null) {
                if (timeTextHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    /**
     * Receives the audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // All service broadcasts are ignored unless the service is playing this activity's
            // playlist, so another screen's playback cannot change this UI.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the extra is not an exact
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: this resets the seek bar and the time to 0:00 and
                    // stops any blinking left over from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    } break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Shows the play button and starts the blink so the paused time flashes.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    } break;

                    // seekBar is looked up again because onStop clears the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Update the currently playing item in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is the playback position in the units TimeFormatter expects; it
                    // moves the seek bar when one is present and always updates the time text.
                    int newPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track placeholder. Text that arrives while the
                // service is stopped is blanked unless the title already shows the placeholder,
                // matching the Stopped handling.
                if ((newText == null) || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title field; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The service used to set media sounds is broadcasting that the audio file for the selected
     * track was created successfully or that an error occurred.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * This receiver provides the UI feedback for playlist loading and saving
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one equal to the old local playlist, meaning the service should follow
                // the new one.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF on every load, while the shuffle mode comes from the
                // saved preference through getPlaylistMode.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100045_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service is first matched to the new playlist, then the list is rebuilt
                    // and the result is saved back through the manager.
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist (none, or older than the maximum age), so the playlist
                // is built again by expanding.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except that nothing is saved here;
                // expandPlaylist's request already asks the manager to save after expanding.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100045_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist is available, so it cannot keep
                // spinning.
                stopRefreshSpinner();
            } else if ("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by stopping the spinner; valueOf throws
                // if the status extra is not a PlaylistStatus name.
                String statusStr = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays and reschedules itself only while
     * playing, so the loop ends by itself on pause or stop. updatePlaybackUi and onStop remove
     * pending runs so that only one loop is active.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    // Activity lifecycle

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views are looked up and the playlist is built before the ad and the theme
        // colour are applied, and service binding waits for onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100045_activity_title);

        // Set up the playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The playback controls are inflated into the stub; with NO_ID the inflated root keeps
            // its own layout id instead of taking one from the stub.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, since updatePlayPauseButtons may have set
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so it can skip measuring again when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default artwork
        if (defaultArtId == -1) {
            // -1 means not yet chosen; DefaultTitles picks the index, which is later used as the
            // fallback title for shares.
            defaultArtId = DefaultTitles.getDefaultIndex(this);
        }

        // Set when an interrupted info fetch is found in the bundle; it forces a fresh playlist
        // load below.
        boolean getTrackHtml = false;

        // Resume the last state
        if (savedInstanceState != null) {
            // Restores track-info, title and refresh state saved by onSaveInstanceState. On a
            // fresh launch these fields keep their defaults.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastTrackHtml = savedInstanceState.getString(LAST_HTML_KEY);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingTrackItem != null) {
                getTrackHtml = true;
            }
            trackInfoTitle = savedInstanceState.getString(PENDING_ITEM_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(PENDING_ITEM_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(PENDING_ITEM_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(PENDING_ITEM_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(PENDING_ITEM_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(PENDING_ITEM_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Puts back the last title at once, before the service is bound and can send a new
                // one.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_AT_RESTART_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Get the track, if any, we're supposed to start playing
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after rotation
        // does not autoplay again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a plain launch gives true, while a launch from the notification or a recreation
        // gives false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // If the playlist manager is busy, we'll get a broadcast sooner or later
        if (!Radio100045_PlaylistManager.isLoadingOrExpanding(this)) {
            // Let's see if this playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100045_track_types,
                    R.array.Radio100045_track_files);

            // If not, create it immediately
            if (!playlistExpandable) {
                // A non-expandable playlist is built in place from the four resource arrays,
                // taking shuffle from preferences and starting with repeat OFF, and is shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100045/radio_playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio100045_track_files,
                        R.array.Radio100045_track_titles,
                        R.array.Radio100045_track_descriptions,
                        R.array.Radio100045_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            } else {
                needRefresh = true;
                // A max age of 0 is passed when track info was showing or being fetched, otherwise
                // one day (86400000 ms); a saved playlist older than that is not used, and the
                // manager then reports PLAYLIST_NOT_LOADED, which triggers expansion.
                loadPlaylist(getTrackHtml || showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS);
            }
        } else {
            // The manager is busy and will broadcast its result. On a fresh start, whether the
            // playlist is expandable is worked out here, and it also sets needRefresh; after a
            // recreation both come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh =
                        Playlist.isExpandable(this, R.array.Radio100045_track_types,
                                R.array.Radio100045_track_files);
            }
            // If the playlist manager is expanding, show the refresh spinner
            if (Radio100045_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets progressWhenReady and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content ad banner
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation when the screen was created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the toolbar theme's text colour is used until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back after a stop, an expanded result is shown by expanding again, and a
        // saved one is reloaded subject to the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100045_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a changed preference applies the next time the screen is shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind and start the player service
        if (!serviceBound && !bindRequested) {
            // Set before binding so that a second onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so cacheBound can be true before
            // audioCacheService is set; code that uses the service checks it for null.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to listen for service messages
        if (audioReceiver == null) {
            // Receivers are created only when null; onStop unregisters them and sets them to null,
            // so each start registers exactly one of each.
            final IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listen for "Set Ringtone Service" broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Fills in the UI immediately if the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state on every pause, since the activity may be
        // ended without another callback.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file itself.
        if (playlistExpandable && !Radio100045_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache check, which reads this activity's fields from a background thread,
        // before the services are released.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbind from the player service, also while the connection is still pending
        if (serviceBound || bindRequested) {
            // Unbinds even when only the request was made, since bindService had already
            // registered the connection.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister the broadcast receivers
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
        // Stop the progress updater and the blinker. onStart and the service connection start them
        // again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            // Stops the one-second updater and leaves the time visible in case the blink had
            // hidden it.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Clearing these forces fresh lookups; with trackTitleView null, updatePlaybackUi sets the
        // title again from the service on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Stops an info fetch so its result cannot try to show a dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    // Dialogs

    @Override
    protected Dialog onCreateDialog(int which) {
        // Builds the two managed dialogs once; their content is filled in onPrepareDialog, which
        // runs on every showDialog.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        LayoutInflater inflater;
        switch (which) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // Kept so that onPrepareDialog can fill the rows and onSaveInstanceState can read
                // the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or cancel clears the flag, so a
                                // recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_ALTERNATE_PROGRESS_SPINNER:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and drops the pending item; nothing
                // happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ALTERNATE_PROGRESS_SPINNER);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case DIALOG_TRACK_INFO:
                // The fields are shown only while the dialog is marked as showing; otherwise the
                // dialog keeps its previous content.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title is shown as the track_has_no_title string.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each metadata section has a heading, a divider and a text view that are
                        // shown or hidden together; an empty or null value hides all three.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // This must be the last item that is checked
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after layout has measured the
                                // description; otherwise the saved offset could not be applied.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                        return;
                    }
                }
                break;

            case DIALOG_ALTERNATE_PROGRESS_SPINNER: {
                // Starts the fetch that matches the track type; each listener turns a null result
                // into empty info and passes it to showTrackInfo, which closes the spinner.
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    // For a live stream the network is asked only when the URI differs from
                    // lastTrackHtml; otherwise empty info is shown at once.
                    if (track.type.isLiveStream()) {
                        if (isNewTrackHtml(track.uri)) {
                            pendingTrackItem = track;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamStatus trackInfo) {
                                    if (trackInfo == null) {
                                        // Remembers a stream that gave no info so that the next
                                        // request for it skips the fetch.
                                        lastTrackHtml = track.uri;
                                        trackInfo = StreamStatus.empty();
                                    }
                                    showTrackInfo(track, trackInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackItem = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamStatus trackInfo) {
                                if (trackInfo == null) {
                                    trackInfo = StreamStatus.empty();
                                }
                                showTrackInfo(track, trackInfo);
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = track.uri;
                                String folder = (playlist != null) ? playlist.folder : "Radio100045/radio_playlist_1";
                                // Example: folder "Radio100045/radio_playlist_1" and file "a.mp3"
                                // give "Radio100045/radio_playlist_1/a.mp3"; a null or empty
                                // folder leaves the bare file name.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // spinner is removed in a later message, since this runs while the
                                // dialog is being prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ALTERNATE_PROGRESS_SPINNER);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is treated as remote and fetched by its URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // No item to look up, so the spinner is removed by a posted message after
                    // showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ALTERNATE_PROGRESS_SPINNER);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Clears the fetch state at once, then posts to the main-thread handler so that the spinner is
     * replaced by the info dialog on that thread, whatever thread the listener was called on.
     */
    private void showTrackInfo(final AudioItem pendingTrack, final StreamStatus trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ALTERNATE_PROGRESS_SPINNER);
                    String shoutcast;
                    // Only the exact instance returned by StreamStatus.empty() counts as "no info",
                    // since this compares by identity. An empty-looking object from elsewhere
                    // takes the metadata branch.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        // Without stream info the dialog shows only the item title, with an empty
                        // status section.
                        trackInfoTitle = pendingTrack.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves just "Station".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                (pendingTrack.title + newline + newline + trackInfo.getSongTitle()) :
                                pendingTrack.title;
                        // Builds the status block from the online flag and listener counts and
                        // bitrate, one string resource per line, joined by the system line
                        // separator.
                        shoutcast = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, which hides those sections; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrack.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(pendingTrack.uri);
                }
            });
        }
    }


    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and then removes the share and refresh items when they are turned off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // The refresh item exists only for expandable playlists; refreshMenuItem is cleared so
            // the spinner calls do nothing.
            menu.removeItem(R.id.share);
        }

        // Set up the refresh display
        if (needRefresh) {
            // Keeps the item for the spinner and starts it if a start was requested before the
            // menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry shows only the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, then asks the manager to rebuild the playlist and
                // starts the spinner.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat changes apply only when a playlist exists; otherwise the item is
                    // passed to the base class.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle is saved to preferences even without a playlist, so a later load picks
                // it up.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                // Example: now-playing text "Song" on a remote track gives the listening_to text
                // for "Song", a space, then the track URI; with no service track, the playlist's
                // current item is used.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // A current index of -1 means nothing is selected, so this falls through to
                    // the default title below.
                    message = trackDisplayText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // When no track text could be built, the share falls back to the default title
                    // chosen in onCreate.
                    message = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultArtId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent as a start command to the service's own class with its stop
                    // action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here goes to the base activity, which may handle toolbar items.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    // Popup (context) menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Add the available functions to the popup menu
        if (playlist != null && playlist.isValidIndex(position)) {
            // Out-of-range positions get no menu at all.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row index is used as the menu item id, which onContextItemSelected reads
                // back.
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Other choices
            if (ringtoneEnabled && hasTelephony()) {
                // A ringtone entry is offered only on devices that report a phone radio, or when
                // no telephony service is returned.
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry carries the row index as its item id, so -1 marks an item that is not tied
        // to a row.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case SHARE_MENU_GROUP:
                    if (shareTrackEnabled) {
                        if (this.playlist != null) {
                            // The track text is shared; an empty result falls back to the default
                            // title, and a missing item or playlist shows an error toast.
                            AudioItem playingItem = this.playlist.getItem(position);
                            if (playingItem != null) {
                                String trackTitle = trackDisplayText(playingItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            DefaultTitles.getTitle(this, defaultArtId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            // Start the "Share" activity
                            startActivity(intent);
                        }
                    }
                    break;

                case TRACK_INFO_MENU_GROUP:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            // Stored for onPrepareDialog, which starts the fetch when the spinner
                            // is shown.
                            pendingTrackItem = item2;
                            showDialog(DIALOG_ALTERNATE_PROGRESS_SPINNER);
                        }
                    }
                    break;

                case SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Without write-settings access, the request is stored and the user is
                        // sent to the system settings screen; onActivityResult continues it.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(PERM_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(PERM_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(PERM_REQUEST_ALARM, position);
                        }
                    }
                    break;

                // Play and download
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Generate a unique request code so we can provide each autoplay item
                            // its own PendingIntent
                            final int requestCode = RequestCodes.next();

                            final Playlist finalPlaylist = playlist;

                            // Ask the audio cache service to autoplay the track when the download is complete
                            final String trackTitle = item2.title;
                            // The service receives this intent only after the download completes;
                            // it identifies the track by index, playlist id and manager prefs
                            // name.
                            final Intent actionIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this,
                                    AudioService.class);
                            actionIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                            actionIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                            if (finalPlaylist != null) {
                                actionIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", finalPlaylist.id);
                            }
                            actionIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100045_PlaylistManager.getPrefsName());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                actionIntent.putExtra("com.ixlevan.usarock.extra.TITLE", trackTitle);
                            }
                            // Include an intent that will load the playlist
                            Intent loadIntent = Radio100045_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The nested load intent has its own request code, because
                            // PendingIntents with matching intents and equal request codes would
                            // otherwise be shared and overwrite each other's extras.
                            PendingIntent loadCallback = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            actionIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", loadCallback);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    actionIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an explicit DOWNLOAD intent starts the service and
                                // carries the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;

                // Download
                case 12: {
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(position);
                        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                            // Live streams and items that cannot be downloaded are ignored.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(dlItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", dlItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                } break;

                // Cancel download
                case 13: {
                    // Cancelling needs the bound service; with no service this action does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                } break;

                // Play
                case 14:
                case 15:
                    // Two item ids lead to the same playTrack call.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16: {
                    // Pause applies only when the chosen row is the current track of this playlist
                    // in the service.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } break;

                // Stop
                case 17: {
                    // Stop has the same guard as pause: this playlist in the service and the
                    // chosen row current.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } break;

                // Reset progress
                case 18: {
                    // The current track is stopped before its progress is set to 0; other rows
                    // only have their progress reset, and only when the cache service is bound.
                    if ((playlist != null) && (audioService != null)) {
                        boolean remove = false;
                        if ((playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            remove = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            remove = true;
                        }
                        if (remove) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // Delete from storage
                case 19: {
                    // Deletes through the bound cache service if there is one, or with an explicit
                    // DELETE intent that starts it.
                    if ((playlist != null)) {
                        AudioItem fmItem = playlist.getItem(position);
                        if (fmItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(fmItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", fmItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                } break;

                default:
                    // Group ids not matched here go to the base class.
                    return super.onContextItemSelected(item);
            }
            // Every matched group consumes the selection, even when its guards skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        // Handles the playback controls; play, pause and stop need the bound service, while
        // previous and next also work on the local playlist.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 if there is no playlist.
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, previous and next only move the local
                // selection and redraw the list.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the saved mode so that the toggle flips what the user last chose.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles the mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF; a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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


    // RecyclerView.Adapter$ViewHolder click listeners

    /**
     * Called when a track in the list is clicked; starts playing it.
     * @param position The clicked-on track position in the playlist.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid index and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    // Protected helper methods

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100045_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names used to find this screen's parent activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int darkVibrantSwatchColor) {
        // -1 means the palette found no vibrant colour, so the controls keep their background.
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(darkVibrantSwatchColor);
    }


    // Non-lifecycle methods

    private void applyThemeColor(int swatchColor) {
        // Chooses the text colour for the controls: the swatch if one is given, or else the
        // toolbar theme's text colour; a derived tint is stored in themeColorDark.
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int defaultThemePrimaryColor = ThemeUtils.getThemedContext(this, themeResId);
                swatchColor = ThemeUtils.getTextColor(defaultThemePrimaryColor);
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        // Starts equal to themeColor and is replaced by a tint when the toolbar theme resolves.
        themeColorDark = themeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int defaultThemePrimaryColor = ThemeUtils.getThemedContext(this, themeResId);
            themeColorDark = ThemeUtils.getTintColor(defaultThemePrimaryColor, themeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is saved only while the info dialog is showing; the other track-info
        // and UI fields are always written, so onCreate can read them back without extra checks.
        super.onSaveInstanceState(outState);
        // Save whether the track info dialog is showing or is about to be requested
        if (pendingTrackItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingTrackItem);
        }
        outState.putString(LAST_HTML_KEY, lastTrackHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Remember where the user's scrolled to in the track info description
        if (showingTrackInfo && (trackInfoView != null)) {
            // Reads the live scroll offset so that onPrepareDialog can scroll back to it after
            // recreation.
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(PENDING_ITEM_TITLE_KEY, trackInfoTitle);
        outState.putString(PENDING_ITEM_ALBUM_KEY, trackInfoAlbum);
        outState.putString(PENDING_ITEM_ARTIST_KEY, trackInfoArtist);
        outState.putString(PENDING_ITEM_YEAR_KEY, trackInfoYear);
        outState.putString(PENDING_ITEM_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(PENDING_ITEM_DESCRIPTION_KEY, trackInfoDescription);
        // Write the UI state to the bundle
        outState.putBoolean(START_PROGRESS_AT_RESTART_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code maps to one sound type; only a granted first result starts the
        // service, using the stored track index.
        switch (requestCode) {
            case PERM_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case PERM_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case PERM_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // The pending request is cleared whatever the result, so a denied permission leaves
        // nothing behind.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened in requestWriteSettings; access
        // is checked again because the screen gives no useful result code.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    // Player control methods

    /**
     * Play the track at the specified index.
     * @param index The index of the track to play, starting at 0.
     */
    private void playTrack(int index) {
        // Moves the local selection first so the list shows the new track even if the service is
        // not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Query the adapter to get the selected item
        AudioItem newItem = null;
        // The adapter is read for the item; without an adapter or item, nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            newItem = (AudioItem) adapter.getItem(index);
        }
        // Gives the service this playlist, then sends the play command with the index as a
        // started-service intent.
        if ((newItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Forces updatePlaybackUi to set the title again from the service.
            trackTitleView = null;
            // If the service is not bound, the same intent is used to bind it, and
            // onServiceConnected updates the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Synchronizes the audio cache state with the playlist and refreshes the list rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads playlist and services through
         * it.
         */
        Radio100045 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean that is true when any row's cache state was
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Brings each row's cache state in line with the files on disk and the player state,
            // and stops early if cancelled.
            boolean rowChanged = false;
            final Playlist playlist = host.playlist;
            AudioCacheService service = host.audioCacheService;
            if ((playlist != null) && (service != null)) {
                // If storage is not ready, every file check below counts as missing.
                final boolean online = NetworkState.isStorageReady();
                final boolean autoDownload = NetworkState.isAvailable();
                final AudioService player = host.audioService;
                if (player != null) {
                    // Only tracks of this playlist are treated as current; with another playlist
                    // in the player, an empty item matches no row.
                    boolean playingMatchingPlaylist = playlist.isSameAs(player.getPlaylist());
                    AudioItem currentTrack;
                    if (playingMatchingPlaylist) {
                        currentTrack = player.getCurrentItem();
                    } else {
                        // AudioItem.empty() is a placeholder that no playlist item should match.
                        currentTrack = AudioItem.empty();
                    }
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // Check whether the track is downloaded and if so, if the file exists
                            String fromUri = item.uri;
                            // Marks the row that the player is on, which decides the playing,
                            // streaming and paused states below.
                            boolean currentItem = item.isSameAs(currentTrack);
                            if (service.isDownloaded(fromUri)) {
                                CacheItem cacheItem = service.getCacheItem(fromUri);
                                // A flagged entry loses its flag when its file is gone; an
                                // unflagged DOWNLOADED entry is flagged if the file exists, or
                                // reset to NONE if not.
                                if (cacheItem.flagged) {
                                    // Is the file gone?
                                    boolean fileExists = online && host.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        service.setItemFlag(fromUri, false);
                                        rowChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Is the file gone?
                                        boolean fileExists = online && host.cacheFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            service.setItemFlag(fromUri, true);
                                        } else {
                                            service.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        rowChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // Queued downloads: start the download now?
                                if (autoDownload && (cacheItemStatus == CacheItem.CacheState.QUEUED)) {
                                    // Queued downloads start only when NetworkState reports the
                                    // network available, and never for live streams or items that
                                    // cannot be downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        service.requestDownload(item.uri);
                                    }
                                } else if (((cacheItemStatus == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemStatus == CacheItem.CacheState.STREAMING)) &&
                                        (!playingMatchingPlaylist || !currentItem)) {
                                    // Items that used to be playing or streaming but are no longer are stopped
                                    service.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    rowChanged = true;
                                }
                            }
                            // The current row's state follows the player whether or not the track
                            // is cached: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingMatchingPlaylist && currentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    rowChanged = true;
                                } else if (player.isPaused()) {
                                    service.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    rowChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio player, so just check whether downloads are finished
                    int playlistSize = playlist.size();
                    // Without a player only the file checks run; no playback states are changed.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // Check whether the track is downloaded and if so, if the file exists
                            String fromUri = item.uri;
                            if (service.isDownloaded(fromUri)) {
                                CacheItem cacheItem = service.getCacheItem(fromUri);
                                if (cacheItem.flagged) {
                                    // Is the file gone?
                                    boolean fileExists = online && host.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        service.setItemFlag(fromUri, false);
                                        rowChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Is the file gone?
                                        boolean fileExists = online && host.cacheFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            service.setItemFlag(fromUri, true);
                                        } else {
                                            service.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        rowChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service2 = host.audioCacheService;
            }

            // True makes onPostExecute redraw the list on the main thread.
            return rowChanged;
        }
    }

    /**
     * Show the current track in the "Currently playing:" field.
     * @param trackTitle The track title to be displayed, or null or "" if there is none.
     */
    private void setTrackTitle(String trackTitle) {
        // The text is stored before the view lookup, so it is saved and restored even when the
        // view is not present.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up again after onStop, which clears other cached views.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * @return The analytics event name
     */
    private static String getEventName() {
        // Example: "Radio" in lower case plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists.
                        ed.putString(PLAYLIST_STATE, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Gives the manager a base playlist with this screen's folder, id and modes, along with the
     * resource array ids to expand from; it saves to PLAYLIST_FILENAME afterwards and reports with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100045.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio100045_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100045/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager reads this base playlist through setLoadedPlaylist, so it must be set before
        // the service is started.
        Radio100045_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100045_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100045_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100045_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100045_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The matching stop happens when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
        // or in onStop.
        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy is
     * recent enough.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100045.PlaylistManager.action.LOAD", null, this,
                Radio100045_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing before onCreate has looked up the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once; later calls give it the new playlist instead of
            // replacing it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100045));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row index saved by savePlaylistState.
        restoreScrollPosition();

        // Same autoplay rule as onServiceConnected; whichever runs first with both playlist and
        // service consumes the request.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing to autoplay; autoPlayPending is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the service's playlist in line with a newly loaded playlist.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        // Runs before the new playlist is shown, so the service and the list agree on the current
        // track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares against the activity field, which the callers have already set to
                // newPlaylist. A service playlist that matches is used as is; one that is
                // unrelated and not equal leaves the service unchanged.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, the item is
                    // looked up in the new playlist, first by identity and then by URI; -1 means
                    // it was not found and the index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always gets the new playlist unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; otherwise the mode comes from the playlist, then from the
     * service, then defaults to SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the local and the service playlist, since they can be different
     * instances, and saves it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service and the local playlist and saves the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are skipped; the Toast is created once with empty text and reused.
     */
    private void showToast(String message) {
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
     * Reads the index saved by savePlaylistState, with 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True when the bound service holds this playlist, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, write-settings access needs no runtime check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sound files are written to external storage, so startSetRingtone needs it mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the service is not bound or the name is empty; otherwise checks the file at the
     * service's cache path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist and then asks it to
     * write PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.ixlevan.usarock.Radio100045.PlaylistManager.action.SAVE", null, this,
                Radio100045_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio100045_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the menu item yet, only records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request so that a later menu creation does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows pause only when asked and this playlist is in the service; otherwise play is shown.
     * The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean updatePlayback) {
        boolean pause = updatePlayback && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only acts when the service holds this playlist; the title is set only when trackTitleView
     * has been cleared, so a title set by a broadcast stays.
     */
    private void updatePlaybackUi() {
        // Update UI elements
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(TimeFormatter.format(currentPos));
                } else {
                    setTimeText("0:00");
                }
                // Removing first makes sure only one updater chain runs.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True for a non-null URI that differs from the last stream recorded as having no info.
     */
    private boolean isNewTrackHtml(String uri) {
        return (uri != null) && !uri.equals(lastTrackHtml);
    }

    /**
     * Example: title "T" with album "A", artist "B" and year "C" gives "T (A, B, C)"; with only a
     * year it gives "T (C)". A remote item adds a space and its URI. With no title the URI is used
     * alone, and the result is wrapped in listening_to.
     */
    private String trackDisplayText(AudioItem item) {
        String message = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackShoutcast = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasShoutcast) {
                            trackTitle += ", " + trackShoutcast;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasShoutcast) {
                            trackTitle += ", " + trackShoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackTitle += trackShoutcast;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                message = trackTitle;
            } else {
                String description = item.uri;
                if ((description != null) && (description.length() > 0)) {
                    message = item.uri;
                }
            }
        }

        // An empty message stays empty, so callers can fall back to the default title.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    /**
     * The same listener gets both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request before asking the user, since the answer comes back through
     * onActivityResult and needs the type and row.
     */
    private void requestWriteSettings(int permRequest, int position) {
        pendingRingtoneType = permRequest;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user to grant the WRITE_SETTINGS permission
                                Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then either starts the sound service at once or asks for storage
     * permission, with the request type as the request code.
     */
    private void setSoundWithPermission(int permRequest, int position) {
        pendingRingtoneType = permRequest;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation before requesting permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When an explanation is required it is shown first; declining or cancelling
                // clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user to ask for WRITE_EXTERNAL_STORAGE permission
                                        ActivityCompat.requestPermissions(Radio100045.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequest);
            }
        } else {
            // Permission has already been granted
            switch (pendingRingtoneType) {
                // Permission is already granted, so this dispatches to the matching sound type and
                // clears the pending request.
                case PERM_REQUEST_RINGTONE: {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;

                case PERM_REQUEST_NOTIFICATION: {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case PERM_REQUEST_ALARM: {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage, a valid row, not a live stream, and telephony for
     * ringtones; each failure shows a toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem ringtoneItem = null;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    ringtoneItem = item;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (ringtoneItem != null) {
                if (ringtoneItem.type.isLiveStream()) {
                    final String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Set up the sound file to use as a ringtone, notification, or alarm sound
                    final Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist folder for the file's location, and
                    // the sound type.
                    soundIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    soundIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(soundIntent);
                }
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
}
