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
 * Listens to its own play, pause, stop, previous, next, shuffle and repeat buttons, and to the
 * playlist adapter's row click and row context-menu callbacks, so all user input arrives in this
 * one class.
 */
public class Radio100064 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    /**
     * Kept as a field because saveScroll and restoreScroll read and set the first visible row
     * through it.
     */
    protected LinearLayoutManager layoutManager;

    // Shared ParentChecker.
    private static ParentChecker sharedBase = new ParentChecker();
    /**
     * Decides whether onStop asks the playlist manager to save and whether onRestart reloads or
     * re-expands; it is restored from the saved bundle so a recreated activity keeps the same
     * choice.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the notification; the first of
     * onServiceConnected or refreshAdapter that sees both a playlist and a service consumes it, so
     * autoplay happens at most once.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh is
     * false and the item is removed; showRefreshAction and hideRefreshAction check it before
     * touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved in the bundle so the request survives
     * recreation.
     */
    private boolean startProgressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it becomes true whenever
     * the playlist has tracks that need expanding.
     */
    private boolean needRefresh;
    private boolean retainingInstance;

    /**
     * With these values only the track-info and share entries appear in the row context menu, and
     * the ringtone, notification and alarm branches of onContextItemSelected do nothing.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareAction = true;
    private boolean showShareIcon = true;

    /**
     * Created on each cache service connection and cancelled in onStop, so at most the latest task
     * is referenced here.
     */
    private CacheSyncTask cacheSyncTask;

    // Ring tone and notification op state.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this carries a ringtone operation across the settings
     * screen and permission prompts; -1 in both means nothing is pending, the request code is 1, 2
     * or 3 for ringtone, notification or alarm, and this value is the playlist index of the chosen
     * track.
     */
    private int pendingRingtoneType = -1;

    /**
     * Null until built from resources in onCreate or delivered by the playlist manager; most
     * handlers check for null before use.
     */
    private Playlist playlist;

    /**
     * The item whose info dialog 3 is fetching; it is saved in the bundle under "GettingTrackInfo"
     * so a recreated progress dialog can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream URL whose info page was bad; hasChangedHtml compares against it so the same
     * URL is not fetched again. Declared volatile so a write on any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Inflated once in onCreateDialog(2) and filled in by onPrepareDialog each time the dialog is
     * shown; onSaveInstanceState reads its scroll view to save the position.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user presses OK or cancels;
     * saved in the bundle so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, reset to 0 for each newly shown item and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 displays; each is saved in and restored from
     * the bundle under its own key, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private PlayerType streamType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * -1 until onCreate picks the default index; the share actions use it to fall back to the
     * station's default title.
     */
    int stationId = -1;
    /**
     * Created lazily by showToast and reused so repeated messages replace each other.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared against the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Icon and text color for the control bar, replaced by applyThemeColor once the theme or
     * toolbar swatch provides a color.
     */
    private int statusColor = 0xDFFFFFFF;
    private int trackColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected from the binder's service reference and cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * audioBound says the connection is live, audioBindRequested that a bind call is outstanding;
     * together they stop onStart and playTrack from binding twice, and onStop unbinds if either is
     * set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Set from bindService's return value in onStart, so it is already true while the connection
     * is still pending.
     */
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistLoader fileStore;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean blinkVisible = false;
    /**
     * Runs on each BlinkTimer tick while playback is paused, flipping the time text between
     * visible and invisible; every path that stops the blinker also forces the view back to
     * visible so it never stays hidden.
     */
    private BlinkTimer trackInfoBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so a tick can arrive before it
            // exists.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; it takes priority
     * over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio service, ringtone service and playlist manager all
        // arrive through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100064_activity_title);

        // The radio control bar is inflated into the music_controls stub; setting the inflated id
        // to NO_ID lets the inflated root keep the id from its own layout.
        ViewStub media = (ViewStub)findViewById(R.id.music_controls);
        if (media != null) {
            media.setLayoutResource(R.layout.radio_controls);
            media.setInflatedId(View.NO_ID);
            View mediaRoot = media.inflate();
            if (mediaRoot == null) {
                media.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and wired to onClick; a missing
        // button is skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station index is used for share text when nothing else describes the current
        // track.
        if (stationId == -1) {
            stationId = DefaultTitles.getDefaultIndex(this);
        }

        // Restore savedInstanceState if there is one.
        boolean hadTrackInfo = false;
        // Restores dialog, status and refresh state saved by onSaveInstanceState; each key here
        // must match the one written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must stay identical to the one written in onSaveInstanceState or
            // the bad URL is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means an info fetch was under way, which affects the playlist load
            // age below.
            hadTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Re-shows the last status line right away instead of waiting for a broadcast.
            if (statusText != null) setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Get launch info.
        boolean fromNotification = false;

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity or one opened from the notification does not autoplay the first
        // track.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // See if we have a playlist saved.
        boolean playlistSaved = Radio100064_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager already holds or is producing a playlist, this activity waits for its
        // broadcast instead of starting a new load.
        if (!playlistSaved) {
            // See if we have any tracks that need to be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100064_track_types, R.array.Radio100064_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Start loading the saved playlist.
                long staleMillis = (!showingTrackInfo && !hadTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                // The maximum age passed to the load is one day (24 × 60 × 60 × 1000 = 86,400,000
                // ms) normally, and 0 when the info dialog was showing or fetching before
                // recreation.
                startPlaylistLoad(staleMillis);
            } else {
                // No expansions necessary; build a playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset paths for tracks are resolved relative to this folder, the same folder
                // expandPlaylist and the asset info lookup use.
                expander.folder = "Radio100064/radio_playlist_20";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio100064_track_files,
                        R.array.Radio100064_track_titles,
                        R.array.Radio100064_track_descriptions,
                        R.array.Radio100064_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class's full name, the same id expandPlaylist sets, so playlists
                // built by either path carry matching ids.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter now; its autoplay part does nothing yet because no service
                // is connected, so onServiceConnected performs autoplay instead.
                refreshAdapter();
            }
        } else {
            // Set the playlistExpandable field from the resources. It will be used to decide
            // whether to save the playlist in onStop().
            if (savedInstanceState == null) {
                // Only a fresh start needs this; a recreated activity already restored
                // playlistExpandable and needRefresh from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100064_track_types, R.array.Radio100064_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is mid-expansion, progress is shown now; it is deferred until the
            // menu exists through startProgressPending.
            if (Radio100064_PlaylistManager.isExpanding(this)) {
                // Show progress while the playlist expands.
                showRefreshAction();
            }
        }

        // Control output channel.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this call.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the control color from the toolbar theme rather than
        // from a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance serves every instance of this activity.
        return sharedBase.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this activity come from the shared
        // activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * First stage of setting a ringtone when the app may not write system settings: records the
     * pending operation and asks the user to open the system settings screen. Accepting launches
     * it with request code 50, which onActivityResult picks up; declining or cancelling clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog passes this one listener to both buttons, so the button id
                // decides the outcome.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // this app's write-settings toggle.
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            // Continue handling other activity results.
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a ringtone: ensures external storage write permission before calling
     * setRingtone. The operation code doubles as the permission request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart; ringtoneType
     * carries the playlist index that setRingtone takes as its position.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why it's needed.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is tapped, which still holds the value stored on entry
                                        // unless the dialog was cancelled.
                                        ActivityCompat.requestPermissions(Radio100064.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Maps the operation code to the RingtoneManager type: 1 ringtone, 2 notification,
                // 3 alarm; any other code does nothing.
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The operation is finished here, so the pending pair is cleared.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Handler which broadcasts audio transport changes.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving before the service is connected, are
            // dropped before any view is touched.
            if (!isPlayingThisPlaylist()) return;

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        // The blinker may have left the time hidden, so it is stopped and the time
                        // forced visible once playback runs.
                        if (trackInfoBlinker != null && timeCurrentView != null) {
                            trackInfoBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (trackInfoBlinker != null) {
                            // Paused playback blinks the time text until another state stops it.
                            trackInfoBlinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the service's now-playing text is shown and
                            // progress is reset to 0:00 before the new track's positions arrive.
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        if (trackInfoBlinker != null && timeCurrentView != null) {
                            trackInfoBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily here because onStop clears the cached
                        // reference.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (trackInfoBlinker != null && timeCurrentView != null) {
                            trackInfoBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status unless it shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show per-track state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service sends the position in the unit TimeFormatter formats; the seek
                    // bar takes the same number as its progress.
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String progressTime = TimeFormatter.format(position);
                    setTimeText(progressTime);
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);

                    String progressTime = TimeFormatter.format(position);
                    setTimeText(progressTime);
                }
            }
            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text while stopped
                // becomes empty unless no_track is the current status.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped: clear the status text instead.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes.
            }
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Show message.
                    setTrackTitle(message);
                }
            }
        }
    }

    // Handler which broadcasts cache transfer changes.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handler which broadcasts ringtone changes.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No feedback is shown for either result.
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles binding to the audio service: takes the service, shows its state, reconciles
     * playlists and performs any pending autoplay. Playback state lives in the service, so this is
     * where a restarted activity catches up with what is already playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, from which the service object is
            // taken; audioService is null-checked below before use.
            ServiceBinder srvcBinder = (ServiceBinder)service;
            audioService = (AudioService) srvcBinder.serviceReference.get();
            audioBound = true;

            updateNowPlaying();

            // A paused player on this playlist resumes the blinking time display that onStop had
            // stopped.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (trackInfoBlinker != null) {
                        trackInfoBlinker.start();
                    }
                }
            }

            // See if the audio service has a playlist and merge changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a matching one replaces this activity's
                // copy so the list shows the service's cursor and state; a different playlist in
                // the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist; give it this one.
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

                // Start track auto-play if requested.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // idle means stopped, or paused on a different playlist; an explicit autoPlayTrack
                // beats playing track 0, and both flags are cleared even when not idle so autoplay
                // never fires later.
                if (autoPlayTrack >= 0) {
                    // Play the track indicated.
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept after a disconnect; only the bound flag changes.
            audioBound = false;
        }
    };

    /**
     * On connection this selects the shared cache file, merges this station's cache file into it,
     * and starts a CacheSyncTask to reconcile cache states with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder srvcBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) srvcBinder.serviceReference.get();
            cacheBound = true;
            // The merge runs after the switch so this station's entries are merged into the file
            // just selected.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100064_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services from the background, so it needs
            // this reference before execute.
            cacheSyncTask.activity = Radio100064.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            fileStore = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // audioBindRequested stops a second bind while the first connection is still pending;
        // onStop resets both flags.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Start service in case it isn't already running.
            Intent audioIntent = new Intent(
                    "com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // Binding again is skipped while cacheBound is set, and onStop clears it after
            // unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register handler for audio change messages.
            IntentFilter filter;
            // Each action listed here must also be handled by AudioServiceReceiver, which compares
            // the same strings.
            filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up for ringtone operation messages.
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register handler for playlist manager messages.
        if (playlistReceiver == null) {
            // Covers every result broadcast of the playlist manager, including ERROR, which
            // carries a status extra.
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows whatever the service already has, which does nothing until the first connection
        // sets audioService.
        updateNowPlaying();
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is kept in startProgressPending and replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then restores the saved
     * scroll. If a service is connected it also performs pending autoplay with the same idle rule
     * as onServiceConnected: stopped, or paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio100064));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restoring here means each new playlist from load or expansion reopens at the row saved
        // by saveScroll.
        restoreScroll();

        // See if anything is playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback did not start, so a busy service is
                // never interrupted later.
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending autoplay there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                // Start autoplay.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            // Both autoplay paths end here, so autoPlayPending is consumed whenever a playlist and
            // service are present.
            autoPlayPending = false;
        }
    }

    /**
     * Saves through the playlist manager: the playlist goes into the manager's static slot first,
     * then the SAVE request names the JSON file. Because startService only queues the request, the
     * slot is filled before the manager handles it.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save the playlist.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100064.PlaylistManager.action.SAVE",
                null, this, Radio100064_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100064_playlist.json");
        Radio100064_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist in case there is a new version.
        if (playlistExpandable) {
            AdHelper.refresh();

            // See how the playlist manager is doing.
            PlaylistStatus status = Radio100064_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the first fully visible row here lets refreshAdapter reopen the list at the same
        // place.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio100064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service.
        if (audioBound || audioBindRequested) {
            // The connection is unbound even if it never connected, since bindService registered
            // it when called.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            // Stops the one-second progress loop posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The time view is forced visible because the blinker may have hidden it.
        if (trackInfoBlinker != null && timeCurrentView != null) {
            trackInfoBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // updateNowPlaying rewrites the title only while trackTitleView is null, so clearing it
        // forces a fresh title after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save last bad HTML page responded with so that we won't retry if the page's not there.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position in track info dialog if showing.
        if (showingTrackInfo && trackInfoView != null) {
            // The live scroll offset is read here because trackInfoScrollY is only updated when
            // saving.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK
                // and cancel clear showingTrackInfo so the dialog is not rebuilt after recreation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // Progress while the track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog so the next
                // show builds a fresh one; nothing happens if no fetch is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title placeholder instead
                        // of a blank line.
                        textView.setText(
                                (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                        getString(R.string.track_has_no_title) :
                                        trackInfoTitle
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Heading, divider line and text of each section are shown or hidden together
                    // so an empty section leaves no gap; album, year, shoutcast and description
                    // follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the view is laid out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the description text has been
                                // laid out, otherwise the scroll view would clamp the offset to
                                // its earlier, shorter content.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descText != null) descText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Each show of dialog 3 starts a fetch for pendingItem. The item is saved in the
                // bundle, so a restored dialog still has one; with none, TrackInfoErrorRunnable is
                // posted.
                AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams a URL that last returned a bad page is not fetched again;
                    // the dialog is shown at once with empty stream status.
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            // The fetch reports to TrackInfoDownloadListener, which holds the item
                            // and this activity.
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);

                        // Asset tracks are opened as file descriptors inside the playlist folder:
                        // a track "song.mp3" in the default folder becomes
                        // "Radio100064/radio_playlist_20/song.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String name = item.uri;
                                // Without a playlist the default folder is used; an empty or null
                                // folder leaves the bare track name.
                                String folder = (playlist != null) ? playlist.folder : "Radio100064/radio_playlist_20";
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                // openFd throws IOException for a missing asset or one that cannot
                                // be opened as a descriptor; the catch then drops the pending
                                // fetch and posts ShowTrackInfoRunnable for the item.
                                AssetFileDescriptor fd = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is looked up by its URI with RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Failed; pending item was lost.
                    if (mainHandler != null) {
                        // A show of dialog 3 without an item, as after a lost restore, posts
                        // TrackInfoErrorRunnable.
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Attach menu to the GUI.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu, then trims it: the share item is forced to the toolbar with its
        // icon or removed, and the refresh item is kept only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem shareIcon = menu.findItem(R.id.share);
            if (shareIcon != null) {
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIcon != null) {
                    shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIcon.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now that refreshMenuItem
            // is set.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad layout is reloaded with the same call onCreate makes.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh current playlist.
            case R.id.refresh: {
                // The scroll is saved first so the rebuilt list reopens at the same row once
                // refreshAdapter runs.
                saveScroll();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Show current track in list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // No shuffling.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                // Shuffle tracks.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
                // No repeating.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat current track.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat all tracks in the list.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop: {
                // Startup the service so it can stop the player.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Share text is picked in order: the service's now-playing text (not no_track) plus
            // the URI of a remote track; else the playlist's current item via buildNowPlayingText;
            // else the station's default title wrapped in listening_to.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // A space separates the title from the URI only when there is a title to
                        // separate.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Nothing playing; describe the playlist's current track instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Fall back to the default title if there is nothing to share.
                if (text.length() == 0) {
                    // With nothing to describe, the share still carries the station title.
                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationId));
                }

                // Now share that.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        int index = menuItem.getItemId();
        if (index == -1) return super.onContextItemSelected(menuItem);

        switch (groupId) {
            // Track info is asynchronous: the item is stored and dialog 3 is shown, whose prepare
            // step starts the fetch.
            case 6:
                // Track info.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Setting a sound needs write-settings permission first, then storage permission, and
            // only then setRingtone; each stage keeps the operation code and index in the pending
            // fields.
            case 1: {
                // Set as ringtone.
                if (showRingtoneAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        requestRingtonePermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                // Set as notification sound.
                if (showNotificationAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        requestRingtonePermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                // Set as alarm sound.
                if (showAlarmAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        requestRingtonePermission(3, index);
                    }
                }
                break;
            }

            // Shares the chosen row's description, falling back to the station title when the row
            // gives no text.
            case 4: {
                // Share
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            String title = buildNowPlayingText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download and play works only for downloadable, non-stream items: a PLAY request for
            // the audio service, plus a PendingIntent that reloads the saved playlist, is wrapped
            // into a PendingIntent that goes with the download request to the cache service.
            case 11: {
                // Download and play.
                if (this.playlist != null) {
                    AudioItem song = this.playlist.getItem(index);
                    if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next;
                        // PendingIntents with equal intents and codes would otherwise be reused
                        // with the first request's extras.
                        int startService = RequestCodes.next();
                        Intent intent = new Intent("com.ixlevan.usarock.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (this.playlist != null) {
                            intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100064_PlaylistManager.getActionPrefix());
                        if (song.title != null && !song.title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usarock.extra.TITLE", song.title);
                        }
                        Intent loadIntent = Radio100064_PlaylistManager.createLoadIntent(this,
                                "Radio100064_playlist.json");
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(
                                this, startService, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD request with autoplay extras starts the service.
                            if (cacheService != null) {
                                // Service is running; start download but don't try to bind again.
                                cacheService.download(song.uri, false, true, playIntent);
                            }
                            else {
                                // Start download service and set up delayed autoplay.
                                Intent svcIntent = new Intent(
                                        "com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                svcIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", song.uri);
                                svcIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playIntent);
                                startService(svcIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download without autoplay, either through the bound service or by starting it
            // with autoplay set to false.
            case 12: {
                // Download audio file.
                if (this.playlist != null) {
                    AudioItem song = this.playlist.getItem(index);
                    if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", song.uri);
                            cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.requestDownload(song.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the request does nothing.
            case 13: {
                // Cancel download.
                if (this.playlist != null && cacheService != null) {
                    AudioItem song = this.playlist.getItem(index);
                    if (song != null) {
                        cacheService.cancelDownload(song.uri);
                    }
                }
                break;
            }

            // Group 14 has no break, so it runs the play step of group 15.
            case 14: {
                // Play audio file.
            }

            case 15: {
                // Play
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: {
                // Pause
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Stops the row if it is the current track of the service's playlist and resets its
            // cache progress to 0; other rows only get the reset, and only when the cache service
            // is bound. The list is redrawn after either change.
            case 18: {
                // Stop and reset cache states.
                boolean refresh = false;
                if (audioService != null && this.playlist != null) {

                    // Stop play if item is active.
                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        refresh = true;

                        // Reset cache status.
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }
                    }
                    else if (cacheService != null) {
                        // Reset cache status.
                        cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the track's cached file through the bound service, or starts the cache
            // service with a DELETE request when not bound.
            case 19: {
                // Delete cached audio file.
                if (this.playlist != null) {
                    AudioItem song = this.playlist.getItem(index);
                    if (song != null) {
                        if (cacheService == null) {
                            // Inform the service and allow it to start.
                            Intent cacheIntent = new Intent(
                                    "com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", song.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCacheFile(song.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        // Start playing the item.
        playTrack(position);

        // Send custom analytics event.
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneAction && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationAction) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmAction) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareAction) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs checks in order, each ending with a toast: external storage mounted, playlist present,
     * valid index, not a live stream, and telephony for the ringtone type. It then starts
     * SetRingtoneService with the item, its folder and the RingtoneManager type; the service
     * reports through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int mediaType) {
        // Make sure it's possible to do this operation.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(mediaType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Grab the item from the playlist.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(mediaType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the phone ringtone
        // needs it.
        boolean phones = hasTelephony();
        if (!phones && mediaType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start a service to fetch the item and install it.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", mediaType);
        startService(intent);
    }

    private static String buildEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or playlist is missing, so callers need no separate null
        // checks for either.
        return  (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Runtime write-settings permission exists only from API 23 (M); older versions always
        // count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // rules it out.
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * -1 means derive the color from the toolbar theme's text color; any other value is used
     * directly. The result colors the play, pause and stop icons and the title and time text; if
     * the theme attribute resolves to 0 with -1 passed, the previous statusColor stays.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // Derive the color from the toolbar theme.
            int resID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resID != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
                statusColor = toolbarColor;
            }
        } else {
            statusColor = toolbarColor;
        }

        // Set icons and whatnot to that color.
        trackColor = statusColor;
        int resID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resID != 0) {
            // trackColor is derived from the themed tint applied over statusColor, or equals
            // statusColor when no toolbar theme is set.
            trackColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resID), statusColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(statusColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(statusColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Change playlist bar background color.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(contentColor);
    }

    /**
     * The same listener handles OK and Cancel, so callers switch on the button id; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and setRingtone only passes these three.
     */
    private String ringtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Asks the playlist manager to load the saved JSON file; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the maximum age tells it how old a saved file
     * may be.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Set up to load the playlist from a file.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100064.PlaylistManager.action.LOAD",
                null, this, Radio100064_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100064_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * playlist with the folder, modes and id goes into the manager's static slot first, and the
     * request carries the array ids and asks for a save afterwards. Progress stays visible until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Set up the playlist expansion call.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100064.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100064_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100064/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio100064_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100064_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100064_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100064_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100064_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100064_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress while the playlist expands.
        showRefreshAction();
    }

    /**
     * Moves the playlist cursor, then, if the adapter has the item and the service is connected,
     * hands the playlist to the service and sends a PLAY request for that index. Without a service
     * or item only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying write the new title.
            trackTitleView = null;

            // Set up to bind to service if it isn't bound already.
            if (!audioBound) {
                audioBindRequested = true;
                // If not bound, the bind reuses the play intent; onServiceConnected then updates
                // the display.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * saved as 0. These keys go to the activity's own preferences file, while shuffle and repeat
     * modes go to the "com.ixlevan.usarock.AudioActivity" file.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // The three keys are written together with one synchronous commit.
            int curPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curPos == -1) {
                curPos = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", curPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value the list opens at row 0.
            int curPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(curPos);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE; shuffle and repeat choices are stored under PLAYLIST_MODE and
        // REPEAT_MODE in this shared file.
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", 0);
    }

    /**
     * The shuffle mode comes from this playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null) {
            // Determine playlist or service shuffle state.
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Refreshes title, time and buttons from the service when it is playing this playlist. The
     * title is rewritten only when trackTitleView is null, that is after a start or playTrack, and
     * while playing a one-second progress loop is scheduled.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // Show or keep showing title from service.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // A position of -1 means no position is known, shown as 0:00.
            String timeText =
                    (position != -1 ?
                            TimeFormatter.format(position) :
                            "0:00");
            setTimeText(timeText);

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single pending update, so repeated calls do not
                // speed up the loop.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000l);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Null item gives an empty title. Title "Song" with artist "A", no album and year "1999" gives
     * "Song (A, 1999)". A link adds a space and the source, and an item with no title uses its
     * source alone. The result is wrapped in the listening_to string, or is empty when there is
     * nothing to describe.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Remote items add their URI after the text, so a listener can follow the link;
                // local items give the text alone.
                nowPlaying = item.isRemote() ?
                        ((nowPlaying.length() > 0) ? nowPlaying + " " : nowPlaying) + item.uri :
                        nowPlaying;
            } else {
                nowPlaying = "";
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        String text = (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
        return text;
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and later checks
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Updates seek bar and time from the service position and reposts itself every 1000 ms while
     * the service is playing; it stops rescheduling once playback stops or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            // With a seek bar the loop posts on the seek bar, otherwise on the time view; either
            // way only one view's queue holds it.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000l);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000l);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // Buttons never show the playing state for a playlist this activity is not showing.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible: play while stopped or paused, pause while
            // playing.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Shows the track info dialog for the item.
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        // Pending fields are cleared before posting, so a progress-dialog cancel in the meantime
        // finds nothing left to cancel.
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so the next show of dialog 3 is built
                    // from scratch, then the fields are filled before dialog 2 reads them in
                    // onPrepareDialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Metadata is compared with StreamStatus.empty() by reference. With real metadata the title
     * becomes the item title, two line separators, then the song title. The shoutcast text lists
     * online status, current and unique listeners, peak, max and bitrate, one per line. Artist,
     * album and year are always blanked, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamStatus metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            // A station item titled "Station" with song title "Tune" becomes "Station", a blank
            // line, then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // True unless the URL is the last one that returned a bad page.
    private boolean hasChangedHtml(String url) {
        // A null URL never counts as changed; while lastBadHtml is null every non-null URL does.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // Needs a bound cache service and a non-empty file name; the path comes from the service
        // and the file's existence is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the service's cursor and state.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Without a service or new playlist nothing happens. If the service has no playlist, the
        // new one is handed over as is. If the service's playlist differs from both the current
        // field and the new one, the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here; a matching service playlist skips the cursor repair.
                if (!existing.matches(playlist)) {
                    if (!existing.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is reused when it points at the item the service is
                    // playing; otherwise the current item is searched in the new list, first as an
                    // item and then by URI. If index 3 holds a different item and the current item
                    // sits at 5 in the new list, the cursor becomes 5.
                    int cursor = existing.getCurrentIndex();
                    if (cursor == -1 || !AudioItem.areSame(
                            existing.getItem(cursor), audioService.getCurrentItem())) {
                        // Current cursor item does not match the current item; try to find it.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            cursor = newPlaylist.indexOf(currentItem);
                            if (cursor == -1) {
                                // Try matching the source if possible.
                                cursor = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            cursor = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(cursor)) {
                        newPlaylist.setCurrentIndex(cursor);
                    }
                }
                // The playback state is copied so the new list shows the service's play, pause or
                // stop state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Handle the player control buttons.
    @Override
    public void onClick(View view) {
        // Dispatches the control bar buttons by view id; play, pause and stop need a connected
        // service and do nothing without one.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts the playlist's current track, or track 0 without a playlist.
                playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous track.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null){
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next track.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null){
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
            // OFF when there is no playlist.
            switch (mode) {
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

    /**
     * Sets the mode on this playlist and on the service's playlist, stores it under PLAYLIST_MODE
     * in the shared file, and toasts only for a non-empty message; the options menu passes null,
     * so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to this playlist directly, then is
     * stored under REPEAT_MODE in the shared file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queueing behind it.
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
     * Reconciles each track's cache record with the files on disk and the player's state, off the
     * main thread, and reports whether any record changed so onPostExecute can redraw. The
     * activity field must be set before execute, and the loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100064 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // The playlist and service are read once at the start, so the whole pass works on the
            // same objects even if the fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean needsUpdate = false;
            if (playlist != null && activity.cacheService != null) {
                // Refresh status;
                boolean allowSaving = NetworkState.isStorageReady();
                boolean allowDownloads = NetworkState.isAvailable();

                if (audioService != null) {
                    // Show playing status for current track.
                    boolean playing = playlist.isSameAs(
                            audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item stands in for the
                    // current one, and the playing flag already excludes every row from the mirror
                    // step below.
                    AudioItem current = (playing ? audioService.getCurrentItem()
                            : AudioItem.empty());

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean same = item.isSameAs(current);

                            // Update item status.
                            if (activity.cacheService.isDownloaded(source)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(source);
                                // A flagged record loses its flag when its file cannot be found,
                                // and a DOWNLOADED one is flagged when the file exists or reset to
                                // NONE when it does not.
                                if (cacheItem.flagged) {
                                    // Unflag the item if its cache file is gone.
                                    if (!(allowSaving && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(source, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowSaving && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued items are requested again once the network is up, but
                                // only when downloadable and not a live stream; a row still marked
                                // PLAYING or STREAMING that is not the current track becomes
                                // STOPPED.
                                if (allowDownloads && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!playing || !same)) {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (playing && same) {
                                // Mirror the player state onto the current item.
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(source, playState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; play states are not
                    // touched.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (activity.cacheService.isDownloaded(source)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(source);
                                if (cacheItem.flagged) {
                                    if (allowSaving && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowSaving && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed into a Boolean, which onPostExecute unboxes.
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object flag) {
            // Issue refresh if anything changed.
            Boolean needsRedraw = (Boolean)flag;
            if (!isCancelled() && needsRedraw && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Handler which broadcasts messages from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist is loaded.
                boolean preserveState = false;
                if (audioService != null) {
                    // preserveState is worked out against the old playlist, before the field is
                    // replaced: true when the service has no playlist or plays the one being
                    // replaced.
                    preserveState = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode existingRepeat = Playlist.RepeatMode.OFF;
                // getShuffleMode runs while the field still holds the old playlist, so the old
                // playlist's shuffle mode carries over.
                Playlist.ShuffleMode existingShuffle = getShuffleMode();

                Playlist newPlaylist = Radio100064_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Apply the current repeat and shuffle modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();

                    // Only true with a connected service, so audioService is not null here; the
                    // service then switches to the new playlist object.
                    if (preserveState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service paused on this playlist starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (trackInfoBlinker != null) {
                                trackInfoBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not loaded. Expand the default playlist.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded, reload it.
                boolean preserveState = false;
                // Unlike the loaded case this does not call savePlaylist; the expand request
                // already carries SAVE_AFTER_EXPANDING.
                if (audioService != null) {
                    preserveState = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode existingRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode existingShuffle = getShuffleMode();

                Playlist newPlaylist = Radio100064_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Apply the current repeat and shuffle modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    if (preserveState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden whether or not a playlist was delivered.
                hideRefreshAction();
            } else if ("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved.
            } else if ("com.ixlevan.usarock.Radio100064.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that names no PlaylistStatus constant;
                    // only ERROR_EXPANDING hides the progress, other errors leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}
