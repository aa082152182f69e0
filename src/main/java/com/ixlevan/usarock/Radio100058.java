/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. onCreate builds the
 * playlist from resource arrays or asks Radio100058_PlaylistManager to load or expand a saved one.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of that after saving an expandable playlist. Receiver callbacks update the title line, time
 * display, play buttons and list. Clicks and context menu groups become service intents,
 * permission-guarded ringtone requests, or a track info flow in which progress dialog 3 starts a
 * background task whose result opens info dialog 2.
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
 * Implements the adapter's two callback interfaces so that a tap on a row reaches onItemClick and
 * a long press reaches onCreateItemContextMenu, while the inflated control buttons send their taps
 * to onClick.
 */
public class Radio100058 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * identified by "material" can be reached from here.
     */
    private static AndromoActivity.ParentResolver parentHelper = new AndromoActivity.ParentResolver();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text shown in track info dialog 2. showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation so a
     * visible dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows which item to query, saved under "GettingTrackInfo", and cleared when showTrackInfo
     * runs, when the progress dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; a null value tells the cancel listener there is nothing to stop.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml with a stream URI; a match makes onPrepareDialog skip the network
     * fetch and show only the item's own details. volatile makes a write from any thread visible
     * to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel listeners clear it,
     * onPrepareDialog fills the views only while it is set, and its saved value makes onCreate
     * load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, reset to 0 by showTrackInfo, and reapplied by a posted scrollTo after
     * the description text is set.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet resolved; onCreate fills it from DefaultTitles.getDefaultIndex, and the
     * share actions pass it to DefaultTitles.getTitle when no track text is available.
     */
    int themeColor = -1;
    private int toolbarColor;
    private String statusText;
    private View trackInfoView;
    /**
     * The refresh action item, held only while the menu keeps it. startRefreshProgress expands its
     * action view and stopRefreshProgress collapses it; while it is null those calls only record
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position that a pending permission
     * request belongs to. Both are -1 when no request is pending; they carry the request through
     * the explanation dialog, onRequestPermissionsResult and onActivityResult.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Color used for the control icons and texts when the toolbar theme yields none;
     * applyToolbarTheme replaces it.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    /**
     * Feature switches for the row context menu. onCreateItemContextMenu adds a group only when
     * its switch is set, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds when either is
     * set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained in onCreate, before onStart registers any receiver on it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    /**
     * Phase of the blinking time display: the blink runnable shows the view when this is true,
     * hides it when false, then flips it, so successive runs alternate visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * onPrepareDialog run on that thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;
    /**
     * True when the track arrays call for an online playlist. Such a playlist is loaded or
     * expanded through the playlist manager, refreshed in onRestart and saved in onStop; a
     * resource playlist is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. Whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and a service starts
     * track 0 when the service is free, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Records that refresh progress should be showing while the refresh menu item did not exist
     * yet; onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept in the options menu; onCreate sets it to true only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    private PlaylistLoader binding;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation recorded in onCreate; -1 until a display is available.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshPlaylistView or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    /**
     * Takes bindService's return value, so a bind that fails leaves it false and onStop does not
     * try to unbind.
     */
    private boolean cacheBound;
    /**
     * Timer whose runnable makes the current time text blink. The audio receiver starts it while a
     * track is preparing or stopped and stops it while playing or paused; onDestroy stops it for
     * good.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing to toggle until setTimeText has found the time view.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio100058_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the parent navigation in the base activity can resolve against.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers and onStop unregisters all three receivers
        // through this same manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // setup the toolbar
        this.setToolbarTitle(R.string.Radio100058_activity_title);

        // The stub is replaced by the radio control layout; setInflatedId(-1) lets the inflated
        // root keep the id from its own layout instead of taking a new one.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub itself is hidden so no empty control bar takes
            // space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set the onclick listener for the control buttons
        if (this.playButton == null) {
            // Buttons are looked up only when not already found; each one found gets this activity
            // as its click listener, and a missing one is skipped.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // set up the recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // the list's own size, so it can skip a full layout on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // get the theme color
        if (this.themeColor == -1) {
            // Resolved once; the -1 sentinel keeps an already set value.
            this.themeColor = DefaultTitles.getDefaultIndex(this);
        }

        // Set when the restored state shows, or was still fetching, track info; it makes the saved
        // playlist below load with a maximum age of 0 instead of one day.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // Every key read here is written by onSaveInstanceState under the same name; a missing
            // key yields false, null or the given default.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means dialog 3 was open; onPrepareDialog will start the
            // fetch again for it when the dialog is recreated.
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Re-displays the last status line; setTrackTitle also stores the text back into
            // statusText.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // get the state from the previous instance of this activity
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;

        // Extras are read only on a fresh creation, so recreating the activity after rotation does
        // not repeat an autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: first launch from the launcher gives true; launch with fromNotification true
        // gives false; any recreation with saved state gives false.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // The playlist is built or loaded here only when the playlist manager is not loading or
        // expanding one. Otherwise that one arrives later through the manager's broadcasts or the
        // service connection.
        if (!Radio100058_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if the playlist is a local or online playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100058_track_types, R.array.Radio100058_track_files);

            if (this.playlistExpandable) {
                // this needs to be an online playlist
                this.refreshNeeded = true;

                // One day in milliseconds when nothing about track info is pending, 0 when it is;
                // the value is sent as the MAX_AGE_MILLISECS extra of the load request.
                long maxAge;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // get the saved playlist asynchronously
                this.loadPlaylist(maxAge);
            } else {
                // create the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100058/radio_playlist_14";
                expander = expander.withResources(this, R.array.Radio100058_track_files, R.array.Radio100058_track_titles, R.array.Radio100058_track_descriptions, R.array.Radio100058_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // getShuffleMode runs before this.playlist is set, so it reads the service's mode
                // or falls back to SEQUENTIAL.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                // refresh the playlist view here
                this.refreshPlaylistView();
            }
        } else {
            // the playlist manager is already loading or expanding a playlist
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100058_track_types, R.array.Radio100058_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // If the manager is still expanding, the refresh indicator is started now. When the menu
            // item doesn't exist yet, this only sets progressPending, and onCreateOptionsMenu
            // replays it.
            if (Radio100058_PlaylistManager.isExpanding(this)) {
                // playlist is being reloaded, so start the refresh progress display
                this.startRefreshProgress();
            }
        }

        // set up player for music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in screenRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the control color from the toolbar theme's text color.
        this.applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the current playback mode
        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            // connect to the music player
            this.serviceBinding = true;
            // The START action and player type 3 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent startIntent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register a receiver for broadcast messages from the audio service
        if (this.audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, stateFilter);
            }
        }

        // register a receiver for broadcast messages about setting sounds
        if (this.ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, stateFilter);
            }
        }

        // register a receiver for broadcast messages about loading the playlist
        if (this.playlistReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, stateFilter);
            }
        }

        // On the first start audioService is still null and this does nothing; onServiceConnected
        // repeats the update once the service arrives.
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only playlists expanded from online sources are saved, and only when the manager is not
        // already saving or expanding.
        if (this.playlistExpandable) {
            // save the playlist that is in memory
            if (!Radio100058_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // stop the cache sync thread
        if (this.cacheTask != null) {
            // cancel(true) also interrupts the worker thread; the task's loops check isCancelled
            // on every item and stop early.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // disconnect from the service
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding also covers a bind that has not connected yet, which is why serviceBinding
            // is checked as well as serviceBound.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            // cacheService is cleared with the binding so the context menu actions fall back to
            // starting AudioCacheService with intents.
            this.cacheService = null;
        }

        // unregister the audio service broadcast receiver
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        // unregister the ringtone setting broadcast receiver
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // unregister the playlist manager broadcast receiver
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            // Removes the pending one-second progress update so it does not keep rescheduling
            // while the screen is stopped.
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }

        // Dropping these view references makes the next setTrackTitle or resetSeekBar look the
        // views up again, and because updateNowPlayingUi only writes the title while
        // trackTitleView is null, the next update rewrites the title line.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh indicator and clears progressPending.
        this.stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // stop the get track info process
        if (this.pendingTask != null) {
            // cancel(true) stops the info task; its result would otherwise arrive for an activity
            // that is gone.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;

        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }

        // Drops the service reference; the binding itself was already released in onStop.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list's scroll position and the playlist's state and current track in this
        // activity's preferences each time the screen pauses.
        this.saveListState();

        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that startSetRingtone passes to
        // requestPermissions, so each case maps back to the matching RingtoneManager type for the
        // stored track position.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    this.setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    this.setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    this.setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes handled by super.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only online playlists are refreshed on restart. Status EXPANDED re-runs the expansion
        // and SAVED reloads the saved file with a one-day maximum age; any other status leaves the
        // list as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();

            // re-expand the playlist or reload the saved one
            PlaylistStatus status = Radio100058_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending fetch is saved, so onCreate reads null for "GettingTrackInfo" when no
        // fetch was running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // save the scroll position of the track info
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // save the data for the track info
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // save the state of the playlist
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Restored in onCreate and shown again through setTrackTitle.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned as an action with its icon; otherwise
        // it is removed from the menu.
        if (this.shareMenuShown) {
            // enable the share menu item
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for online playlists. A progress display requested before
        // the menu existed is started now that the item can be expanded.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending) {
                this.startRefreshProgress();
            }
        } else {
            // Clearing the field makes later start and stop progress calls touch only
            // progressPending.
            this.refreshMenuItem = null;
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
        int itemId = item.getItemId();

        switch (itemId) {
            // The scroll position is saved before the expansion replaces the list, so
            // refreshPlaylistView can restore it afterwards.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Text comes from the service when it has a track: the listening_to string for the now
            // playing text, unless that text equals no_track, followed by a space and the item's
            // uri when it is remote. Example: text "Song A" with a remote item gives the
            // listening_to text for "Song A", a space, then the uri.
            case R.id.share:
                String nowListening = "";

                // is the service running?
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // yes
                    String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowListening = this.getString(R.string.listening_to, title);
                    }

                    // now get the URL
                    AudioItem item2 = this.audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        // append the url to the title text
                        if (nowListening.length() > 0) {
                            nowListening += " ";
                        }

                        nowListening += item2.uri;
                    }
                } else {
                    // service is not running, get the data from the playlist
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        // get the name of the item that should be playing
                        nowListening = this.buildListeningText(this.playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to the listening_to string built around the default
                // title for themeColor.
                if (nowListening.length() == 0) {
                    // no media information is available, create a suitable message
                    nowListening = this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // The stop intent is built from the service's own stop action and class and is
                    // sent only while a service is connected.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            // handled stays false for both shuffle choices, so the item is also passed on to
            // super.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices act only when a playlist exists; otherwise the item goes on to
            // super.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu puts the list position in the item id and the action in the
        // group id, so both come back here; an id of -1 is not one of those items.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        boolean invalidateList = false;
        Intent startIntent = null;

        switch (menuId) {
            // Groups 1 to 3 share one path: on Android M and later, changing system sounds needs
            // the write-settings grant. Without it, requestWriteSettingsPermission stores the
            // request and sends the user to settings, and onActivityResult resumes it.
            case 1: // set ringtone
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetRingtone(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2: // set notification sound
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetRingtone(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3: // set alarm sound
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetRingtone(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            // The share text for the selected row is built the same way as for the current track,
            // with the default title as the fallback.
            case 4: // share
                if (this.shareAllowed) {
                    // get the AudioItem for this position
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);

                        if (item2 != null) {
                            String nowListening = this.buildListeningText(item2);

                            // make sure something was added to the string
                            if (nowListening.length() == 0) {
                                nowListening = this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.themeColor));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                            startIntent = shareIntent;

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // The share intent exists only when an item was found; the error toasts cover
                    // the other cases.
                    if (startIntent != null) {
                        this.startActivity(startIntent);
                    }
                }

                break;

            // Only records the item and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the fetch.
            case 6: // show track info
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(position);

                    if (currentItem != null) {
                        this.pendingItem = currentItem;
                        this.showDialog(3);
                    }
                }

                break;

            // The row must be downloadable and not a live stream. The PLAY intent carries the
            // position, player type 3, playlist id, manager prefix, title and a PendingIntent that
            // loads the saved playlist file. Each PendingIntent gets its own request code from
            // RequestCodes.next, so intents differing only in extras are not merged.
            case 11: // cache and play
                if (this.playlist != null) {
                    // get the selected item
                    AudioItem item2 = this.playlist.getItem(position);

                    // the item must be cacheable and not a live stream
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int code = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = item2.title;
                        // start a download and play request
                        Intent intent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

                        if (list != null) {
                            // send just the playlist ID
                            intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", list.id);
                        }

                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100058_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }

                        // lets the service reload the saved playlist
                        Intent loadIntent = Radio100058_PlaylistManager.buildLoadIntent(this, "Radio100058_playlist.json");
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent cachePlayIntent = PendingIntent.getService(this, code, intent, 0);

                        // A bound cache service is asked directly to download and then fire the
                        // play intent; without a binding the same request goes to
                        // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                        if (cachePlayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item2.uri, false, true, cachePlayIntent);
                            } else {
                                // ask the cache service to download the file
                                startIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                                startIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", cachePlayIntent);
                                this.startService(startIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Caching without playback: the bound service's requestDownload when connected,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12: // cache
                if (this.playlist != null) {
                    // get the selected item
                    AudioItem item3 = this.playlist.getItem(position);

                    // we can't cache streaming sources
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            startIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item3.uri);
                            startIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            this.startService(startIntent);
                        } else {
                            this.cacheService.requestDownload(item3.uri);
                        }
                    }
                }

                break;

            // Cancelling needs the bound service; without it nothing happens.
            case 13: // cancel caching
                if (this.playlist != null && this.cacheService != null) {
                    // get the selected item
                    AudioItem item3 = this.playlist.getItem(position);

                    if (item3 != null) {
                        // cancel a pending download
                        this.cacheService.cancelDownload(item3.uri);
                    }
                }

                break;

            // Both entries start the selected row right away through playTrackAt.
            case 14: // play now
            case 15: // play next
                this.playTrackAt(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this same playlist and the row is its
            // current track; setAutoStart(false) is set before the intent is sent.
            case 16: // pause now
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    // tell the audio service to pause
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(startIntent);
                }

                break;

            case 17: // stop now
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    // tell the audio service to stop
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(startIntent);
                }

                break;

            // Resetting the current track stops playback and zeroes its saved progress; another
            // row only has its progress zeroed, and only when the cache service is bound. The list
            // is redrawn whenever progress was reset.
            case 18: // reset
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        // resetting the current track also stops it
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();

                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        }

                        invalidateList = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        invalidateList = true;
                    }

                    if (invalidateList) {
                        // refresh the list
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletion goes through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19: // delete cache file
                if (this.playlist != null) {
                    // get the selected item
                    AudioItem item4 = this.playlist.getItem(position);

                    if (item4 != null) {
                        if (this.cacheService == null) {
                            // start the cache service and make it delete the cached file
                            startIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item4.uri);
                            this.startService(startIntent);
                        } else {
                            this.cacheService.deleteCacheFile(item4.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group returns true, even when its feature switch left it doing nothing.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a click that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        // set current track to position
        this.playTrackAt(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. Group numbers match the cases in
        // onContextItemSelected and the item id is the row position; track info is offered only
        // when the row's item exists.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone entry also needs a phone radio, checked through hasTelephony.
                if (this.ringtoneAllowed) {
                    if (this.hasTelephony()) {
                        // set as ringtone
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationAllowed) {
                    // set as notification sound
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmAllowed) {
                    // set as alarm sound
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareAllowed) {
                    // share button in context menu
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            // Dialog 2 shows track info. The inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
            case 2:
                // this is the track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the layout for the dialog
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // close the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // close the dialog
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the info task and
            // removes the dialog so the next showDialog(3) builds a fresh one; when no task is
            // stored the cancel changes nothing.
            case 3:
                // this is the get track info progress display
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        // onPrepareDialog runs before each display of a managed dialog, so the contents are
        // refreshed and, for dialog 3, a new fetch is started every time.
        switch (id) {
            case 2: // track info dialog
                // prepare the views
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // set the title of the track
                    tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            tv.setText(this.trackInfoTitle);
                        } else {
                            tv.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // set up the info about the artist
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set up the info about the album
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set up the info about the year
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    // set up the info about shoutcast server current statistics
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set up the info about the description
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text; scrolling right away could be limited by the old
                            // content height.
                            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: // get track info progress dialog
                // start the process of getting the track information for the pending item
                final AudioItem item = this.pendingItem;

                if (item != null) {
                    // find out what type of media to get the data from
                    if (item.type.isLiveStream()) {
                        // this is a url to a stream
                        // see if the url is different from the last one that failed
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            // instantiate the task to get the track information from the stream
                            StreamInfoTask remote = new StreamInfoTask(new Radio100058StreamStatusListener(this, item));
                            // save a reference to the task and start it
                            this.pendingTask = remote;
                            remote.execute(item.uri);
                        } else {
                            // this matches the last URL that failed, there is no need to try
                            // to fetch it again, just display the information about the stream
                            this.showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        // receives the result of the track info task
                        TrackInfoCallback receiver = new Radio100058TrackInfoCallback(this, item);

                        // start the task to get the track info
                        if (item.isAsset()) {
                            AssetInfoTask local = new AssetInfoTask(receiver);
                            this.pendingTask = local;

                            try {
                                String path = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;

                                // get the location of the asset
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // open the asset
                                AssetFileDescriptor afd = this.getAssets().openFd(path);

                                // execute the asset loader, passing the AssetFileDescriptor as the
                                // parameter to the task
                                local.execute(afd);
                            } catch (IOException exc) {
                                // When the asset can't be opened, the pending state is cleared and
                                // the display is posted to the handler so it runs after this
                                // dialog preparation has finished.
                                exc.printStackTrace();
                                // close the progress dialog and show the item's own details
                                this.pendingTask = null;
                                this.pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio100058ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // this must be an http source
                            RemoteInfoTask remote = new RemoteInfoTask(receiver);
                            this.pendingTask = remote;
                            remote.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item: the error runnable is posted to run after this preparation
                    // returns.
                    if (handler != null) {
                        handler.post(new Radio100058TrackInfoErrorRunnable(this));
                    }
                }

                break;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 means the swatch gave no primary color, and the control container keeps its
        // background.
        if (primaryColor != -1) {
            // change the music controls container
            this.toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout) this.findViewById(R.id.music_controls);

            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }

        // primaryDarkColor goes straight to applyToolbarTheme: -1 falls back to the theme's text
        // color, any other value becomes the control color.
        this.applyToolbarTheme(primaryDarkColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                // Play hands this playlist to the service and resumes its current index, or index
                // 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // if there is a valid playlist and current track, resume it
                    int index = 0;

                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // pause the current track
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    // ask the service to stop playback
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the local playlist's current track moves and the list is redrawn so the
                // highlighted row follows.
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // move the current track back
                    this.playlist.previous();

                    // refresh the list
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // move the current track forward
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // refresh the list
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows the new state in a
                // toast.
                Playlist.ShuffleMode shuffle = this.getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
                // missing playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * type is 1, 2 or 3 and is also used as the permission request code, which is how
     * onRequestPermissionsResult knows which sound to set.
     */
    private void startSetRingtone(int type, int position) {
        // set the current permission request type
        this.permissionRequestCode = type;
        this.permissionTrackIndex = position;

        // if the permission to access the file is not obtained, ask for it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission
                                ActivityCompat.requestPermissions(Radio100058.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel the request
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                        this.getPermissionFailListener());
            } else {
                // No explanation needed, make the request directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission has been obtained
            switch (type) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear the state of the current permission request
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Shared by both permission dialogs: dismissing a dialog without pressing a button clears the
     * pending request.
     */
    private DialogInterface.OnCancelListener getPermissionFailListener() {
        // handles canceling of the permission dialog
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // make sure the permission request is cancelled
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
    }

    /**
     * The same listener serves both buttons, so it must switch on the button it receives; the
     * cancel listener covers a dismissal without any button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // create a dialog explaining that the permission is needed
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = dlg.create();
        alert.show();
    }

    /**
     * Reports a phone radio from TelephonyManager's phone type. When the service returns no
     * manager the method answers true, so the ringtone entry stays available.
     */
    private boolean hasTelephony() {
        /*   Returns - the device radio type.
            PHONE_TYPE_NONE no radio
            PHONE_TYPE_GSM GSM
            PHONE_TYPE_CDMA CDMA
            PHONE_TYPE_SIP SIP  */
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int type = manager.getPhoneType();

            return type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. Example: title "Song",
     * album empty, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title, the URL
     * is used instead. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String nowListening = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // get the current title of the track
                int hasAlbum;
                int hasArtist;
                int hasYear;
                nowListening = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts as present only when non-null and non-empty. Another example:
                // album "Hits" and year "1999" with no artist give "Song (Hits, 1999)"; parts are
                // joined by ", " in album, artist, year order.
                hasAlbum = (album == null || album.length() <= 0) ? 0 : 1;
                hasArtist = (artist == null || artist.length() <= 0) ? 0 : 1;
                hasYear = (year == null || year.length() <= 0) ? 0 : 1;

                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
                    nowListening += " (";

                    if (hasAlbum != 0) {
                        nowListening += album;

                        if (hasArtist != 0) {
                            nowListening += ", " + artist;
                        }

                        if (hasYear != 0) {
                            nowListening += ", " + year;
                        }
                    } else if (hasArtist != 0) {
                        nowListening += artist;

                        if (hasYear != 0) {
                            nowListening += ", " + year;
                        }
                    } else if (hasYear != 0) {
                        nowListening += year;
                    }

                    nowListening += ")";
                }

                // A remote item also gets a space and its uri appended after the title and parts.
                if (item.isRemote()) {
                    if (nowListening.length() > 0) {
                        nowListening += " ";
                    }

                    nowListening += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // no title, use the url
                nowListening = item.uri;
            }
        }

        // An item with neither title nor uri gives an empty string, which the callers replace with
        // the default title text.
        return nowListening.length() > 0 ? this.getString(R.string.listening_to, nowListening) : "";
    }

    private boolean isNewHtml(String html) {
        // A null URI counts as not new, so no fetch is tried for it.
        return (html != null && !html.equals(this.lastBadHtml));
    }

    private boolean canWriteSettings() {
        // Before Android M no separate grant is needed and this is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The pending request is stored first, because the settings screen returns through
     * onActivityResult with only request code 50 and no type or position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // set the current permission request type
        this.permissionRequestCode = type;
        this.permissionTrackIndex = position;

        // create a dialog explaining that the permission to change settings is needed
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // request permission
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package; the user's choice comes
                        // back in onActivityResult.
                        intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel the request
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        String text = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(text, listener, this.getPermissionFailListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check if the permission has been granted
            if (this.canWriteSettings()) {
                // permission has been obtained
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.startSetRingtone(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                // The permission was denied
                // clear the state of the current permission request
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, readable and writable.
     */
    private static boolean isStorageMounted() {
        // get the state of the external storage
        String state = Environment.getExternalStorageState();

        // is external storage mounted and accessible
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid position and an item that is not a
     * live stream; a plain ringtone also needs a phone radio, while notification and alarm sounds
     * do not. Each failed check shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;

            if (this.playlist != null) {
                // make sure the index is valid
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    // make sure the item is not a live stream
                    if (!item.type.isLiveStream()) {
                        // if there is no phone service, we can't set the ringtone
                        if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's asset folder and the RingtoneManager type
                            // go to SetRingtoneService, whose result broadcasts reach
                            // SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(serviceIntent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage, file is not accessible
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index changes first, even when the adapter yields no item for the
     * position and the method returns early.
     */
    private void playTrackAt(int position) {
        // set the playlist's current track
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // did we get a valid AudioItem?
        if (item == null) {
            // no, ignore the request
            return;
        }

        // Without a connected service nothing is played; only the current index has moved.
        if (this.audioService != null) {
            // send the track to the player service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // Clearing the title view makes the next updateNowPlayingUi rewrite the title for the
            // new track.
            this.trackTitleView = null;

            // if we are not bound to the service, bind to it
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. Reusing one Toast lets a new message replace the text
        // of the one already on screen.
        if (text != null && text.length() > 0) {
            // instantiate the Toast object if necessary
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view cannot be found, so onSaveInstanceState
        // still saves it.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            // show the name of the track that is playing
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the main thread
     * handler, so this can be called from whatever thread delivers the task result.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so the next track info request
                    // builds it again.
                    removeDialog(3);

                    String stats;

                    // A null result, or one identical to StreamStatus.empty(), is shown as the
                    // title and description only, with no stream statistics.
                    if (result != null && result != StreamStatus.empty()) {
                        // this is a radio stream, show the stream statistics
                        String lineSeparator = System.getProperty("line.separator");

                        // set the main title to show what is playing now
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // set up the shoutcast stream stats here
                        stats = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        stats = "";
                    }

                    trackInfoShoutcast = stats;

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // show the popup with the details of the item
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pause button shows only when show is true and the service holds this playlist; the play
     * button shows otherwise, so exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean show) {
        boolean playing = show && isPlayingThisPlaylist();

        // set whether the play button or the pause button is visible
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager receives a playlist holding only folder, modes and id, plus the four resource
     * array ids to expand from. The result is saved to the playlist file and announced by the
     * PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.ixlevan.usarock.Radio100058.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio100058_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100058/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio100058_PlaylistManager.setCurrentPlaylist(expander.build());

        // specify the IDs of the static resources that will be expanded
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100058_track_files);
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100058_track_titles);
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100058_track_descriptions);
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100058_track_types);

        // tell the Playlist Manager to save the expanded playlist
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100058_playlist.json");
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(playlistIntent);

        // start the refresh progress display
        this.startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers an expansion.
     */
    private void loadPlaylist(long age) {
        // start the service to load the existing playlist
        Intent playlistIntent = new Intent(
                "com.ixlevan.usarock.Radio100058.PlaylistManager.action.LOAD",
                null,
                this,
                Radio100058_PlaylistManager.class);
        // the name of the saved file to load is in the intent
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100058_playlist.json");
        // there is a maximum age for the saved playlist to be used
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(playlistIntent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        // start the service to save the existing playlist
        Intent playlistIntent = new Intent(
                "com.ixlevan.usarock.Radio100058.PlaylistManager.action.SAVE",
                null,
                this,
                Radio100058_PlaylistManager.class);
        // the name of the file to save the playlist to is in the intent
        playlistIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100058_playlist.json");
        // save the current playlist
        Radio100058_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll position and, if a service is connected, may start autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // is there an adapter?
        if (this.recyclerView.getAdapter() == null) {
            // no, create a new one and attach it to the RecyclerView
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio100058));
        } else {
            // yes, give it the current playlist
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // A launch-requested track wins over the plain autoplay. Playback starts when the
            // service is stopped, or paused on a different list; the && binds tighter than ||.
            // Example: paused on this same list gives false, so nothing starts.
            if (this.autoPlayTrack >= 0) {
                boolean serviceMatches = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceMatches) {
                    // service is stopped,
                    // or it is paused and it is not paused on the same list
                    // start playing the selected track
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns here and autoPlayPending stays
                // false.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean serviceMatches = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceMatches) {
                    // service is stopped,
                    // or it is paused and it is not paused on the same list
                    // start playing the first track
                    this.playTrackAt(0);
                }
            }

            // Autoplay is attempted at most once per launch.
            this.autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // restore the last position of the list
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to position 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // get the position of the first item in the list
        if (this.layoutManager != null) {
            // The first completely visible row is saved; an empty list gives NO_POSITION, stored
            // as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) { // the list is empty
                index = 0;
            }

            // save the visible position of the list
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (this.playlist != null) {
                        // save the playlist state and current track
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // is the service playing the same list
                    if (!servicePlaylist.isSameAs(newList)) {
                        // The service is playing some other playlist; it is left untouched.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // find the service's current item in the new list
                        AudioItem current = this.audioService.getCurrentItem();

                        if (current != null) {
                            index = newList.indexOf(current);

                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list also takes over the service's playback state before the service is
                // given it.
                newList.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    // this is the receiver that is used to get the broadcast state of the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts for this playlist are used; any other list the service plays is
            // ignored here.
            String action = intent.getAction();

            // if this playlist is not being played, don't use the broadcast message
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // Preparing resets the time to 0:00 and blinks it; Paused stops the blink; Stopped
                // resets the seek bar, blinks and clears the title unless it already says
                // no_track; Playing refreshes everything and shows the time steadily.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // show the progress of the current track as 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        // show that we are not counting time
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;

                    case Stopped:
                        // show the progress of the current track as 0
                        resetSeekBar();
                        updatePlayButtons(false);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // there is no track playing
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    default:
                        break;
                }

                // The row states may have changed with the playback state, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is formatted by TimeFormatter in either branch; the seek bar, when
                // present, also moves to it.
                if (seekBar != null) {
                    int position2 = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    // show the new position
                    seekBar.setProgress(position2);
                    setTimeText(TimeFormatter.format(position2));
                } else {
                    // show the text position
                    int position3 = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position3));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the text showing the current track and display it
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

                // Non-empty text is shown unless playback is stopped and the title line does not
                // read no_track, in which case an empty text is shown; empty or missing text
                // becomes the no_track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // playback is stopped, so clear the text
                        nowPlayingText = "";
                    }
                } else {
                    // there is no text, show an appropriate one
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on a track change
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // get the current error message and display it
                String message = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");

                // An error message takes the title line's place; a broadcast without one changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // this is the receiver for the broadcasts of the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    // this is the receiver that is used to get the broadcast state of the app playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceMatches;
            Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle;
            Playlist newList;

            // serviceMatches is computed before the playlist is replaced: true with no service,
            // with a service that has no list, or with a service list that isSameAs the old one.
            // The new list gets repeat OFF and the shuffle mode read from the old list.
            if ("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is the service using this activity's playlist?
                serviceMatches = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                shuffle = getShuffleMode();
                newList = Radio100058_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The loaded list is reconciled with the service, shown, saved again, and
                    // given to the service when it was playing the old list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A service already paused on this list should not leave the time display
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // is the service using this activity's playlist?
                serviceMatches = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                shuffle = getShuffleMode();
                newList = Radio100058_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // clear the refresh needed state
                stopRefreshProgress();
            } else if ("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist has been saved, no need to save it again
            } else if ("com.ixlevan.usarock.Radio100058.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure changes anything here: it ends the refresh progress
                // display.
                String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Shuffle and repeat choices are stored in this named preferences file rather than in this
        // activity's own preferences.
        return this.getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from this playlist, else from the service, else SEQUENTIAL; the saved
     * PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            // get the default mode
            if (this.playlist != null) {
                // get the current state of the playlist
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // get the current state of the audio service
                mode = this.audioService.getShuffleMode();
            } else {
                // use the default shuffle mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The mode is set on this list and on the service's list, then saved under PLAYLIST_MODE; the
     * toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // set the shuffle mode on this playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // set the shuffle mode on the playlist of the audio service
        Playlist servicePlaylist;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // save the current shuffle mode
        SharedPreferences prefs = this.getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // show a toast
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode while this list's field is set
     * directly; the choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // set the loop type
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // save the current repeat mode
        SharedPreferences prefs = this.getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // show a toast
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * True whenever the bound service holds a list that isSameAs this one, whatever its playback
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        // if the service is not running, this playlist can't be playing
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // this is where we connect to the current Music / Audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bound to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // update the current track info in case things changed
            // while the activity was not visible
            updateNowPlayingUi();

            // if the audio service is already paused, stop the blinking time display
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }

            // A service list that is the same playlist replaces this one, so both share one
            // object; an empty or missing service list is given this one instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service is playing this list, use its copy
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // update the view adapter to reflect the correct playlist
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the audio service has no playlist, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in refreshPlaylistView: start when stopped, or when paused on
                // another list. A launch-requested track takes priority and also cancels the plain
                // autoplay.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !serviceMatches;

                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // unbound from service
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bound to the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100058_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio100058.this;
            cacheTask.playlist = playlist;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // unbound from service
            cacheBound = false;
            // cacheService is kept; only onStop clears it.
            binding = null;
        }
    };

    private void updateNowPlayingUi() {
        // show the current play time of the current track
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    // show the track title
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();

                // set the current time display appropriately
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // keep updating the play time position
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                // there is no current track
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * With the menu item present the action view expands and nothing stays pending; without it
     * progressPending is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean force = true;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            force = false;
        }

        this.progressPending = force;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    private void setTimeText(String text) {
        // The time view is looked up once and then reused; without it the text is dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Each run shows the service's position on the seek bar and time text, then posts itself again
     * after 1000 ms while the service is playing; once playback stops, the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // we have a seekbar and a current time display
                    int position = audioService.getPosition();

                    // -1 shows "0:00" while the seek bar still receives -1.
                    if (position != -1) {
                        // set the current time display appropriately
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // show 0:00 for the current time
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // keep updating the time current
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                    return;
                }

                // there is no seek bar, only the current time display
                int position = audioService.getPosition();

                if (position != -1) {
                    // set the current time display appropriately
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // show 0:00 for the current time
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // keep updating the play time position
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * -1 takes the control color from the toolbar theme's text color; any other value is used as
     * the color itself. The tint is then derived from the theme and that color.
     */
    private void applyToolbarTheme(int textThemeId) {
        if (textThemeId == -1) {
            // get the control color from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.controlColor = textThemeId;
        }

        this.controlTint = this.controlColor;
        // get the color for the tint from the theme
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }

        // the play/pause button
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN paints the control color inside the icon's shape, keeping its outline and
            // transparency.
            playImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        // the station name
        TextView name = (TextView)  this.findViewById(R.id.track_title);
        if (name != null) {
            name.setTextColor(this.controlColor);
        }

        // the current time
        TextView time = (TextView)  this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.controlColor);
        }

        // the stop button
        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise checks whether
     * the service's cache path for that name exists on disk.
     */
    private boolean cacheFileExists(String path) {
        AudioCacheService service = this.cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getCachePath(path)).exists();
    }

    /**
     * Finds the seek bar lazily, puts it at 0 and shows "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * radio and playlist must be set before execute(). The task brings cache entries in line with
     * the files on disk and with what the service is playing, and returns whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100058 radio;
        Playlist playlist;

        @Override
        protected Object doInBackground(Object[] arg0) {
            String url;
            boolean updateView = false;
            AudioService audioService = this.radio.audioService;
            AudioCacheService cacheService = this.radio.cacheService;

            if (this.playlist != null && cacheService != null) {
                // autoCache tells whether storage is ready for cached files and autoDownload
                // whether the network is available; both are read once per run.
                boolean autoCache = NetworkState.isStorageReady();
                boolean autoDownload = NetworkState.isAvailable();
                AudioItem currentItem;

                if (audioService != null) {
                    // When the service plays another list the current-item checks below compare
                    // against AudioItem.empty() instead of the service's item.
                    boolean servicePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                    if (servicePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = this.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Checked on every item so onStop's cancel ends the loop early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // is there a cache entry?
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // Flags follow the file: a flagged entry whose file is gone, or
                                // storage not ready, loses its flag; a DOWNLOADED entry whose file
                                // exists gets flagged, and otherwise goes back to NONE so it can
                                // be downloaded again.
                                if (cacheItem.flagged) {
                                    // the item is flagged, remove the flag if the file is gone
                                    if (!(autoCache && this.radio.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && this.radio.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        // allow it to be downloaded again
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With a network, a queued downloadable non-stream entry is
                                // requested again. A PLAYING or STREAMING entry that is not the
                                // service's current item on this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // this might not yet have been downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylist || !isCurrentItem)) {
                                    // this is not the current item, it can't be playing
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other states leave its entry alone.
                            if (servicePlaylist && isCurrentItem) {
                                // this IS the current item in the audio service
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    updateView = true;
                                } else if (audioService.isPaused()) {
                                    // show the paused status in the cache
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // we are not playing anything now
                    int size = this.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            // is there a cache entry?
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.flagged) {
                                    // the item is flagged, remove the flag if the file is gone
                                    if (!(autoCache && this.radio.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && this.radio.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        // allow it to be downloaded again
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            }

            // true when any entry changed and the list should be redrawn.
            return updateView;
        }

        @Override
        protected void onPostExecute(Object result) {
            // refresh the list view
            boolean update = (Boolean) result;

            // The redraw runs on the main thread and is skipped after a cancel or when nothing
            // changed.
            if (!this.isCancelled() && update && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
