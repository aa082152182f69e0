/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, drives playback through
 * AudioService, tracks cached copies through AudioCacheService, and shows a track-info dialog.
 * onStart binds both services and registers local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the two must stay paired. When the audio service connects,
 * the activity either hands its playlist to the service or adopts the service's equal playlist,
 * then performs any pending auto-play. The playlist is built inline from resource arrays, or
 * loaded and expanded by Radio100048_PlaylistManager, which returns it through a static shared
 * playlist and PLAYLIST_* broadcasts. Receivers for the service's broadcasts keep the title, time
 * text, seek bar, play/pause buttons and list rows in step.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Supports a playlist from Shoutcast
 */
public class Radio100048 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id, so both switches must keep handling both values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Determines if the activity is enabled or not.
     */
    private static boolean enabled = true;
    /**
     * Helper object to determine the previous activity, used for example when the back arrow is
     * pressed on the action bar.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index used to look up the application label for the share text
     */
    int appLabelIndex = -1;
    /**
     * The current playlist
     */
    private Playlist playlist;
    /**
     * Used to indicate if a calling activity is requesting that the service start playing a
     * specific track.
     */
    private int autoPlayTrack = -1;
    /**
     * Used to indicate if when the service has been bound to this activity, it should start playing
     * the playlist it contains.
     */
    private boolean autoPlayOnStart;
    /**
     * References the Audio Service instance. This is set by the service connection object when the
     * connection to the service has been established.
     */
    private AudioService audioService;
    /**
     * References the Audio Cache Service instance. Any command sent to the service should first
     * check if the service instance has been set. If it has not, the command should be sent via an
     * intent. Either the service instance or an intent should be used, but not both.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private PlaylistLoader cacheServiceRef;
    /**
     * Indicates if the service is bound to this activity or not.
     */
    private boolean serviceBound = false;
    /**
     * Indicates if this activity has called for our services to be bound, so that any later code
     * that gets executed before the service has actually been bound doesn't make a redundant bind
     * request.
     */
    private boolean serviceBinding = false;
    /**
     * Indicates if our cache service is bound to this activity or not.
     */
    private boolean cacheBound;
    /**
     * Indicates whether we should enable ringtone actions in the UI
     */
    private boolean ringtoneEnabled = false;
    /**
     * Indicates whether we should enable notification_sound actions in the UI
     */
    private boolean notificationSoundEnabled = false;
    /**
     * Indicates whether we should enable alarm_sound actions in the UI
     */
    private boolean alarmSoundEnabled = false;
    /**
     * Indicates whether we should enable share actions in the UI
     */
    private boolean shareEnabled = true;
    /**
     * true if we want to allow a share button on the action bar
     */
    private boolean shareActionEnabled = true;
    /**
     * The player type read from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Our LocalBroadcastManager instance
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reference to a BroadcastReceiver used to listen for broadcasts from the audio service
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reference to a BroadcastReceiver used to listen for broadcasts from the SetRingtoneService
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Reference to the PlaylistManagerReceiver used to listen for broadcasts from the
     * PlaylistManager service
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Color used for the player controls and texts
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Color to use for tinting widgets
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set while the activity is being retained for a configuration change
     */
    private boolean retainingInstance;
    /**
     * The last request code passed to one of the permission request functions, or -1 if no such
     * pending request
     */
    private int permissionRequestCode = -1;
    /**
     * The list position of the item the pending permission request is for, or -1 if not set.
     */
    private int permissionRingtoneType = -1;
    /**
     * Looked up lazily by resetSeekBar and set to null in onStop; while it is null,
     * progressUpdater and the POSITION_CHANGED handler update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; progressUpdater is posted on this view, and the blinker
     * toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * Setting this to null, as playTrack and onStop do, makes setTrackTitle look the view up again
     * and makes syncPlaybackUi rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Play and pause swap visibility in updatePlayPauseButtons, so one of them is VISIBLE and the
     * other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stop button; onCreate looks it up and registers this activity as its click listener.
     */
    private ImageButton stopButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved under
     * "StatusText", and the stopped-state handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved on state save and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track-info strings that showTrackInfo writes and onCreate restores; onPrepareDialog hides
     * the heading, line and text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * track-info view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched; saved as a parcelable under "GettingTrackInfo", so a
     * recreated activity knows a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * Running info task; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it when the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI checked by isNewHtml; a live stream whose URI equals it gets an empty status at once
     * instead of a fetch. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Handler bound to the looper of the thread that constructs the activity, the main thread, so
     * the runnables posted to it may touch views whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background color of the player controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    // Restore state fields
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Displays the tracks of the playlist
     */
    protected RecyclerView recyclerView;
    /**
     * LayoutManager for recyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; it stays null until onCreateOptionsMenu finds it, and is null again when
     * the refresh action is removed.
     */
    private MenuItem refreshItem;

    /**
     * Receives the AudioService binding; it copies the service reference, syncs the UI, reconciles
     * playlists and then handles any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference comes from the binder's serviceReference and can be null, which every
            // later use in this method checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marks the binding complete; serviceBinding stays set until onStop clears both flags.
            serviceBound = true;
            // UI sync runs before the playlist work, so title, time and buttons reflect what the
            // service already holds.
            syncPlaybackUi();
            // A paused service on this playlist makes the time text blink, matching the Paused
            // broadcast handler.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation needs both sides; with either missing, any auto-play request
            // stays pending for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or has size 0 is treated as empty and replaced
                // by the activity's playlist in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play must not interrupt other playback: it is allowed when the service is
                // stopped, or paused on a different playlist. Example: paused on this playlist
                // gives false, playing anything gives false, paused on another gives true.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track requested through the launch intent takes priority over autoPlayOnStart;
                // both flags are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without a requested track, a fresh start plays from track 0, subject to the same
                // canAutoPlay rule.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding; cacheBound was already set by onStart from
     * bindService's result and is set again here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchCacheFile and mergeCacheFile are called before the sync task starts, so the
            // task works against the cache after both calls.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100048_cache.dat");
            // A new CacheSyncTask is created on every connection; onStop cancels the latest one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Each blinker tick shows the time text when textBlinkOn is true and hides it otherwise, then
     * flips the flag, so the text alternates between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time text.
     */
    private boolean textBlinkOn = false;
    /**
     * Refreshes seek bar and time text from the service position; it reposts itself every 1000 ms
     * only while the service is playing, so pausing or stopping ends the loop until syncPlaybackUi
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 means the service reports none; the time text then shows
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes on the seek bar when it exists and on the time view
                        // otherwise; onStop and syncPlaybackUi remove it only from
                        // currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses,
     * then the share URL when the item has one. For example, title "Song", artist "Band", no album
     * and year "1999" give "Song (Band, 1999)". Without a title, the URI alone is used. A
     * non-empty result goes through the listening_to string; an empty name gives "".
     */
    private String describeItem(final AudioItem item) {
        // Stays empty for a null item or an item with neither title nor URI, which makes the
        // method return "".
        String name = "";

        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                // Build the artist info string, if applicable
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty.
                boolean artist = (artistName != null && artistName.length() > 0);
                boolean album = (albumName != null && albumName.length() > 0);
                boolean yearInfo = (year != null && year.length() > 0);

                String artistInfo = songTitle;
                if (artist || album || yearInfo) {
                    artistInfo = songTitle + " (";
                    if (artist) {
                        artistInfo += artistName;
                        if (album) {
                            artistInfo += ", " + albumName;
                        }
                        if (yearInfo) {
                            artistInfo += ", " + year;
                        }
                    } else if (album) {
                        artistInfo += albumName;
                        if (yearInfo) {
                            artistInfo += ", " + year;
                        }
                    } else if (yearInfo) {
                        artistInfo += year;
                    }
                    artistInfo += ")";
                }
                name = artistInfo;

                // Now handle the stream URL part, if applicable
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        // Return the resulting name
        return (name.length() > 0 ? getString(R.string.listening_to, name) : "");
    }

    /**
     * Stores the request code and list position before anything else, because the rationale
     * dialog, onRequestPermissionsResult and onActivityResult all continue from these fields.
     * Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching the
     * context-menu groups.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {

        permissionRequestCode = requestCode;
        permissionRingtoneType = position;

        // Storage write permission is checked first; the ringtone is set straight away only when
        // it is already granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:

                                // Uses the stored permissionRequestCode, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3 and maps
                                // it to a ringtone type.
                                ActivityCompat.requestPermissions(Radio100048.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: the code maps to the RingtoneManager type; any other code does
            // nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {

        // Asks the playlist manager service to load the saved JSON playlist, accepting a saved
        // copy no older than maxAgeMillis. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100048.PlaylistManager.action.LOAD", null,
                this, Radio100048_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100048_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final StreamStatus ti) {
        // Pending state is cleared on the caller's thread before the UI work is posted, so the
        // progress dialog's cancel no longer has a task to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting through the main-thread handler lets this method be called from any thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next showDialog
                    // builds it afresh and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info, title;
                    // ti is compared by reference with StreamStatus.empty(); either case shows the
                    // item title only, with no status section.
                    if (ti == null || ti == StreamStatus.empty()) {
                        title = item.title;
                        info = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: item "Rock FM"
                        // with song "Tune" gives "Rock FM", two line separators, then "Tune".
                        title = ti.getSongTitle().length() > 0 ? item.title + nl + nl + ti.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        info = getString(ti.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, ti.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, ti.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, ti.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    // Artist, album and year are set empty so onPrepareDialog hides their sections
                    // for stream results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, because onPrepareDialog fills the view only
                    // while showingTrackInfo is set.
                    showingTrackInfo = true;

                    // Now display the track info
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart through the which argument;
        // dismissing with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean updatePlayButton) {

        // Passing false forces the play button to show; true shows pause only while the service
        // holds this playlist. Example: updatePlayPauseButtons(true) with the service on another
        // playlist still shows play.
        boolean playing = updatePlayButton && isPlayingThisPlaylist();

        // Set the state of the play button
        if (playButton == null) {
            // Views are found lazily because fields may be null before onCreate finds them.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the state of the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the cache service maps the name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewHtml(final String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        // The code and position are stored before the dialog because the system settings screen
        // returns through onActivityResult, which needs them to continue to the storage permission
        // step.
        permissionRequestCode = requestCode;
        permissionRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package with request code
                        // 50, which onActivityResult matches.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Any answer other than the positive button drops the pending request, as
                        // does cancelling below.
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where
     * both playlists hold the same tracks.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's current one, the new
                // playlist is handed over only if it isSameAs the service's; otherwise the method
                // returns and the service keeps its own. When they match, no index search is made.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Try to locate the service's current track in the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copying the service's playback state lets the list and saveListState reflect
                // what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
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
     * Change the toolbar color scheme. A new color of -1 indicates that the theme default should
     * be used.
     *
     * @param newColor the new toolbar color value
     */
    private void applyToolbarColor(final int newColor) {

        // -1 selects a theme-derived color; any other value is used as the primary color as given.
        if (newColor == -1) {

            // Provide a more appropriate default color for the active theme
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When resolveAttr returns 0, primaryColor keeps its previous value, 0xDFFFFFFF on the
            // first call.
            if (toolbarTheme != 0) {
                // Set the primary color to the default text color
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = newColor;
        }

        // The tint starts as the primary color and is refined only when the toolbar theme
        // attribute resolves.
        tintColor = primaryColor;

        // Set a more appropriate tint color for widgets for the active theme
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Set the color on the player's control buttons
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and replaces its color with primaryColor.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color appropriately
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsRingtone(final int position, final int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and the ringtone check; each failure shows a long toast naming the reason.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position yields null and the "could not get selected item"
                // toast.
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyUnavailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // Start the SetRingtoneService to handle setting the ringtone
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for types other than the three RingtoneManager constants;
            // the callers here pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String timeText) {
        // The view is found on demand so the text can be set right after onStop cleared other view
        // references.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The playlist's current index is set even when no service is bound, so the list
            // highlights the chosen row.
            playlist.setCurrentIndex(position);
        }

        // recyclerView must be set, as onCreate does; the item comes from the adapter at the same
        // position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Nothing is started unless both an item and a bound service exist.
        if (item != null && audioService != null) {
            // The service gets the activity's playlist before the play intent, and the intent
            // names the track by TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start the playback service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes syncPlaybackUi write the service's now-playing
            // text into the title.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // syncs the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(final int type) {
        // Maps a RingtoneManager type to its display name for toasts; other values throw
        // IllegalArgumentException.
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

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Starts a full rebuild of the playlist from the track resource arrays, saved to the JSON
        // file afterwards. A configured but empty playlist is published through setSharedPlaylist
        // before the service is started, carrying folder, current shuffle mode, repeat OFF and the
        // class name as id.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100048.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100048_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100048/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100048_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100048_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100048_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100048_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100048_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100048_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING status, stops it.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Called from onCreate before layout and from playlist broadcasts; does nothing without a
        // RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100048));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by saveListState is reapplied after every playlist swap.
        restoreListScroll();
        // Auto-play follows the same rules as in onServiceConnected; without a bound service the
        // flags stay set, so the connection callback can act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                final boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
            } else {
                // No need to clear autoPlayOnStart in the clause below, it's already false
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // App-wide preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE; the
        // list scroll uses getPreferences instead, which is private to this activity.
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // If we've got a playlist loaded, use its settings
        if (mode == null) {
            // The activity's playlist wins, then the service's shuffle mode, then SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                mode = playlist.shuffleMode;
                // Else if the audio service is available, use its settings
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Otherwise, use the default shuffle flag
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        // The mode is applied to both the activity's and the service's playlist objects, which can
        // be the same instance after adoption.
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
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and commit writes synchronously, before the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service is updated through its setter, while the activity's playlist field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListScroll() {
        // Restore our list position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads listIndex from this activity's private preferences, defaulting to the top row
            // 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {

            // Get the index of the first visible item in the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == ListView.INVALID_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                // Save the current playlist item position
                // And the current track, if one is selected
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index are saved only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        final int current = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", current);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The time text is made visible again because the blinker may have stopped while it was
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if the audio service is currently using this activity's playlist.
     *
     * @return true if the audio service holds the same playlist as this activity
     */
    private boolean isPlayingThisPlaylist() {
        // Equality is decided by Playlist.isSameAs, not by reference.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs a separate grant that
        // Settings.System.canWrite reports; older versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Found lazily because onStop sets seekBar to null.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isTelephonyUnavailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available or the device reports a phone type
        // other than PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        // Check if the external storage is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // Without the menu item, the request is recorded and onCreateOptionsMenu starts the
        // spinner once the menu exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Set the flag so we can handle it later in onCreateOptionsMenu
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // The flag is cleared even without a menu item, so a deferred start does not fire
            // later.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        // BlinkTimer runs the runnable given to it at construction, which toggles the time text.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void syncPlaybackUi() {

        // Does nothing unless the service holds this playlist, so another screen's playback is
        // never shown here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view reference was cleared, keeping error
                // or status text already shown.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one pending copy of the updater on the
                    // time view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The play/pause state follows the service, so a paused service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is published through the static shared slot and then saved by the manager
        // service; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100048.PlaylistManager.action.SAVE", null,
                this, Radio100048_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100048_playlist.json");
        Radio100048_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final int position) {

        // Sanity check
        if (position < 0) {
            // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {

        // Menu group ids encode the action and item ids encode the list position;
        // onContextItemSelected decodes both. Only valid positions get a menu.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, offered only when the item exists.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only when isTelephonyUnavailable returns true.
                if (isTelephonyUnavailable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, the same string used as the toolbar title.
        return getString(R.string.Radio100048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names from activity_000_classes that this activity treats as possible parents.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                // When the grant now holds and a request is pending, the flow resumes at the
                // storage permission step with the stored code and position; otherwise the pending
                // request is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
                break;
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play needs a bound service; the activity's playlist is handed over and the play
            // intent names its current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Start the playback service
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                // Analytics events
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist; otherwise
            // only the activity's playlist cursor moves and the rows redraw, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; without a playlist it counts
            // as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the list position and the group id carries the action, as added in
        // onCreateItemContextMenu; INVALID_POSITION and unknown groups fall through to the
        // superclass.
        final int position = menuItem.getItemId();
        if (position != ListView.INVALID_POSITION) {
            final int type = menuItem.getGroupId();
            switch (type) {
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 first need write-settings access, then storage permission;
                        // both steps reuse the group number as request code.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String name = describeItem(item);
                                // An empty description is replaced by the listening_to text with
                                // the app's default title.
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, DefaultTitles.getTitle(this, appLabelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose which fetch to start.
                            pendingItem = item;
                            // Display the 'Getting Track Info' dialog
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same by
                            // Android, so each gets its own request code from RequestCodes.next().
                            int requestId = RequestCodes.next();
                            Playlist trackPlaylist = playlist;
                            String trackTitle = item.title;

                            // The play intent is deferred: it is wrapped in a PendingIntent and
                            // handed to the cache service with the download, together with a
                            // PendingIntent that reloads the playlist JSON.
                            Intent trackIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                            trackIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                            trackIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                trackIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            trackIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100048_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                trackIntent.putExtra("com.ixlevan.usarock.extra.TITLE", trackTitle);
                            }
                            // Pass callback intent
                            Intent loadIntent = Radio100048_PlaylistManager.createLoadIntent(this, "Radio100048_playlist.json");
                            trackIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, trackIntent, 0);
                            if (pendingPlayIntent != null) {
                                // As the audioCacheService field requires, the bound instance is
                                // used when present and an intent only when it is not, never both.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                                // Analytics events
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download only, with AUTOPLAY false; no play intent is attached.
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(position);

                    // Analytics events
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only to the service's current track of this playlist; any
                    // other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop has the same restriction as pause.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reload = false;
                        // The current track is stopped before its cached progress is reset to 0;
                        // for other rows only the progress is reset, and that needs a bound cache
                        // service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            reload = true;
                        } else if (audioCacheService != null) {
                            // Stop the caching of the Audio Cache service
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            reload = true;
                        }
                        if (reload) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deleting a cached copy goes through a DELETE intent when the cache
                            // service is not bound.
                            if (audioCacheService == null) {
                                // Delete the item through the AudioCacheService
                                final Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return (super.onContextItemSelected(menuItem));
            }
        } else {
            return (super.onContextItemSelected(menuItem));
        }
        // Every handled group consumes the event, even when its checks led to no action.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title for this activity in the ActionBar if it's available
        setToolbarTitle(R.string.Radio100048_activity_title);

        // Inflate our music controls into the ViewStub
        final ViewStub playerControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsViewStub != null) {
            playerControlsViewStub.setLayoutResource(R.layout.radio_controls);
            playerControlsViewStub.setInflatedId(View.NO_ID);
            final View playerControlsRef = playerControlsViewStub.inflate();
            if (playerControlsRef == null) {
                // Hide the ViewStub so it doesn't take up any layout space
                playerControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Get a reference to the buttons related to playback and assign any needed listeners
        if (playButton == null) {
            // Play, pause and stop get this activity as click listener; onClick dispatches on the
            // view id.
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

        // Set RecyclerView as fixed size
        recyclerView.setHasFixedSize(true);

        // Manage items in a list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelIndex == -1) {
            // The index is looked up once and used by DefaultTitles.getTitle in share texts.
            appLabelIndex = DefaultTitles.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A track-info fetch counts as in progress when the dialog was showing or a pending
            // item was saved; gettingTrackInfo later sets the load max age to 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Track info string (if any)
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is written to the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Now see if we were called for a specific track
        final Intent intent = getIntent();
        boolean fromNotification;
        // Launch extras are read only on a fresh start; a recreated activity does not repeat its
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch without fromNotification sets autoPlayOnStart, so track 0 plays
        // once the service is connected and canAutoPlay allows it.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is loading, its broadcasts deliver the playlist; otherwise the
        // playlist is loaded from JSON when expandable, or built here from resource arrays.
        if (!Radio100048_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100048_track_types, R.array.Radio100048_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; a max age of 0 is used while track info is shown or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100048/radio_playlist_4";
                Playlist.PlaylistExpander expander2 = expander
                        .withResources(this, R.array.Radio100048_track_files, R.array.Radio100048_track_titles, R.array.Radio100048_track_descriptions, R.array.Radio100048_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                // The inline playlist uses the same folder, id and modes as expandPlaylist, and is
                // shown at once.
                playlist = expander2.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during loading, expandability is computed here because no saved
                // state supplied it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100048_track_types, R.array.Radio100048_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100048_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make the volume controls control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Perform the ad initialization
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects theme defaults until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // work on the view inside the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so a
                                // later save does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog; onPrepareDialog starts the fetch each time it is
                // shown.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Cancelling acts only when a task is pending; removeDialog
                                // discards the dialog, so the next showDialog builds a new one.
                                if (pendingTask != null) {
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
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown on the action bar with its icon; otherwise it is removed.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Set up the initial state for the playlist refresh button
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Request to start the progress spinner
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad is loaded into the same contentAdLayout as in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any fetch and drops the service reference; unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Get the selected menu resource ID
        final int id = menuItem.getItemId();

        // Now switch on the menu option's ID value
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop needs a bound service; the menu item is consumed either way.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case R.id.goto_current_track:
                // This menu entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Check for repeat mode option selection
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            // Check for shuffle mode option selection
            case R.id.shuffle_mode_off:
                // Shuffle entries break rather than return, so the superclass also sees them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Saves the scroll position before rebuilding, so refreshPlaylistView can restore
                // it.
                saveListState();
                expandPlaylist();

                // Log every time we refresh the page
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends a remote stream URI after a space. Example: "Tune" with
                // a remote item gives the listening_to text for "Tune", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the name of the current track
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, description);
                    }

                    // If the current track has a shareable URL, append it
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = describeItem(item);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, appLabelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the playlist view state if any
        saveListState();

        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs each time the dialog is shown; only filled while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text appear together only when its
                // string is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // before layout the offset would have no content to scroll.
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch: a live stream is queried with StreamInfoTask unless its URI
            // equals lastBadHtml, assets are read with AssetInfoTask, and other items use
            // RemoteInfoTask.
            final AudioItem item = pendingItem;
            if (item != null && item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    RemoteTrackInfoTask.ResultListener processor = new Radio100048StreamStatusListener(this, item);
                    final StreamInfoTask task = new StreamInfoTask(processor);
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    // A known bad stream URI gets an empty status at once, which shows only the
                    // item title.
                    showTrackInfo(item, StreamStatus.empty());
                }
            } else if (item != null) {
                pendingItem = item;
                final TrackInfoCallback infoProcessor = new Radio100048TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(infoProcessor);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder, e.g. uri "a.mp3"
                        // becomes "Radio100048/radio_playlist_4/a.mp3" without a playlist.
                        String folder = (playlist != null) ? playlist.folder : "Radio100048/radio_playlist_4";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        final AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                    } catch (final IOException ex) {
                        // On a failed open, pending state is cleared and the info is shown from
                        // the item alone.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio100048ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    final RemoteInfoTask task = new RemoteInfoTask(infoProcessor);
                    pendingTask = task;
                    task.execute(item.uri);
                }
            } else if (handler != null) {
                // Without a pending item, the error runnable runs on the main thread.
                handler.post(new Radio100048TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean modified = super.onPrepareOptionsMenu(menu);
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission; the stored position picks the row, and
        // a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, granted or not.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Reloads or expands the playlist again when the activity is restarted.
     */
    @Override
    protected void onRestart() {

        // Invoke the superclass's version of the method
        super.onRestart();
        // Only manager-handled playlists refresh here: EXPANDED rebuilds them, SAVED reloads them
        // with a 24 hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio100048_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Max age is 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the playlist and view states
     *
     * @param outState the Bundle to place the state information in
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Let the parent do its thing first, then store our own data
        super.onSaveInstanceState(outState);

        // Now store our position and other stuff
        if (pendingItem != null) {
            // The pending item is saved, so the recreated activity knows a fetch was in progress.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio playback service if we have not done so yet
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true once the request is
            // accepted, before the connection callback.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up the broadcast receivers as needed
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start and unregistered in onStop, which also
            // sets the field back to null.
            final IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Restores title, time and buttons from the service when it is already connected.
        syncPlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager handles it and is not busy.
        if (playlistExpandable && !Radio100048_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still pending, then resets both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // The progress updates and the blinker start again from onStart and the service connection.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // View references are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState constant name, the only input valueOf accepts.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing resyncs the UI, which restarts the progress updater, and ends
                        // any blinking.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int pos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track string; when stopped with other
                // status already shown, the text is blanked instead.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                    // Once stopped and we have other status or track title info, we don't want
                    // the now playing text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title.
                final String message = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist counts as playing it.
                final boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is forced OFF and shuffle is read before the swap, because
                // getPlaylistMode reads the old playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the new playlist from the playlist manager
                Playlist newPlaylist = Radio100048_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Adjust any modes back if needed
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track where the new playlist holds the same
                    // tracks.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is saved again with the modes applied here.
                    savePlaylist();

                    // If our AudioService is playing our playlist, then pass our modified one to it
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // The current track may have changed, so make sure the blinker starts up if
                    // it's supposed to
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                }
            } else if ("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is usable, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the new playlist from the playlist manager
                Playlist newPlaylist = Radio100048_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Adjust any modes back if needed
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case there is no save here, because expandPlaylist
                    // requested SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // If our AudioService is playing our playlist, then pass our modified one to it
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need for this right now
            } else if ("com.ixlevan.usarock.Radio100048.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            // Nothing to do
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the
     * audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service fields are read once into locals, so the loop works on the
            // same objects even if the fields change.
            Playlist current = playlist;
            AudioService service = audioService;
            boolean changed = false;
            if (current != null && audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (service != null) {
                    boolean isCurrentPlaylist = current.isSameAs(service.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no item here
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A flagged entry is unflagged when storage is not ready or the
                                // file is gone; an unflagged DOWNLOADED entry is flagged if its
                                // file exists, otherwise reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With the network available, a queued downloadable item that is
                                // not a live stream is requested again; a PLAYING or STREAMING
                                // entry that is not the service's current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only flags and files are reconciled; every downloaded
                    // item not skipped by continue counts as a change.
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed and comes back to onPostExecute as the result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view of this activity.
     */
    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int newValue, int primaryColor) {
        // -1 leaves the controls background as it is; any other value becomes their background
        // color.
        if (newValue != -1) {
            toolbarColor = newValue;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Colors are always reapplied; a primaryColor of -1 makes applyToolbarColor use the theme
        // default.
        applyToolbarColor(primaryColor);
    }
}
