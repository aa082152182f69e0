/*
 * Runs a radio playlist screen. A RecyclerView lists the playlist, AudioService (bound in onStart,
 * unbound in onStop) plays it, and AudioCacheService tracks downloads, with CacheSyncTask
 * reconciling cache entries against the playlist. The playlist is built straight from resource
 * arrays, or, when expandable, comes from the Radio100057_PlaylistManager service, whose
 * broadcasts hand over its last loaded playlist. Player state reaches the controls through local
 * broadcasts and a once-a-second progress runnable. Track info starts from the context menu:
 * pendingTrack is set, dialog 3 is shown, its onPrepareDialog starts a lookup, and the result
 * fills the fields that dialog 2 displays.
 */
package com.ixlevan.usarock;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the control buttons, and its own row-click and
 * row-context-menu listener; setupTrackList passes it to the PlaylistAdapter it creates.
 */
public class Radio100057 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ringtone type codes 1, 2 and 4 travel in the RINGTONE_TYPE extra to SetRingtoneService.
     * ringtoneTypeName accepts only these three and throws for any other value.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;

    private final static int RINGTONE_TYPE_NOTIFICATION = 2;

    private final static int RINGTONE_TYPE_ALARM = 4;

    /**
     * Dialog ids for showDialog/removeDialog. Dialog 2 shows the gathered track details. Dialog 3
     * is the indeterminate progress dialog, and preparing it starts the lookup.
     */
    private final static int TRACK_INFO_DIALOG = 2;

    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups; the ringtone groups double as the permission request codes.
    private final static int CONTEXT_MENU_RINGTONE = 1;

    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;

    private final static int CONTEXT_MENU_ALARM_SOUND = 3;

    private final static int CONTEXT_MENU_SHARE = 4;

    /**
     * Groups 11 to 19, handled in onContextItemSelected, have no constants and are matched by
     * their literal values.
     */
    private final static int CONTEXT_MENU_TRACK_INFO = 6;

    // Constants for android.provider.Settings.System in SDK 23 and above.
    private final static String CAN_WRITE_SETTINGS_ACTION = "android.settings.action.MANAGE_WRITE_SETTINGS";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the ringtone request codes 1 to 3, which onRequestPermissionsResult receives.
     */
    private final static int CAN_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet chosen. onCreate replaces it with DefaultTitles.getDefaultIndex, and the
     * share actions use it for their fallback title.
     */
    int themeIndex = -1;

    private int toolbarColor;

    /**
     * Together with permissionItemIndex, this remembers which ringtone action and which row wait
     * for a permission. They are set before a permission dialog or the settings screen opens and
     * are reset to -1 once the flow ends, whether it is granted, denied or cancelled.
     */
    private int permissionRequestCode = -1;

    private int permissionItemIndex = -1;

    /**
     * Last text given to setTitleText. It is saved in instance state, and the Stopped and
     * text-changed broadcasts compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    // Play options
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor. It tints the play, pause and stop icons and colors the title
     * and elapsed-time text.
     */
    private int themeColor = -536870913;

    private int accentColor = -536870913;

    /**
     * bindRequested is true from the moment bindService is called until onStop. onStart binds only
     * when both flags are false, and onStop unbinds when either is set, so a bind still in
     * progress is also undone.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Fixed menu switches: ringtone, notification and alarm entries are off and share is on.
     * onCreateItemContextMenu checks them when it builds the menu, and onContextItemSelected
     * checks them again before it acts.
     */
    private boolean showRingtoneMenu = false;

    private boolean showNotificationMenu = false;

    private boolean showAlarmMenu = false;

    private boolean showShareMenu = true;

    private boolean showShareAction = true;

    // Service binding
    private AudioService audioService;

    /**
     * A receiver field that is non-null is registered with broadcastManager. The receivers are
     * registered in onStart and unregistered and set to null in onStop, so a second onStart never
     * registers one twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Null until the cache service connects. The download (case 11 and 12) and delete actions send
     * intents to AudioCacheService instead while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Holds the result of bindService in onStart and becomes true again on connection. onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created afresh on every cache-service connection and cancelled in onStop.
     */
    private Radio100057.CacheSyncTask cacheTask;

    // Dialogs
    private View trackInfoView;

    int trackInfoScrollY; // used to restore scroll position on orientation change.

    /**
     * Text shown by dialog 2. The lookup callbacks fill these fields, onPrepareDialog(2) copies
     * them into the views, and onSaveInstanceState/onCreate carry them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    // Remember which track is being examined.
    AudioItem pendingTrack;

    // Asynchronous task.
    TrackInfoTask pendingTask;

    /**
     * A live-stream URL equal to this value skips the network lookup (see isNewUrl). It is saved
     * under "LastBad7Html", and the key must match in onCreate and onSaveInstanceState. volatile
     * makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Phase of the elapsed-time blink. Each titleBlinker tick applies the current phase and then
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted here run on the thread that created it.
     * showTrackInfo and the lookup error paths use it to update dialogs from callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager. It selects the load path in onCreate, and it gates the save in onStop and the
     * reload in onRestart. It is kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected and setupTrackList first has both a playlist and a bound
     * service.
     */
    private boolean autoPlayOnStart;

    private boolean retainingConfig;

    // Views
    private int rotation = -1;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action-view item. It is null when the refresh entry was removed or the menu does
     * not exist yet, in which case startRefreshAnimation only records the wish in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Set when the refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation then, and the flag is kept across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh entry. It becomes true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 should be visible. Its OK button and cancel clear it.
     * onSaveInstanceState reads it to capture the scroll offset, and onCreate loads the playlist
     * with max age 0 when it was restored as true.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once acted upon.
     */
    private int autoPlayTrack = -1;

    // References
    private PlaylistLoader serviceLoader;

    // Music controls
    private SeekBar seekBar;

    /**
     * Found lazily by setTimeText. The blinker and stopBlinking do nothing until it is set.
     */
    private TextView currentTimeView;

    /**
     * Set by setTitleText. playTrack and onStop set it to null, which makes the next
     * refreshPlayerState write the service's now-playing text again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Connection to AudioService. On connect it reconciles the playlists, refreshes the controls
     * and performs any pending auto-play. On disconnect it only clears serviceBound and keeps the
     * audioService reference, which onDestroy drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The service is obtained through binder.serviceReference.get() and may be null. Every use
            // below checks audioService first.
            audioService = (AudioService) binder.serviceReference.get();
            // Remember that we have bound the service.
            serviceBound = true;
            // Update the UI.
            refreshPlayerState();
            // A service already paused on this playlist resumes the blinking elapsed time the user
            // saw before.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service doesn't have the current playlist, send it.
            if (playlist != null && audioService != null) {
                // A non-empty service playlist equal to ours replaces our instance, so activity
                // and service share one Playlist object and its current index. An empty or missing
                // service playlist is given ours instead. A service playing a different playlist
                // is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // && binds tighter than ||. Auto-play is allowed when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this playlist
                // keeps its paused track.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A specific track from the launch intent wins over auto-starting at track 0. Both
                // requests are cleared either way, so setupTrackList cannot replay them later.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // With no specific track, a fresh launch starts the first entry, but only under
                // the same stopped-or-paused-elsewhere rule.
                if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept here; only the flag tells onStart/onStop that no binding is
            // live.
            serviceBound = false;
        }
    };

    /**
     * The service connection for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect it points the cache at the shared "audio_cache.dat" file, merges this
        // activity's own cache file into it, and then starts a CacheSyncTask against the playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to this service, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100057_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field in doInBackground,
            // so it must be set before execute.
            cacheTask.radio = Radio100057.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only flags are cleared; cacheService keeps its last reference.
            cacheBound = false;
            serviceLoader = null;
        }
    };

    // Toggles the elapsed time view to make it blink.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Example: with blinkVisible false, a tick hides the time and sets the flag to true, and
        // the next tick shows it again. Ticks while currentTimeView is null change nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms only while the service reports playing, so pausing or
        // stopping ends the loop by itself. Position -1 is shown as "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop is posted on the seek bar when one is known, otherwise on the time
                    // view. refreshPlayerState and onStop remove callbacks from the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year) uri" from only the parts that are present, wrapped in
     * the listening_to string. Example: title "Song", no album, artist "Band", year "1999", with a
     * link gives "Song (Band, 1999) " followed by the uri. An item without a title falls back to
     * its uri alone. A null item, or one with neither, gives an empty string.
     */
    private String buildShareText(AudioItem info) {
        String shareMessage = "";
        if (info != null) {
            String text = info.title;
            if (text != null && text.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only for remote items, so a local asset shares its title and
                // details alone.
                if (info.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += info.uri;
                }
                shareMessage = text;
            } else {
                String url = info.uri;
                if (url != null && url.length() > 0) {
                    text = info.uri;
                    shareMessage = text;
                }
            }
        }
        return shareMessage.length() > 0 ? getString(R.string.listening_to, shareMessage) : "";
    }

    /**
     * Stores the action and row so that a permission answer arriving later knows what to apply.
     * With WRITE_EXTERNAL_STORAGE already granted the sound is set at once. Otherwise either a
     * rationale dialog or a direct request follows, and its result comes back to
     * onRequestPermissionsResult under this same request code.
     */
    private void applyRingtoneWithPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = index;
        int permission = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (permission != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons. OK starts the system request
                                // with the stored code; cancel or any other button drops the
                                // pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100057.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // The menu group doubles as the action code. Example: the alarm entry (code 3) calls
            // setRingtone(index, 4).
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Asks the Radio100057_PlaylistManager service to load "Radio100057_playlist.json", passing
     * maxAgeMilliseconds as MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 0 or 86400000 (24
     * hours).
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.ixlevan.usarock.Radio100057.PlaylistManager.action.LOAD", null, this,
                Radio100057_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100057_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Completes a live-stream lookup. The pending task and track are cleared at once on the
     * calling thread, and the dialog work is posted to the handler so it runs on the activity's
     * thread whatever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        clearLoadingState();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String data = "";
                    // StreamStatus.empty() is compared by identity. onPrepareDialog passes exactly
                    // that object for a URL equal to lastBadUrl, which yields a dialog with title
                    // and description only.
                    if (info != null && info != StreamStatus.empty()) {
                        final String nl = System.getProperty("line.separator");
                        // Example: station "Rock FM" with song "Tune" gives "Rock FM", a blank
                        // line, then "Tune"; with no song title the station name stands alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        String status = getString((info.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Five lines separated by the platform line separator: online status,
                        // current/unique listeners, peak, maximum and bitrate. They go into the
                        // shoutcast section of dialog 2.
                        data = status + nl + currentListeners + nl +
                                peakListeners + nl + maxListeners + nl + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoShoutcast = data;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    refreshTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects. It persists the mode as "PLAYLIST_MODE" and toasts only a non-empty
     * message, so the menu items, which pass null, change the mode silently.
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
        // commit writes synchronously, so the stored mode is on disk before the toast appears.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets setRepeatMode, the playlist its field, and
     * the mode is stored under "REPEAT_MODE". Loaded or expanded playlists are reset to OFF by
     * PlaylistManagerReceiver whatever is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is playing this very playlist; any other case shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound, or for a null or empty name; otherwise it checks
     * that the cache path exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new, so a live stream without a uri goes straight to the
     * empty-status dialog instead of a network lookup.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Ends the pending track-info lookup: the task is finished or given up and no track waits
     * for it any more (used by Radio100057TrackInfoCallback/Radio100057ShowTrackInfoRunnable and showTrackInfo).
     */
    void clearLoadingState() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * Called once the track-info fields are set: dialog 2 opens them scrolled to the top;
     * onPrepareDialog(2) puts the fields into its views.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Prepares dialog 2 for showing. Nothing is needed beyond what onPrepareDialog(2) does, which
     * sets every text and hides the empty ones.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Records the pending action, then explains why the app needs to write system settings. OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues the flow when the screen closes.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(CAN_WRITE_SETTINGS_ACTION);
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    // Brings a freshly loaded playlist in line with the one the service is playing.
    private void syncWithServicePlaylist(Playlist target) {
        // In both callers the field playlist already refers to target. The service's list is
        // replaced by target only when it is missing, matches target, or isSameAs target. A
        // service playing some other playlist returns early and keeps its own.
        if (audioService != null && target != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(target)) {
                        return;
                    }
                    // The service's index is reused as is when its item there is the service's
                    // current item. Otherwise the current item is searched in target, first as an
                    // item and then by uri. Example: the service holds "b.mp3" at index 2, but
                    // target lists it at 1, so 1 is used; a track absent from target gives -1 and
                    // leaves target's index unchanged.
                    int targetIndex = serviceList.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.areSame(serviceList.getItem(targetIndex),
                            audioService.getCurrentItem())) {
                        AudioItem focusedItem = audioService.getCurrentItem();
                        if (focusedItem != null) {
                            targetIndex = target.indexOf(focusedItem);
                            if (targetIndex == -1) {
                                targetIndex = target.indexOfUri(focusedItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (target.isValidIndex(targetIndex)) {
                        target.setCurrentIndex(targetIndex);
                    }
                }
                // target then reports the service's playback state, which saveListPosition stores.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's text color; if the theme attribute is
     * missing, the previous themeColor stays. accentColor starts as themeColor and is tinted
     * through the same theme. onCreate passes -1, and onToolbarSwatchReady passes the swatch text
     * color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.themeColor = themeColor;
        }
        accentColor = this.themeColor;
        int themeRes = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null){
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the selected track as the ringtone, notification sound or alarm sound.
     *
     * @param index the track to set as the ringtone
     * @param type  the ringtone type to set (call, notification or alarm)
     */
    private void setRingtone(int index, int type) {
        // Checks run in this order: storage mounted, playlist present, valid row, not a live
        // stream, and a phone radio for call ringtones. Each failure shows a long toast and stops
        // before the service is started.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist plist = playlist;
        if (plist != null) {
            AudioItem selectedItem = null;
            if (plist.isValidIndex(index)) {
                selectedItem = plist.getItem(index);
            }
            if (selectedItem == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Only the call ringtone needs telephony; notification and alarm sounds go ahead on
            // devices without it.
            boolean hasCellService = hasCellularService();
            if (!hasCellService && type == RINGTONE_TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // SetRingtoneService gets the item, the playlist folder and the type; it reports back
            // through the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", plist.folder);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the elapsed time text view to the specified string.
     *
     * @param text the new value for the time text
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist cursor moves even when the service is not bound, but playback starts only with
     * a bound service and an adapter item at that index. The index travels as TRACK_INDEX in a
     * play intent to the service class.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        // The adapter, not the playlist, supplies the item, so the row must exist in the list the
        // user sees.
        PlaylistAdapter plAdapter = (PlaylistAdapter) trackList.getAdapter();
        if (plAdapter != null) {
            track = (AudioItem) plAdapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                startService(intent);

                // Forgetting the title view makes the next refreshPlayerState fetch it again and
                // write the new now-playing text.
                trackTitleView = null;

                // If the service has not yet been bound, bind it now.
                if (!serviceBound) {
                    // Binding with the play intent covers the case where the service was never
                    // connected, and onServiceConnected then refreshes the controls.
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Sets the title of the current track or station to the specified string.
     *
     * @param caption the text for the track title or live stream description
     */
    private void setTitleText(String caption) {
        // statusText is stored even when the view is missing, so the text survives into instance
        // state.
        statusText = caption;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(caption);
        }
    }

    /**
     * Maps the three ringtone codes to their display names for toasts; any other code throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Stores a playlist built with only folder, source, modes and id (the class name) as the
        // manager's last loaded playlist, then asks the manager service to expand the four
        // resource arrays and save the result to the JSON file. The PLAYLIST_EXPANDED broadcast
        // brings it back and stops the refresh animation started here.
        final Intent intent = new Intent("com.ixlevan.usarock.Radio100057.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100057_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100057/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100057_PlaylistManager.setLastLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100057_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100057_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100057_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100057_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100057_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only handed the new playlist. The saved scroll
     * position is then restored, and a pending auto-play is performed when the service is already
     * bound; otherwise onServiceConnected handles it.
     */
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100057));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A specific track is played under the stopped-or-paused-elsewhere rule and then
            // forgotten.
            if (autoPlayTrack >= 0) {
                boolean sameAsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch request nothing more happens, including the clearing of
                // autoPlayOnStart below.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameAsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsActive) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Private preferences file that holds the shuffle and repeat modes written by setShuffleMode
     * and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: the activity's playlist, then the bound service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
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

    private void restoreListPosition() {
        // Per-activity preferences; "listIndex" defaults to 0, the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0. Example: scrolled so that row 7 is the
            // first whole row, 7 is saved and later scrolled back to.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Skipped until the time view is known. Stopping also forces the time visible, whichever
        // phase the blink was in.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, we have a playlist, and the service's playlist is
        // the same as ours. Most controls and every AudioServiceReceiver update depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no special permission is needed, so this is true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasCellularService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE disables the
        // call ringtone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item the request is remembered, and onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred start, so a later menu creation will not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void refreshPlayerState() {
        // Does nothing until the service is bound and playing this playlist, which covers the call
        // from onStart before the connection completes.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the title view has been forgotten (first run,
                // after playTrack or after onStop); otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps at most one progress loop pending on the time view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The manager saves the playlist handed over through setLastLoadedPlaylist to the JSON
        // file.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100057.PlaylistManager.action.SAVE", null, this,
                Radio100057_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100057_playlist.json");
        Radio100057_PlaylistManager.setLastLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100057_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back. Track info is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs telephony, matching the check in setRingtone.
            if (showRingtoneMenu && hasCellularService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; the write-settings permission is checked again directly, and a
        // granted one continues with the storage-permission step.
        if (requestCode == CAN_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    applyRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands our playlist to the service and starts at the playlist's current index, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackId = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackId);
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track. Otherwise only the local
            // cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycle through the repeat modes.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that
        // did not come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selectedItem = null;
        int group = item.getGroupId();
        switch (group) {
            case CONTEXT_MENU_SHARE:
                if (showShareMenu) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String builtMessage = buildShareText(selectedItem);
                            // Example: an item with neither title nor uri builds an empty text, so
                            // the default title from DefaultTitles is shared instead.
                            if (builtMessage.length() == 0) {
                                builtMessage = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, themeIndex));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, builtMessage);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    // Each sound action first needs permission to write system settings (via the
                    // settings screen), then storage permission (via applyRingtoneWithPermission),
                    // and only then reaches setRingtone.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(
                                CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(
                                CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(
                                CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(
                                CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(
                                CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(
                                CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog(3)
                        // reads it to choose and start the lookup.
                        pendingTrack = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes keep the play PendingIntent and the nested load
                        // PendingIntent distinct. PendingIntents with equal intents and equal
                        // codes would otherwise be treated as one, since extras do not count
                        // toward equality.
                        final int playCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        String prefix = Radio100057_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }
                        // The play request carries a PendingIntent that reloads this activity's
                        // saved playlist from the JSON file.
                        Intent loadIntent =
                                Radio100057_PlaylistManager.createLoadIntent(this, "Radio100057_playlist.json");
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this,
                                playCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service gets the play PendingIntent directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
                                        track.uri);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    Intent intent = null;
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams are downloaded, without
                    // auto-play.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only on the row that is the service's current track of
                    // this same playlist.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop the track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset the playing progress of the track.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the playing row, playback stops before the saved progress is set to 0.
                    // Other rows only reset progress, which needs the cache service. The list is
                    // redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    Intent intent = null;
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Without a bound cache service, deletion goes out as a DELETE intent to
                        // AudioCacheService.
                        if (cacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognized group reports the selection as handled, even when one of its checks
        // stopped the action.
        return true;
    }

    /**
     * The music-control stub is inflated and the buttons are wired first. Then the list is set up,
     * saved state restored, launch extras read, the playlist built or requested, and finally the
     * volume stream, ad, rotation and colors are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100057_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = DefaultTitles.getDefaultIndex(this);
        }
        // A track saved as pending means a lookup was under way before recreation.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean isFromNotification = false;
        // Launch extras are read only on a fresh start, so recreation never replays an auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !isFromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist.
        if (!Radio100057_PlaylistManager.isLoadingOrExpanding(this)) {
            int fileArrayId = R.array.Radio100057_track_files;
            int typeArrayId = R.array.Radio100057_track_types;
            playlistExpandable =
                    Playlist.isExpandable(this, typeArrayId, fileArrayId);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: recreated while dialog 2 or a lookup was active, maxAge is 0; otherwise
                // 86400000 ms, one day.
                long maxAge = showingTrackInfo || restoredTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                int titleArrayId = R.array.Radio100057_track_titles;
                int descriptionsArrayId = R.array.Radio100057_track_descriptions;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100057/radio_playlist_13";
                expander = expander.withResources(this, fileArrayId, titleArrayId,
                        descriptionsArrayId, typeArrayId);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once.
                playlist = expander.build();
                setupTrackList();
            }
        } else {
            // On recreation playlistExpandable and needRefresh come from saved state; only a fresh
            // start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100057_track_types,
                        R.array.Radio100057_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion is shown with the refresh animation.
            if (Radio100057_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColor(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the framework calls this once per id until removeDialog discards the
        // dialog, and calls onPrepareDialog on each showDialog.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets the
                        // track. Without a task nothing is removed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // The inflated layout is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach the text and scroll views.
                trackInfoView = (View) LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // capturing a scroll offset for a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced onto the toolbar with its own icon when enabled; otherwise it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh entry. A start requested before the menu
        // existed is carried out now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, so its callback does not touch a destroyed activity's
        // dialogs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = "";
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder; the uri is appended for remote tracks. Without a service track, the
                // playlist's current item is described by buildShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    message = buildShareText(track);
                }
                // An empty message falls back to "listening to" plus the default title.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so setupTrackList restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The visible row is saved on every pause, so restoreListPosition can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs on each showDialog(2). Every section is shown with its text, or hidden
                // along with its heading and line when that text is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String trackName = null;
                        // A missing title falls back to the track_has_no_title string instead of
                        // hiding the section.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackName = getString(R.string.track_has_no_title);
                        } else {
                            trackName = trackInfoTitle;
                        }
                        text.setText(trackName);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Keep the scroll position of the dialog.
                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posting runs the scroll after layout. trackInfoScrollY is 0
                                // after a fresh lookup, or the saved offset after recreation.
                                // Without a description no scroll is restored.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Chooses the lookup for the pending track. A live stream uses the stream-status
                // path, an asset is read through a file descriptor, and any other item is fetched
                // remotely; each task keeps its reference in pendingTask for cancellation.
                AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Get Internet radio info.
                        if (isNewUrl(item.uri)) {
                            // The listener receives this activity and the item, so the result can
                            // be shown for the right track.
                            pendingTrack = item;
                            Radio100057StreamStatusListener listener = new Radio100057StreamStatusListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // A URL equal to lastBadUrl is not fetched again; the empty status
                            // shows only title and description.
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        // Asset and remote lookups share one TrackInfoCallback, so both end the
                        // same way.
                        pendingTrack = item;
                        TrackInfoCallback callback = new Radio100057TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                // Get asset metadata.
                                String fileName = item.uri;
                                // Example: folder "Radio100057/radio_playlist_13" and uri "a.mp3"
                                // open "Radio100057/radio_playlist_13/a.mp3". A null or empty
                                // folder opens the uri as given.
                                String folderName = playlist != null ? playlist.folder : "Radio100057/radio_playlist_13";
                                String path = folderName != null && !"".equals(folderName)
                                        ? folderName + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, pending state is cleared and
                                // Radio100057ShowTrackInfoRunnable is posted instead of a task result.
                                e.printStackTrace();
                                clearLoadingState();
                                if (handler != null) {
                                    handler.post(new Radio100057ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Get remote metadata.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            // The task reads metadata from the item's uri.
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Showing dialog 3 with no pending track posts the error runnable, which
                    // closes the dialog after this preparation returns.
                    if (handler != null) {
                        handler.post(new Radio100057TrackInfoErrorRunnable(this));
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. Grant result 0 is
        // PERMISSION_GRANTED, and a denied or empty result sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.permissionItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.permissionItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.permissionItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, including ones passed on to the
        // superclass.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on return: an EXPANDED status triggers a new expansion,
        // SAVED a load of at most one day's age, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100057_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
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
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending track is saved so the lookup can be restarted after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is open; otherwise the last stored
        // value is kept and saved only if previously set.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Bind to the audio service.
            bindRequested = true;
            // Binds with the START action and player type 3; playTrack and the buttons reuse the
            // same type.
            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // bindService returns false if the service cannot be bound, and the flag then stays
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent within this app's
            // process arrive.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usarock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date when the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        final boolean saving = Radio100057_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !saving) {
            savePlaylist();
        }
        // Stop the cache synchronizer.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but never connected.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            // The cache binding ends with the screen, and the next onStart binds it again.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister the receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blinking start again when the service reconnects.
        if (currentTimeView != null) {
            // The progress loop and blinking stop while the screen is hidden; refreshPlayerState
            // and the next broadcasts restart them.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // Remove references, so we can be GC'd.
        trackTitleView = null;
        seekBar = null;
        // Also clears a deferred animation start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        // -1 for the background keeps the current control-bar color; the text color always goes
        // through applyThemeColor, where -1 means derive from the theme.
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout music = (LinearLayout) findViewById(R.id.music_controls);
            if (music != null) {
                music.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    // Receives intents from the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives player intents from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be an exact PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Update position and duration.
                        refreshPlayerState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused shows play and blinks the elapsed time until playback resumes or
                        // stops.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 and is passed to TimeFormatter.format, the same
                    // conversion progressUpdater uses.
                    int seekPos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormatter.format(seekPos);
                    setTimeText(timeText);
                } else {
                    int seekPos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPos);
                    setTimeText(timeText);
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a stopped service blanks the title
                // instead, unless it already shows that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text when the player has stopped.
                    if (audioService != null) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                // The view is updated automatically using the playlist.
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    // Synchronizes the playlist with the entries of the audio cache on a background thread.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reaches the playlist, both
         * services and hasCachedFile through it.
         */
        Radio100057 radio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and returns whether any cache entry changed. A
            // downloaded entry counts as present only when isWiFiOnly
            // (NetworkState.isStorageReady()) is true and its file exists. Flags and states are
            // corrected to match, and when the player is known, the playing track's state is
            // refreshed as well.
            boolean updated = false;
            Playlist pl = radio.playlist;
            AudioService playerService = radio.audioService;
            if (pl != null && radio.cacheService != null) {
                final boolean isWiFiOnly = NetworkState.isStorageReady();
                final boolean isAutomaticMode = NetworkState.isAvailable();
                if (playerService != null) {
                    // isCurrent matters only together with isPlaying; when the service plays
                    // another playlist, AudioItem.empty() stands in for the current track.
                    boolean isPlaying = pl.isSameAs(playerService.getPlaylist());
                    AudioItem currentTrack = isPlaying ? playerService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = pl.size();
                    AudioItem item;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        item = pl.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (radio.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                // Example: a flagged entry whose file was deleted is unflagged; an
                                // unflagged DOWNLOADED entry is flagged if its file exists and
                                // reset to NONE if not.
                                if (cacheItem.flagged) {
                                    boolean found = isWiFiOnly && radio.hasCachedFile(cacheItem.fileName);
                                    if (!found) {
                                        radio.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = isWiFiOnly && radio.hasCachedFile(cacheItem.fileName);
                                    if (found) {
                                        radio.cacheService.setItemFlag(url, true);
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With isAutomaticMode (NetworkState.isAvailable()) true, queued
                                // downloadable non-stream tracks are requested again.
                                if (isAutomaticMode && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A track that is no longer playing is marked as stopped.
                                    if (!isPlaying || !isCurrent) {
                                        // An entry still marked PLAYING or STREAMING that is not
                                        // the service's current track is set to STOPPED.
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Synchronize the player state with the track being played.
                            if (isPlaying && isCurrent) {
                                // The current track takes STREAMING or PLAYING from the service,
                                // or PAUSED when paused. A stopped service leaves the entry as it
                                // is.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else {
                                    if (playerService.isPaused()) {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; play states are not
                    // touched.
                    final int playlistSize = pl.size();
                    AudioItem item;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        item = pl.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.flagged) {
                                    boolean found = isWiFiOnly && radio.hasCachedFile(cacheItem.fileName);
                                    if (!found) {
                                        radio.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = isWiFiOnly && radio.hasCachedFile(cacheItem.fileName);
                                    if (found) {
                                        radio.cacheService.setItemFlag(url, true);
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; the list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (radio.trackList != null) {
                    final RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Receives playlist-related intents.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded playlist replaces ours. isPlaying is decided against the old playlist
            // before the replacement, and getShuffleMode also still reads the old one, so its
            // shuffle mode carries over while repeat restarts at OFF.
            if ("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the playlist with the one that was loaded.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist current = Radio100057_PlaylistManager.getLastLoadedPlaylist();
                if (current != null) {
                    // The loaded playlist is synced with the service, shown, saved back to the
                    // JSON file, and handed to the service if the service had no list or was
                    // playing the old one.
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded, so build it again.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the playlist with the one that was expanded.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // Same replacement as PLAYLIST_LOADED but without saving, since the expand request
                // already asked the manager to save; the refresh animation stops even when no
                // playlist came back.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle =
                        getShuffleMode();
                Playlist current =
                        Radio100057_PlaylistManager.getLastLoadedPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Does nothing.
            } else if ("com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey =
                        intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf requires an exact PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, stopping the refresh animation.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
