/*
 * Runs a playlist screen for a radio station: it shows the tracks in a RecyclerView and drives
 * playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded or expanded by the
 * Radio100082_PlaylistManager service, whose result arrives later as a local broadcast. The
 * playlist and audioService fields are the state that the list, the service connection and the
 * three broadcast receivers share. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters in reverse. Context-menu choices lead into a permission
 * chain for ringtones, a track-info dialog flow, sharing, or cache-service requests.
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
 * The row adapter reports taps and long-press menus back through the two PlaylistAdapter
 * interfaces, and the play, pause, stop, prev, next and mode-indicator views send their clicks to
 * onClick.
 */
public class Radio100082 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The playlist manager loads from and saves to this file name. The download action also passes
     * it to the manager, so a playlist can be reloaded after the download finishes.
     */
    private static final String PLAYLIST_FILENAME = "Radio100082_playlist.json";
    /**
     * Merged into the cache service's shared cache file each time the cache connection is made.
     */
    private static final String CACHE_FILENAME = "Radio100082_cache.dat";

    /**
     * onCreateItemContextMenu adds its entries with these values as the group id and the track
     * index as the item id, and onContextItemSelected switches on the group id.
     */
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;

    /**
     * These are also dispatched as group ids in onContextItemSelected, and the item id again
     * carries the track index.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REBUFFER = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as pendingPermissionType
     * values, so onRequestPermissionsResult can map them back to a RingtoneManager sound type.
     * Code 50 is used only as the startActivityForResult code for the system write-settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids. showDialog(GETTING_INFO_DIALOG) makes onPrepareDialog start a fetch, and
     * the fetch result later opens TRACK_INFO_DIALOG through showTrackInfo.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Static and shared by every instance. isParentReachable is its only use in this class.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set only when the connection callback arrives. cacheBindRequested is set as
     * soon as bindService is called, so onStop still unbinds if the callback has not come yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache-service connection, and onStop cancels it so its loop
     * ends early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track-info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Offset of the dialog's scroll view. It is saved on recreation and posted back in
     * onPrepareDialog, and reset to 0 for each newly fetched result.
     */
    int trackInfoScrollY;
    /**
     * These texts are filled by fillTrackInfo, written to and read back from the saved state
     * bundle, and shown by onPrepareDialog, where an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info fetch is in progress. It is saved under "GettingTrackInfo", and when
     * it is restored, onCreate treats the recreation like an open dialog when it picks the
     * playlist max age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentFromLastHtml compares stream URIs with this value, and a live-stream URI equal to
     * it skips the network fetch and shows an empty status. It is saved under the key
     * "LastBad7Html". Being volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the resource arrays have entries that the playlist manager must expand. It decides
     * between loading and building in onCreate, and it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first creation that did not come from a notification. It is consumed once, by
     * refreshPlaylistView or the audio service connection, whichever runs with both a playlist and
     * a service present.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while the options menu holds a refresh item.
     * refreshProgressActive records that the progress view must be expanded once the menu is
     * built. needRefreshAction decides whether the menu keeps the refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is saved across recreation, and either dialog
     * button or a cancel clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no default title has been chosen yet. onCreate fills it from DefaultTitles, and
     * share texts use it when a track yields no text.
     */
    int defaultTitleRes = -1;
    /**
     * -1 in both fields means no sound-setting request is pending. They are set before a
     * permission step starts and cleared on every outcome, so a late result cannot act on a stale
     * item.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, and onStart binds only if neither is set, which
     * prevents a second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The blink state that the next timer tick will apply. It is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables such as
     * showTrackInfo's dialog work run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The "AutoPlayTrack" extra of the launch intent, where -1 means none. When set it overrides
     * autoPlayPending, so that track plays instead of track 0.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connection it takes the service, refreshes the controls, and reconciles playlists. A
     * non-empty service playlist with the same tracks replaces ours, so both sides share one
     * object. An empty or missing service playlist receives ours. A non-empty, different one is
     * left alone. Pending auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The binder exposes the service through serviceReference. The checks below allow for
            // a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist makes the time display blink, as the Paused
                // broadcast does.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // the service already has a playlist, and its tracks match ours
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play must not cut in on this playlist. It is allowed only when the service
                // is stopped, or paused on a different playlist. For example, when the service is
                // paused on this same playlist, canAutoPlay is false, nothing plays, but the
                // pending flags are still cleared.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track index wins. The early return skips the track-0 path, and both
                // flags are cleared so neither fires again from refreshPlaylistView.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // audioCacheService must be set before the sync task starts, because doInBackground
            // reads it through the activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The switch comes before the merge, so this screen's cache file is merged into the
            // shared cache file.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
            // The task captures playlist and audioService as they are now. If the playlist has not
            // loaded yet, the task does nothing.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100082.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick shows or hides the time text and flips blinkVisible. stopBlinking stops the timer
     * and forces the text visible again, so a stop never leaves it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position display and posts itself again every 1000 ms only while the service
     * is playing, so the chain ends by itself on pause or stop. A position of -1 means there is no
     * position yet and is shown as "0:00". The chain is posted on the seek bar when one exists,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio100082.this.progressUpdater, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio100082.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text from a track. The title is followed by the non-empty artist, album and
     * year in parentheses, and a remote track adds its URI. For example, title "Song", artist "A",
     * no album and year "1999" gives "Song (A, 1999)". A track with no title falls back to the
     * bare URI, with no parentheses and no extra URI.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                listeningTo = titleString;
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;

                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";

                    if (hasArtist) {
                        listeningTo += artistString;
                        if (hasAlbum) {
                            listeningTo += ", " + albumString;
                        }

                        if (hasYear) {
                            listeningTo += (", " + yearString);
                        }
                    } else if (hasAlbum) {
                        listeningTo += albumString;

                        if (hasYear) {
                            listeningTo += (", " + yearString);
                        }
                    } else if (hasYear) {
                        listeningTo += yearString;
                    }

                    listeningTo += ")";
                }

                // Only titled tracks get the URI suffix. An untitled track already uses the URI as
                // its whole text.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // The text goes through R.string.listening_to; with neither title nor URI it is empty.
        String message = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
        return message;
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The pending fields are
     * stored first. If the permission is missing, it either shows a rationale dialog or requests
     * directly, and the answer comes back in onRequestPermissionsResult with requestCode as the
     * sound type. If the permission is already granted, the sound is set at once.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // explain the request first if the user has already declined it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Requests with pendingPermissionType, which equals
                                        // requestCode here, so onRequestPermissionsResult sees the
                                        // same code. The negative button shares this listener and
                                        // reaches the default branch.
                                        ActivityCompat.requestPermissions(Radio100082.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }

            // The pending fields stay set on purpose. onRequestPermissionsResult reads
            // pendingPermissionItem when the answer arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // needed permissions already granted
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setSoundForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setSoundForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setSoundForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing
     * maxAgeMilliseconds with it. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100082.PlaylistManager.action.LOAD", null, this,
                Radio100082_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a track-info fetch. The task and pending item are cleared first, so
     * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted to
     * handler, so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // GETTING_INFO_DIALOG request builds a new one.
                    removeDialog(GETTING_INFO_DIALOG);
                    fillTrackInfo(item, trackInfo);
                    // A new result always opens scrolled to the top. Only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode is written to our playlist and to the service's playlist, which can be separate
     * objects. It is stored under "PLAYLIST_MODE" in the named audio preferences, and a toast is
     * shown only when a non-empty message is passed.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // save the shuffle mode
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its own setter, and our playlist gets it directly. The
     * stored "REPEAT_MODE" is what getPlaylistRepeatMode falls back to when the playlist has no
     * mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save the repeat mode
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Prepares the dialog texts from an item and an optional stream status. With a status, the
     * title becomes the item title, a blank line, then the song title, and the stream text gets
     * five lines: online state, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus trackInfo) {
        String shoutcastText;
        // Compared by reference; the failure paths pass StreamStatus.empty() itself.
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune". An empty song title leaves just "Station".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener instead, so every way of leaving the dialog can clear
     * the pending request.
     */
    private void showPermissionDialog(String permissionMessage,
                                      DialogInterface.OnClickListener permissionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is running and the service is playing this
     * playlist. In every other case the play button shows. Both buttons are looked up lazily and
     * skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or there is no file name. Otherwise it asks the
     * service for the path and checks the disk. CacheSyncTask calls this on its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastFetchedHtml);
    }

    /**
     * First step of setting a sound on systems that require it. The user is sent to the system
     * write-settings screen for this package, and onActivityResult with code 50 continues into
     * setSoundWithPermission for the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // This URI has to name this app's own package, or the screen opens
                                // for a different app.
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // brings the given playlist in line with the playlist the service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens if the service or the new playlist is missing. With no service playlist,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // At the receivers' call sites, playlist already refers to newPlaylist, so this
                // compares the service's playlist with the new one. When they match, index
                // recovery is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service busy with an unrelated playlist keeps it. The new playlist is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first by identity and then by URI. For example, a stale index 3
                    // pointing at a different track leads to the search, and -1 leaves the index
                    // unchanged.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queuing behind it. Empty and null messages are ignored.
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
     * A swatch color of -1 means none was given. Then the text color comes from the toolbar theme
     * attribute, if it resolves. The accent is tinted from the text color through the same theme.
     * The play, pause and stop icons are tinted, and the title and time texts are colored.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch text color.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = swatchColor;
        }

        accentColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. It checks, in order, mounted storage, a playlist, a valid
     * item, a non-live item and, for ringtones, telephony, and shows a long toast at the first
     * failure. On success SetRingtoneService receives the item, its folder and the RingtoneManager
     * type, and its outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setSoundForItem(int itemIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // getSoundTypeName throws for any type but the three RingtoneManager
                        // types, and every caller here passes one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and caches it. onStop clears the cached title and seek-bar views, but
     * this one stays cached. If the layout has no time view, the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Selects the index on our playlist, then plays only if the adapter has an item there and the
     * service is bound. The playlist is handed to the service and a play intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
            startService(intent);

            // setTrackTitle is called by updatePlaybackUi only while this view is null. Clearing
            // it forces the now-playing text to be shown again for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // If the service was not bound, it binds with the same intent and sets
                // serviceBinding, so onStop unbinds. The UI is then refreshed in
                // onServiceConnected.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the shown title for the saved state and for the receivers' comparisons with
     * the "no track" string.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The playlist's own mode wins, then the stored "REPEAT_MODE" name, then OFF. A stored name
     * must match a RepeatMode constant, because valueOf throws otherwise.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }

        SharedPreferences preferences = getAudioPrefs();
        String repeatName = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
    }

    private String getSoundTypeName(int soundType) {
        int soundTypeRes;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(soundTypeRes);
    }

    private static String getEventName() {
        // Lowercasing gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An empty playlist shell
     * holding the folder, the modes and the class name as id is set on the manager first. The
     * intent then sends the array resource ids and asks the manager to save afterwards. The
     * refresh progress shows until the PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100082.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100082_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100082/radio_playlist_38";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        // Always built with OFF here. The receivers apply the remembered repeat mode once the
        // expanded playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100082_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100082_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100082_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100082_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100082_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Builds the adapter on first use, with this activity as context and both listeners, and later
     * only swaps the playlist in. It then scrolls to the saved row and runs the pending auto-play
     * with the same rules as onServiceConnected. Whichever of the two runs second, with both the
     * playlist and the service present, starts playback. For example, when the playlist loads
     * before the service connects, this does nothing, and the connection then plays track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100082));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playMatch) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With neither an index nor the pending flag, the return also skips clearing the
                // flag, which is already false.
                if (!autoPlayPending) {
                    return;
                }

                boolean playMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playMatch) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, shared by name, for the repeat and shuffle modes. The list
     * position instead uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        String prefsName = "com.ixlevan.usarock.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Prefers our playlist's mode, then the service's, and only if neither object exists falls
     * back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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
     * Scrolls to the "listIndex" stored by saveListPosition, or to row 0 if nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a single row taller than the list, so
            // it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored next to the list position in this activity's own preferences
                        // file. The name of the playback state is written, so it needs a non-null
                        // state.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up, and then restores its visibility after
     * stopping the timer.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate for most UI updates and broadcasts: the service must be bound, and its playlist
     * must hold the same tracks as ours.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android M the WRITE_SETTINGS permission is granted at install, so only M and
        // later need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Puts both the seek bar and the time text back to zero, looking up the seek bar lazily.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio. Without a TelephonyManager the device
     * is assumed to have one. The ringtone menu entry and the ringtone action both depend on this.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;    // default to true

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasTelephony =
                    (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its progress action view is expanded now. Otherwise the request is
     * remembered in refreshProgressActive, and onCreateOptionsMenu applies it when it builds the
     * menu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        refreshProgressActive = startWhenReady;
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later menu build does not
     * show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only while the service plays this playlist. With a track loaded, it shows the position
     * and, while playing, restarts the one-second updater. removeCallbacks comes first so repeated
     * calls do not start parallel update chains.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the save
     * intent starts. Completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100082.PlaylistManager.action.SAVE", null, this,
                Radio100082_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio100082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The header and entries appear only for a valid index. The track-info entry needs an
        // item, and each sound entry needs its allowed flag, with ringtones also needing a phone
        // radio. Every entry stores the track index as its item id.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_CATEGORY_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100082_activity_title);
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
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues into the storage-permission step with the stored type and item.
     * Otherwise the request is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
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
        if (view != null) {
            int itemId = view.getId();
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist. Pause and stop just send the service's actions.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service plays this playlist, previous and next are service actions.
                // Otherwise only the local selection moves and the list redraws, and nothing
                // starts playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles shuffle. Any mode other than SEQUENTIAL, including null, turns it off.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming the new
                // mode.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Despite its name, groupId holds the item id, which onCreateItemContextMenu set to the
        // track index. The group id read below selects the action.
        int groupId = item.getItemId();

        // -1 is Menu.NONE, so this is not a playlist entry and the base class handles it.
        if (groupId == -1) {
            return super.onContextItemSelected(item);
        }

        int categoryId = item.getGroupId();
        switch (categoryId) {
            case CONTEXT_MENU_CATEGORY_RINGTONE: {
                if (ringtoneAllowed) {
                    // The permission chain for sounds: if settings can't be written yet, ask for
                    // that first, and onActivityResult later resumes with the same type and index.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, groupId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, groupId);
                    }
                }
            }
            break;
            case CONTEXT_MENU_CATEGORY_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, groupId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, groupId);
                    }
                }
            }
            break;
            case CONTEXT_MENU_CATEGORY_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, groupId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, groupId);
                    }
                }
            }
            break;
            case CONTEXT_MENU_CATEGORY_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(groupId);
                    if (selectedItem != null) {
                        // The item is stored before the dialog is shown, because onPrepareDialog
                        // reads it to choose and start the fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
            }
            break;
            case CONTEXT_MENU_CATEGORY_SHARE: {
                if (shareAllowed) {
                    String listeningTo;
                    Intent intent = null;
                    int messageId = 0;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(groupId);

                        if (selectedItem != null) {
                            listeningTo = buildListeningText(selectedItem);
                            // An item that yields no text, for example with neither a title nor a
                            // URI, falls back to the default title.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }

                    if (intent == null) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        startActivity(intent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(groupId);
                    // Only downloadable, non-live items qualify. The download finishes by firing a
                    // prepared PendingIntent that plays the item, with the playlist id, the
                    // manager's action prefix, the title and a load intent, so the playlist can be
                    // reloaded first.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras and share a request code would
                        // otherwise be treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // the service intent that plays the item once it has been downloaded
                        Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", groupId);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100082_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio100082_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // When bound, the service is called directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with the autoplay flag set.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(groupId);
                    if (selectedItem != null) {
                        // Caching queues a download with autoplay off, either through the bound
                        // service or through an intent that starts it.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.requestDownload(selectedItem.uri);
                            }
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_CANCEL: {
                // Cancelling needs the bound cache service, and without one the choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(groupId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_FROM_CACHE:
                playTrack(groupId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());

                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing, so they can't touch another screen's playback.
                    if (playlistPlaying && playlist.isCurrentIndex(groupId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (playlistPlaying && playlist.isCurrentIndex(groupId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_REBUFFER: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current track, playback stops and its cached progress resets to 0.
                    // For any other track, only the progress resets, which needs the cache
                    // service. The list redraws only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(groupId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(groupId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(groupId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(groupId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCacheFile(selectedItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled category ends here as consumed, including the ones whose checks made them
        // do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls must be inflated before the buttons are looked up, and
        // the saved state and launch extras must be read before the playlist source and auto-play
        // are decided.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100082_activity_title);
        // The controls live in a ViewStub. Inflating it puts radio_controls in its place, and
        // NO_ID lets the inflated layout keep its own id.
        View controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            ViewStub stub = (ViewStub) controls;
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        if (defaultTitleRes == -1) {
            defaultTitleRes = DefaultTitles.getDefaultIndex(this);
        }

        boolean autoRefresh = false;
        boolean skipExpansion = false;

        if (savedInstanceState != null) {
            // Restores the dialog, fetch, title and refresh-menu state written by
            // onSaveInstanceState under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                autoRefresh = true;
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

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Launch extras count only on a first creation. After recreation the saved state
            // already reflects what happened.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            skipExpansion = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from a notification sets skipExpansion, so nothing
        // auto-plays. A plain first launch sets autoPlayPending.
        autoPlayPending = savedInstanceState == null && !skipExpansion;

        // While the manager is already loading, for example after a rotation, no new request
        // starts, and its broadcast delivers the playlist.
        if (!Radio100082_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100082_track_types, R.array.Radio100082_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 × 3600 × 1000 = 86,400,000 ms, one day. onRestart passes the same age.
                long maxAgeMilliseconds = 24 * 3600 * 1000L;
                if (showingTrackInfo || autoRefresh) {
                    // being re-created while showing track info - keep the saved playlist
                    maxAgeMilliseconds = 0L;
                }

                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Without items to expand, the playlist is built at once from the four resource
                // arrays, with the stored shuffle mode and repeat OFF, and shown without waiting
                // for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100082/radio_playlist_38";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio100082_track_files, R.array.Radio100082_track_titles,
                        R.array.Radio100082_track_descriptions, R.array.Radio100082_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation the restored flags already hold these values, so they are
                // recomputed only on a first creation.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100082_track_types, R.array.Radio100082_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100082_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field, so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG:
                // Canceling the spinner cancels the fetch and removes the dialog. Since
                // onPrepareDialog starts a fetch on each show, the next request gets a fresh
                // dialog and a fresh task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the toolbar or removed. The refresh entry is kept only
        // when needRefreshAction is set, and a deferred progress request is then applied to it.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task here keeps its listener from posting a result to an activity that is
        // being destroyed. The service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String trackTitle = "";

                // The share text prefers the service's now-playing text, unless it equals the "no
                // track" string, plus the URI of a remote item. Without a track it uses
                // buildListeningText on the current item, and with neither it uses the default
                // title.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildListeningText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so the base class also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved each time the activity leaves the foreground. retainingInstance is
        // set true again only by onRetainCustomNonConfigurationInstance.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills each section of the info dialog from the trackInfo fields. An empty or null value
        // hides its heading, divider and text, and an empty title shows the "no title" string
        // instead.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new description has not been laid
                            // out yet, and an immediate scrollTo would be clamped to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // Chooses the fetch: a live stream uses StreamInfoTask, an asset uses AssetInfoTask on
            // its file descriptor, and anything else uses RemoteInfoTask. Each task reports
            // through a listener built with this activity and the item. A missing item posts the
            // error runnable instead.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastFetchedHtml skips the network and shows the dialog
                    // with an empty status at once.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.ResultListener infoListener = new Radio100082StreamStatusListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback infoListener = new Radio100082TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;

                    try {
                        String requestUrl = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio100082/radio_playlist_38";
                        // For example, folder "Radio100082/radio_playlist_38" and URI "a.mp3" give
                        // "Radio100082/radio_playlist_38/a.mp3". An empty or null folder uses the
                        // URI alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + requestUrl : requestUrl;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio100082ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Radio100082TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound type code. If granted, it maps to the matching
        // RingtoneManager type and sets it for the stored item. The pending fields are cleared
        // afterwards for every code, including ones passed to the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
            case PERMISSION_REQUEST_NOTIFICATION:
            case PERMISSION_REQUEST_ALARM: {
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case PERMISSION_REQUEST_NOTIFICATION:
                            soundType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case PERMISSION_REQUEST_ALARM:
                            soundType = RingtoneManager.TYPE_ALARM;
                            break;
                    }

                    setSoundForItem(pendingPermissionItem, soundType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist depends on the manager, so only then is its status checked
        // against changes made while stopped.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio100082_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {  // expanded while we were stopped
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {  // saved while we were stopped, has possibly expired
                loadPlaylist(24 * 3600 * 1000L);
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
        // Marks that a configuration change is retaining the instance. onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the reads in onCreate. The scroll offset is taken from the live dialog
        // view only while the dialog is showing. Otherwise the last stored offset is not written.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference is picked up after returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags, so repeated starts never bind twice. The START intent carries the
        // player-type extra that the service connection relies on.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.ixlevan.usarock.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once, since onStop unregisters it and sets it back to null.
        // All three use the local broadcast manager, so they receive only this app's broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already bound from an earlier start.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving while the manager is busy could collide with its own save or expansion, so the
        // save is skipped then.
        if (playlistExpandable) {
            // save the playlist only if the manager is not already saving or expanding it
            if (!Radio100082_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Teardown mirrors onStart: cancel the sync task, unbind both services whether bound or
        // only requested, and unregister the receivers.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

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

        // Stopping the blink and removing the updater's pending posts ends both timers while the
        // screen is not visible.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // These cached views are looked up again after a restart. A null trackTitleView also makes
        // updatePlaybackUi reapply the now-playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch has no color, and the controls keep their
        // background. The text color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // this assumes that the audio controls are a LinearLayout
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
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

            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the remembered modes, reconcile it with the service and redraw. LOADED also saves it
     * back, and NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // has either no playlist or one with the same tracks as the old one. For example,
                // a service busy with another screen's playlist gives false, and it is left
                // untouched.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Read before the swap, because both getters prefer the current playlist's own
                // values, which the new playlist must inherit.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist currentPlaylist = Radio100082_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistToFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for LOADED, without the save, since the expand request
                // already asked the manager to save afterwards. The refresh progress always stops
                // here.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist currentPlaylist = Radio100082_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts get past this test. An ERROR_EXPANDING status stops the
            // refresh progress, and other statuses are ignored.
            if (!"com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");

                if (status != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are ignored entirely.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and resets the time. Stopped resets the seek bar
                // and clears a real title. Playing refreshes the controls. Paused shows the play
                // button and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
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

                // After every state change the list redraws, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only if one has been looked up. The time text updates either
                // way.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                    return;
                }

                int seekPos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(seekPos));
                return;
            }

            if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string. A real text is blanked while the
                // service is stopped and a real title is still shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with the service's
     * playback. It runs on a background thread and reads the activity's cache service through
     * activity, which must be set before execute. It returns true when any record changed,
     * and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads the cache service through
         * it.
         */
        Radio100082 activity;
        // Taken on the main thread when the task is created, as the main thread may replace or
        // clear the activity's fields while the loop runs.
        final Playlist activityPlaylist = playlist;
        final AudioService service = audioService;

        @Override
        protected Object doInBackground(Object... objects) {
            boolean changed = false;

            // Without a playlist or a bound cache service, the task reports no change.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isAvailable();

                if (service != null) {
                    boolean playlistPlaying = activityPlaylist.isSameAs(service.getPlaylist());
                    // When another playlist is playing, the empty item makes isCurrent false for
                    // every row.
                    AudioItem currentItem = playlistPlaying ? service.getCurrentItem() : AudioItem.empty();
                    int count = activityPlaylist.size();

                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activityPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged record loses its flag when storage isn't ready or its
                                // file is gone. An unflagged DOWNLOADED record gains the flag if
                                // the file exists, or drops to NONE if it doesn't.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The status comes from the record fetched above. A QUEUED item is
                                // requested again when the network is available. A PLAYING or
                                // STREAMING record that isn't the current track of this playlist
                                // becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state continues
                            // without a change.
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file check runs. Each record that
                    // passes the checks counts as a change.
                    int count = activityPlaylist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activityPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // The list redraws only when a record changed and the activity still has its list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
