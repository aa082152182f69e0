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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click listener for the control buttons and as both item listeners for
 * PlaylistAdapter; updateAdapter passes `this` three times to the adapter for these roles.
 */
public class Radio100053
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color from the toolbar swatch, applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int statusColor;
    /**
     * Last text passed to setTitleText, even when no title view was found. It is saved and
     * restored with the instance state, and compared with the no_track string to decide whether a
     * stopped player clears the title.
     */
    private String statusText;
    /**
     * Broadcast receiver for messages from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the five manager actions. LOADED and EXPANDED both take the list held by the
         * manager, keep the current repeat and shuffle modes and push it to the audio service;
         * NOT_LOADED falls back to expanding from resources; ERROR only stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no playlist or holds a list equal
                // to the current one. Example: the service plays a different station list, so
                // linked is false and that list is left in the service.
                boolean linked = audioService != null
                        && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before `playlist` is replaced, because getPlayMode reads the
                // shuffle mode from the current list; read afterwards, they would come from the
                // new list. getRepeatMode returns OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // Read from a static holder in the manager; if it is null, the broadcast changes
                // nothing.
                Playlist newList = Radio100053_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Both callers assign the field first, so inside syncServicePlaylist
                    // `playlist` and `newList` are the same object. It carries the service's
                    // current track over to the new list when the service plays an equal list.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Save the list.
                    savePlaylist();
                    // Only a linked service gets the new list again, with player type 3, the value
                    // this activity uses in every service call.
                    if (linked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeEnabled();
                    // Update display.
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blinking, so a pause that happened
                    // before the list was reloaded has to be shown here.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a fresh expansion, which later answers
                // with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding, and without the playback UI
                // refresh.
                boolean linked = audioService != null
                        && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newList = Radio100053_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (linked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }
                // The spinner is hidden even when no list was delivered, so the refresh action
                // never stays expanded after an expansion finishes.
                hideRefreshAction();
            } else if ("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. valueOf throws IllegalArgumentException for
                // a name that PlaylistStatus does not define, and only ERROR_EXPANDING has an
                // effect here.
                String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop progress
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and set back to null in onStop; the null check in onStart prevents
     * registering a second receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Broadcast receiver for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }


    /**
     * Broadcast receiver for messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast, errors included, is ignored unless the bound service holds a list equal
         * to this activity's; another activity's playback never touches this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws a NullPointerException if the STATE extra is missing and
                // IllegalArgumentException if it is unknown, so the service must always send a
                // valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);

                switch (state) {
                    // While preparing, the buttons already show the pause state, blinking stops
                    // and the time is reset to 0:00 before the first POSITION_CHANGED arrives.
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

                    // The title is cleared unless it already shows the no_track message, so "no
                    // track" stays visible after stopping but a finished track's title is removed.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;

                    // refreshPlaybackUi reposts progressRunner, so the time display starts
                    // counting again after a pause or a track change.
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeEnabled();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Blinking the time is the only paused indicator besides the play button
                    // coming back.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after each
                // state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar the position moves both the bar and the time; without one only
                // the time text changes.
                if (seekBar != null) {
                    int n = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(n);
                    setTimeText(formatTime(n));
                } else {
                    isTimeEnabled();
                    int n = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(n));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped unless the title already reads no_track. Example: the title
                // shows an old track, the service is stopped and sends "Song", so the title
                // becomes empty.
                isNowPlayingEnabled();
                String s = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            s = "";
                        }
                    }
                }
                setTitleText(s);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a missing message leaves the
                // title as it was.
                String msg = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Both receivers follow the same register-in-onStart, null-in-onStop rule as playlistReceiver.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Broadcast receiver for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Set when the audio connection reports and cleared in onDestroy; each use checks it for null
     * because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Set by the cache connection; menu actions fall back to starting AudioCacheService with an
     * intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Local broadcasts stay inside the app process; obtained in onCreate, before onStart registers
     * the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created each time the cache service connects and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * AsyncTask for synchronizing the download status of the playlist items with the cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Gives the background thread access to the activity's service fields; set on the main
         * thread before execute.
         */
        Radio100053 activity;
        // Set on the main thread before execute; the main thread may replace the activity's list
        // while the scan runs.
        Playlist playlist;

        /**
         * Walks the captured playlist and brings each item's cache record in line with the files
         * on storage and the audio service's current track. It returns true when any record
         * changed. With a bound audio service it also queues downloads and sets the current item's
         * playing, streaming or paused state; without one it only reconciles downloaded files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean need_update = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // Storage readiness decides whether cached files count at all; network
                // availability decides whether queued items may start downloading.
                boolean cache_enabled = NetworkState.isStorageReady();
                boolean auto_download = NetworkState.isAvailable();
                final AudioService service = activity.audioService;
                if (service != null) {
                    // Audio service is active
                    boolean current_is_from_playlist = playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem;
                    if (current_is_from_playlist) {
                        currentItem = service.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int nItems = playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        // onStop cancels the task; checking before each item stops a long scan
                        // soon after the activity leaves the screen.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current_is_this = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cItem = activity.cacheService.getCacheItem(uri);
                                // A flagged (auto-cached) record loses its flag once storage is
                                // not ready or its file is gone.
                                if (cItem.flagged) {
                                    // This is an auto-cached file
                                    if (!(cache_enabled && activity.hasCacheFile(cItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        need_update = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // This is not an auto-cached file
                                    if (cache_enabled && activity.hasCacheFile(cItem.fileName)) {
                                        // An unflagged record in DOWNLOADED state is flagged when
                                        // its file exists, and reset to NONE when the file or
                                        // storage is missing; both cases need a redraw.
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    need_update = true;
                                }
                                CacheItem.CacheState curState = cItem.state;

                                // A queued item only gets a download request when the network is
                                // up, it can be downloaded and it is not a live stream.
                                // need_update stays as it is because no record changes here.
                                if (auto_download && (curState == CacheItem.CacheState.QUEUED)) {
                                    // Item is queued for download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (((curState == CacheItem.CacheState.PLAYING) || (curState == CacheItem.CacheState.STREAMING))
                                        && (!current_is_from_playlist || !current_is_this)) {
                                    // The item is marked as Playing or Streaming but is not the current track
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A record left in PLAYING or STREAMING for a track that is no
                                    // longer current is moved to STOPPED.
                                    need_update = true;
                                }
                            }
                            // Runs for every item, downloaded or not, so the current track's row
                            // always shows what the service is doing; a stopped service sets
                            // nothing.
                            if (current_is_from_playlist && current_is_this) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    need_update = true;
                                } else if (service.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    need_update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not active
                    int nItems = playlist.size();
                    // Without an audio service no track is current, so only the downloaded-file
                    // records are reconciled.
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cItem = activity.cacheService.getCacheItem(uri);
                                if (cItem.flagged) {
                                    // This is an auto-cached file
                                    if (cache_enabled && activity.hasCacheFile(cItem.fileName)) {
                                        // A flagged file that still exists needs no change, and
                                        // skipping here keeps need_update false for it.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // This is not an auto-cached file
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED records are reconciled; other states are
                                        // left for the branch with a bound service.
                                        continue;
                                    }
                                    if (cache_enabled && activity.hasCacheFile(cItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                need_update = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute; false whenever the playlist or the cache service
            // was missing at start.
            return need_update;
        }

        /**
         * Runs on the main thread. The cancel check keeps a task stopped in onStop from touching
         * the list afterwards.
         */
        @Override
        protected final void onPostExecute(Object o) {
            // Refresh the list if the status of some playlist items changed
            Boolean need_update = (Boolean) o;
            if (!isCancelled() && need_update && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel; nothing needs undoing
         * because the records were changed through the cache service as the scan went.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The activity's current list. It is replaced by playlist manager broadcasts, by the resource
     * build in onCreate, or by the service's own instance when the connection finds an equal list
     * there.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    /**
     * Only resetSeekBar looks this up. Until then it stays null, so the receivers and
     * progressRunner use their branches without a seek bar. onStop clears it again.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; blinking and progress updates need it and skip their work
     * while it is null.
     */
    private TextView timeView;
    /**
     * Cleared by onStop and playTrack. refreshPlaybackUi writes the now-playing title only while
     * this is null, so clearing it forces the next refresh to rewrite the title.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the PlaylistAdapter once updateAdapter has run; before that, getAdapter returns null
     * and playTrack finds no item.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /*
     * Context menu item group IDs:
     *
     * 1 Set Ringtone
     * 2 Set Notification Sound
     * 3 Set Alarm Sound
     * 4 Share
     * 6 Track info
     *
     * 11 Download and play
     * 12 Queue for download
     * 13 Cancel download
     * 14, 15 Play
     * 16 Pause
     * 17 Stop
     * 18 Reset the cached item
     * 19 Delete the cached file
     */
    private MenuItem refreshItem;
    /**
     * Set when an expansion starts before the options menu exists; onCreateOptionsMenu then
     * expands the refresh action. It is kept across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item, which is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True on a fresh launch that did not come from the notification. Cleared by the first of
     * updateAdapter or onServiceConnected that has both a playlist and a service, whether or not
     * it actually played.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; when set, it
     * takes priority over autoPlayPending and plays that track instead of track 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Content and scroll offset of the track info dialog (id 2). It is written by showTrackInfo,
     * read by onPrepareDialog and kept across recreation through the instance state.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 shows. It is saved across
     * recreation and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by hasNewHtml with a live stream's URI to decide whether stream info is fetched
     * again; saved and restored under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * Whether the track resources describe a list that must be expanded by the playlist manager
     * instead of being built directly; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * True while the track info dialog is open. Saved so a recreated activity knows not to reload
     * the list underneath it, and cleared by the dialog's OK and cancel handlers.
     */
    boolean infoShowing;
    /**
     * Index into DefaultTitles, looked up once in onCreate; its title makes the share message when
     * no track can be described.
     */
    int defaultTitleIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * As initialized, ringtone, notification and alarm actions are off and sharing is on. Nothing
     * in this class changes them, so the context menu offers only track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Get a description of an arbitrary AudioItem. Works even if not the current item.
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "Band", album empty, subtitle "Live" gives "Song (Band,
        // Live)". A non-empty result is wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                // The item's year fills the third slot of the parenthesized list.
                String subtitle = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                if (hasArtist || hasAlbum || hasSubtitle) {
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasSubtitle) {
                            text += ", " + subtitle;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasSubtitle) {
                            text += ", " + subtitle;
                        }
                    } else if (hasSubtitle) {
                        text += subtitle;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                // Remote items get their URI after a space. Example: "Song (Band)" becomes "Song
                // (Band) " followed by the stream URI.
                if (item.isRemote()) {
                    // Append URI to describe the stream
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title only the URI is used. With neither, the result is empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // The listening_to resource is a format string that takes the description; an empty
        // description returns "" so callers can substitute a default.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Whether the device has telephony (its phone type is not "none").
     */
    private boolean isPhoneAvailable() {
        // Defaults to true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
        // counts as no phone. It hides the ringtone menu entry and blocks setting a ringtone on
        // devices without telephony.
        boolean active = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                active = false;
            }
        }
        return active;
    }

    /**
     * Is external storage mounted?
     */
    private static boolean isStorageMounted() {
        // Setting a system sound needs shared storage; setRingtone checks this first and shows a
        // toast naming the sound type when storage is missing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Carry a ringtone request across the permission dialogs and screens, since the callbacks only
     * return a request code. -1 means nothing is pending, and every exit path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so only newer systems need the
     * per-app check.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the request and asks the user to open the system screen for this permission. The
     * answer comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen where the app may be allowed to modify settings
                                Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI selects which app the settings screen
                                // shows; it has to equal the app's own package name.
                                startIntent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(startIntent, 50);
                                break;

                            // showConfirmDialog gives the same listener to both buttons, so
                            // anything but the positive button counts as a cancel.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, the permission is checked again. If it was granted and
        // a request is still stored, the flow continues with the storage permission step;
        // otherwise the stored request is dropped.
        switch (requestCode) {
            case 50:
                // WRITE_SETTINGS change permission activity result
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtoneSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Request WRITE_EXTERNAL_STORAGE if it isn't granted yet, otherwise set the sound right away.
     */
    private void requestRingtoneSet(final int requestCode, final int trackIndex) {
        // Stored before the permission check so onRequestPermissionsResult can find the track when
        // the system dialog answers.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system says the user denied this permission
            // before. Its OK button then raises the system request with the stored code (1 to 3).
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request popup.
                                        ActivityCompat.requestPermissions(Radio100053.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage is already granted. Codes 1, 2 and 3 are the context menu group ids and map
            // to ringtone, notification sound and alarm sound; the pending values are cleared
            // right after.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes are the same 1 to 3 as the context menu groups. The stored track index is
        // used before the reset at the end, and a denied permission simply drops the request.
        switch (requestCode) {
            case 1:
                // WRITE_EXTERNAL_STORAGE result for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // WRITE_EXTERNAL_STORAGE result for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // WRITE_EXTERNAL_STORAGE result for alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, granted or not, including codes handled by the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask SetRingtoneService to use the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks storage, then the playlist, a valid index, a non-null item, that it is not a live
        // stream and, for ringtones only, telephony. Only when all pass does it hand the item, the
        // playlist folder and the type to SetRingtoneService; each failed check shows its own
        // toast and stops.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds work on devices without a phone; only the
                    // ringtone type needs telephony.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Every caller passes one of the three RingtoneManager constants; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * A title color of -1 means the swatch gave none. The color then comes from the toolbar theme,
     * and if that theme attribute is missing, textColor keeps its previous value. Either way the
     * text color is applied to the play, pause and stop icons and the title and time text.
     */
    private void applyColorTheme(int newTitleColor) {
        if (newTitleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                newTitleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = newTitleColor;
            }
        } else {
            textColor = newTitleColor;
        }
        // tintColor starts as the text color and is refined from the toolbar theme when one
        // exists; the views below use only textColor.
        tintColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView iconView = null;
        // Each control may be missing from the inflated layout, so each lookup is null-checked.
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fallback colors used when neither the swatch nor the toolbar theme supplies one.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * A background of -1 means no swatch color; the music controls then keep their layout
     * background. The title color is always forwarded, so -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            statusColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(statusColor);
            }
        }
        applyColorTheme(titleColor);
    }

    /**
     * Tells the base class that this activity does not color the window itself.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    /**
     * bindRequested is set when a bind is issued and serviceBound when the connection reports.
     * onStop unbinds if either is set, because unbindService throws IllegalArgumentException for a
     * connection that was never bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Connects the audio service and reconciles playlists. If the service holds a non-empty list
     * equal to ours, the activity adopts the service's instance so both share the current track;
     * if it holds nothing, it is given ours. A different non-empty list is left alone. Pending
     * auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder returned by AudioService is the app's ServiceBinder, whose
            // serviceReference yields the service object.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isTimeEnabled();
            refreshPlaybackUi();
            // In case we missed the broadcast about pausing, start blinking the time...
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist listFromService = audioService.getPlaylist();
                if ((listFromService != null) && (listFromService.size() != 0)) {
                    if (playlist.isSameAs(listFromService)) {
                        playlist = listFromService;
                        audioService.playerType = 3;
                        // isCacheSyncEnabled returns false, so auto-start is switched off on the
                        // service.
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // Auto-play never interrupts active playback. It plays only when the service is
                // stopped, or paused on another list. Example: paused on this same list, so
                // play_now is false and the pause is kept.
                boolean play_now = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The explicit track wins over the generic auto-play. Both flags are cleared
                // whether or not playback started, so launching auto-plays at most once.
                if (autoPlayTrack >= 0) {
                    if (play_now) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (play_now) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; `audioService` keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * On connect, the cache service is pointed at its shared cache file and given this activity's
     * file to merge, then a CacheSyncTask is started for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100053_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio100053.this;
            // The list is captured at this moment. If it has not been loaded yet, the task finds
            // nothing to scan and returns false.
            cacheTask.playlist = playlist;
            cacheTask.execute();
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Inflated for dialog 2 in onCreateDialog and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog is first created.
     */
    private View infoView;
    // Blinks the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the flag, so visibility alternates between ticks; ticks do nothing
            // until the time view has been looked up.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity; dialog runnables from the info tasks are
     * posted through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Updates the played time once and reschedules itself every 1000 ms while the service reports
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String playedTime = formatTime(position);
                        setTimeText(playedTime);
                    } else {
                        seekBar.setProgress(position);
                        String playedTime = "0:00";
                        setTimeText(playedTime);
                    }
                    if (audioService.isPlaying()) {
                        // The chain runs on the seek bar when there is one and on the time view
                        // otherwise; refreshPlaybackUi and onStop remove callbacks from the time
                        // view.
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    isTimeEnabled();
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String playedTime = formatTime(position);
                        setTimeText(playedTime);
                    } else {
                        String playedTime = "0:00";
                        setTimeText(playedTime);
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Reused by showMessage so that a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Fixed feature switches: seek bar off, time display on, now-playing text on, cache sync off,
     * and repeat mode OFF from getRepeatMode.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the file exists under the cache service's path.
     */
    private boolean hasCacheFile(String cacheFileName) {
        return (cacheService != null) && (cacheFileName != null) && (cacheFileName.length() > 0)
                && new File(cacheService.getCachePath(cacheFileName)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time visible after blinking stops; does nothing if the time view was never looked
     * up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeView != null)) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, and resets both it and the time to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Hand the playlist to the audio service, keeping the service's current track when it
     * plays an equal list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Gives newList to the service unless the service holds a different, non-equal list, in
        // which case it returns without changing anything. For an equal list, the service's
        // current track is carried over so playback keeps its place, and the service's playback
        // state is copied onto the new list.
        if ((audioService != null) && (newList != null)) {
            Playlist listFromService = audioService.getPlaylist();
            if (listFromService != null) {
                Playlist.prepare();
                if (!listFromService.matches(playlist)) {
                    if (!listFromService.isSameAs(newList)) {
                        return;
                    }
                    // Example: the service's list has index 3, but its current item now sits at 5
                    // in the new list. The index check fails, indexOf finds 5, and a lookup by URI
                    // is tried only if that also fails.
                    int currentTrack = listFromService.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(listFromService.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index as it was.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            // Reached when the service had no list, or its list matched or was equal to the new
            // one.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, the same string as the toolbar title.
        return getString(R.string.Radio100053_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array shared with other activities.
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
    protected void setContentView() {
        // The layout holds the music_controls stub, the recycler and the ad layout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: controls are inflated before the buttons are looked up, saved state is
     * restored before auto-play flags are set, and the playlist is installed after those flags so
     * that updateAdapter can start auto-play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100053_activity_title);
        // Inflate the playback controls into the view stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            controlStub.setInflatedId(-1);
            View inflatedLayout = controlStub.inflate();
            if (inflatedLayout == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is optional; clicks are routed to onClick, which dispatches by view id.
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

        // Set up the RecyclerView with a layout manager.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not resize the recycler, so layout passes can be skipped.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = DefaultTitles.getDefaultIndex(this);
        }

        // Restore saved instance state.

        boolean needTrackInfo = false;
        // These keys mirror onSaveInstanceState; values missing from the bundle come back as null,
        // false or 0.
        if (savedInstanceState != null) {
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoShowing = showingInfo;

            String html = savedInstanceState.getString("LastBad7Html");
            lastHtml = html;
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was running when the activity was
            // destroyed; it keeps the reload below from interrupting that dialog.
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text that was on screen; a null value leaves the layout's own
                // text.
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        // Maybe auto-play on launch.
        Intent intent = getIntent();
        boolean fromNotification = false;
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // replay the launch auto-play.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification returns to playback already in progress, so it does not
        // auto-play.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Install the playlist
        if (!Radio100053_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable list is loaded from its saved JSON, and the
            // manager answers with LOADED or NOT_LOADED; any other list is built here at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100053_track_types, R.array.Radio100053_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long age;
                if (infoShowing || needTrackInfo) {
                    // Don't interrupt the track info dialog
                    age = 0;
                } else {
                    // 86400000 ms is 24 hours, the maximum age passed to the manager; 0 is passed
                    // instead while track info is involved.
                    age = 86400000L;
                }
                loadPlaylist(age);
            } else {
                // Builds the list directly from the file, title, description and type resource
                // arrays, with the same folder and id that expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio100053/radio_playlist_9";
                Playlist.PlaylistExpander tracks = playlistExpander.withResources(this,
                        R.array.Radio100053_track_files, R.array.Radio100053_track_titles,
                        R.array.Radio100053_track_descriptions, R.array.Radio100053_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will install the list. Only a fresh
            // start needs to work out whether the list is expandable; recreation keeps the
            // restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100053_track_types, R.array.Radio100053_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the progress action while an expansion runs; if the menu does not exist yet,
            // it is deferred through refreshPending.
            if (Radio100053_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout of this screen.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the display rotation at creation time.
            rotation = display.getRotation();
        }
        // -1 asks for the theme's toolbar text color until a swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
     * fetched; onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops recording the dialog as open.
                                infoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                infoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and drops its item. removeDialog
                        // makes the next showDialog(3) build a fresh dialog; without a pending
                        // task nothing happens.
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

    /**
     * Pins share to the toolbar when enabled and keeps the refresh item only for expandable lists.
     * refreshItem is captured here so that show and hide can expand or collapse it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem sharing = menu.findItem(R.id.share);
            if (sharing != null) {
                sharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharing != null) {
                    sharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharing.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                // Expansion started before the menu was ready
                showRefreshAction();
            }
        } else {
            // With no refresh item, showRefreshAction and hideRefreshAction only change
            // refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callbacks do not reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Event Handling For Incoming Menu Items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions. The shuffle cases leave handled false, so the base class also sees those
        // items; every other recognized id is consumed here.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and current track are saved before the list is replaced by the
                // expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Stop goes through the service's stop action; without a bound service, nothing
            // happens but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track: {
                // This entry always shows the no-current-track message.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.share:

                // The share text prefers the service's now-playing text plus the URI of a remote
                // track; otherwise it describes the playlist's current item, and the default title
                // is the last resort. Example: nothing playing and no current index gives
                // listening_to with the default title.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    text = describeItem(track);
                }
                if (text.length() == 0) {
                    // Use a default message if no other description is available
                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id carries the track index and the group id selects the action, as in the
     * group table above. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group_id = item.getGroupId();
            switch (group_id) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // Setting any system sound needs WRITE_SETTINGS first and then storage;
                        // each path records the code and the track index.
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item3 = playlist.getItem(index);
                            if (item3 != null) {
                                // describeItem gives "" for an item with neither title nor URI,
                                // which falls back to the default title.
                                String text = describeItem(item3);
                                if (text.length() == 0) {
                                    // Use a default message if no other description is available
                                    text = getString(R.string.listening_to,
                                            DefaultTitles.getTitle(this, defaultTitleIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                    // Show track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // The fetch itself starts in onPrepareDialog(3), which reads
                            // pendingItem.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and then play: a PLAY intent for AudioService is wrapped in a
                // PendingIntent and given to the cache service along with the download. A second
                // PendingIntent lets the playlist be reloaded from the same JSON file.
                case 11:
                    // Download the track and play it
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Distinct request codes keep these PendingIntents separate; with
                            // flags 0, an equal intent under the same code would return the
                            // existing PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist selectedPlaylist = playlist;
                            String trackTitle = item2.title;
                            Intent playTrackIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playTrackIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                            playTrackIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                            if (selectedPlaylist != null) {
                                playTrackIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", selectedPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100053_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playTrackIntent.putExtra("com.ixlevan.usarock.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Radio100053_PlaylistManager.createLoadIntent(this,
                                    "Radio100053_playlist.json");
                            playTrackIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent intentPending = PendingIntent.getService(this,
                                    requestCode, playTrackIntent, 0);
                            if (intentPending != null) {
                                // When bound, the cache service is called directly; otherwise the
                                // download is requested with a DOWNLOAD intent carrying the URI,
                                // autoplay and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, intentPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", intentPending);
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
                    break;

                case 12:
                    // Queue download request
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Queueing works through a service intent with autoplay off when the
                            // cache service is not bound.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.requestDownload(item2.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause, if the item is the current track of this playlist
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                case 17:
                    // Stop, if the item is the current track of this playlist
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent3);
                    }
                    break;

                // Resets the item's saved progress to 0. If it is the current track, playback is
                // stopped first, and the list is redrawn when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // The item is the current track
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Deletion also works through a service intent when the cache service
                            // is not bound.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCacheFile(item2.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognized group is consumed, even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Item ids are the track index and group ids match the table above; track info is offered
        // only for a non-null item.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same rule setRingtone enforces.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control button clicks dispatched by view id. Play restarts at the list's current index with
     * player type 3; pause and stop go to the service only when it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Start playback of the playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With this list in the service, previous and next are sent to the service.
                // Otherwise only the local selection moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle based on the current mode and confirms it with a toast.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through repeat modes.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Binds both services unless they are already bound or pending, registers the three local
     * receivers once each, then refreshes the controls from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound or requested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent names the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service messages
        if (audioReceiver == null) {
            IntentFilter radioServiceFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            radioServiceFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            radioServiceFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            radioServiceFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            radioServiceFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            radioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, radioServiceFilter);
            }
        }

        // Register receiver for setting ringtone messages
        if (setRingtoneReceiver == null) {
            // Receives the RINGTONE_SET and ERROR results of SetRingtoneService.
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        // Register receiver for PlaylistManager messages
        if (playlistReceiver == null) {
            // Listens for all five playlist manager results handled in PlaylistManagerReceiver.
            IntentFilter playlistManagerServiceFilter = new IntentFilter(
                    "com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerServiceFilter.addAction("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerServiceFilter.addAction("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerServiceFilter.addAction("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerServiceFilter.addAction("com.ixlevan.usarock.Radio100053.PlaylistManager.broadcast.ERROR");
            playlistManagerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerServiceFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Back from the background, an expandable list is brought up to date from the manager's
     * status: EXPANDED triggers a new expansion and SAVED reloads the file with the 24-hour limit.
     * Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100053_PlaylistManager.readStatus(this);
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
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio100053_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The flags are cleared with the unbind so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Receivers are unregistered and set to null so onStart registers new ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The time updates and the blinking start again once the service reconnects.
        if (timeView != null) {
            // Stops the one-second time updates; refreshPlaybackUi starts them again.
            timeView.removeCallbacks(progressRunner);
        }
        stopBlinking();
        // Dropping the views forces fresh lookups and makes the next refresh rewrite the title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Acts only while the service holds this activity's list. The now-playing title is written
     * only if the title view has not been looked up yet; the time and buttons are always updated,
     * and progress updates restart while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // Update title and time.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    final String timePlayed;
                    if (position != -1) {
                        timePlayed = TimeFormatter.format(position);
                    } else {
                        timePlayed = "0:00";
                    }
                    setTimeText(timePlayed);
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Keep updating the time while playing.
                            timeView.removeCallbacks(progressRunner);
                            timeView.postDelayed(progressRunner, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // Update play button.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Records the text even if the view cannot be found, so it can be saved and restored.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing this activity's list; in every other case the play
     * button shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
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

    /**
     * Set the playback mode and show a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both the activity's list and the service's list, since they can be
        // different objects, and saves it under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listFromService = null;
        if (audioService != null) {
            listFromService = audioService.getPlaylist();
        }
        if (listFromService != null) {
            listFromService.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Set the repeat mode and show a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The repeat mode goes through the service's setter, then to the local list, and is saved
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Show a message with a Toast.
     */
    private void showMessage(String message) {
        // Empty or null messages show nothing.
        if ((message != null) && (message.length() > 0)) {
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
     * The local `mode` starts null, so the branch always runs. The mode comes from the local list
     * first, then from the service, and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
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

    /**
     * Shuffle and repeat go to this named preferences file. The list position uses getPreferences,
     * which keeps a file specific to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Before the EXPAND request, a list built with the same folder, id and modes is stored in
        // the manager. The manager is then given the resource ids and file name and told to save
        // once it has expanded; the spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
        Intent loadIntent = new Intent("com.ixlevan.usarock.Radio100053.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100053_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100053/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newList = expander.build();
        Radio100053_PlaylistManager.setLoadedPlaylist(newList);

        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100053_track_files);
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100053_track_titles);
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100053_track_descriptions);
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100053_track_types);
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100053_playlist.json");
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * Update the playlist adapter. This is called whenever the playlist changes.
     */
    private void updateAdapter() {
        // Creates the adapter on the first call and swaps the list afterwards, restores the saved
        // scroll position, then runs pending auto-play with the same rule as onServiceConnected.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio100053));
        } else {
            PlaylistAdapter adapter2 = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {

                // Auto-play runs only if the service is stopped, or paused on another list, so
                // active playback is never interrupted.
                boolean current_is_from_playlist = playlist.isSameAs(audioService.getPlaylist());

                boolean play_now = false;
                if (audioService.isStopped()) {
                    play_now = true;
                } else {
                    if (audioService.isPaused() && !current_is_from_playlist) {
                        play_now = true;
                    }
                }

                if (play_now) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean current_is_from_playlist = playlist.isSameAs(audioService.getPlaylist());
                boolean play_now = false;
                if (audioService.isStopped()) {
                    play_now = true;
                } else {
                    if (audioService.isPaused() && !current_is_from_playlist) {
                        play_now = true;
                    }
                }

                if (play_now) {
                    playTrack(0);
                }
            } else {
                // No auto-play is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track current in the local list, then asks the service to play it. Without an
     * adapter or a bound service, only the current index changes.
     */
    private void playTrack(int track_idx) {
        AudioItem currentItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(track_idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, which holds the same list; a null item means
            // nothing is sent to the service.
            currentItem = (AudioItem) adapter.getItem(track_idx);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", track_idx);
                startService(playIntent);
                // Clearing the title view makes the next refreshPlaybackUi write the new track's
                // title.
                titleView = null;
                // When not yet bound, the play intent is also used to bind, and the connection
                // callback refreshes the UI; when bound, the UI is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED when the saved file is young enough, and
     * PLAYLIST_NOT_LOADED otherwise.
     */
    private void loadPlaylist(long ageThreshold) {
        Intent loadIntent = new Intent("com.ixlevan.usarock.Radio100053.PlaylistManager.action.LOAD", null,
                this, Radio100053_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100053_playlist.json");
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
        startService(loadIntent);
    }

    /**
     * Save the current playlist to a file.
     */
    private void savePlaylist() {
        // The manager reads the list from its static holder, so the list is stored there before
        // the SAVE request is sent.
        Intent saveIntent = new Intent("com.ixlevan.usarock.Radio100053.PlaylistManager.action.SAVE", null,
                this, Radio100053_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100053_playlist.json");
        Radio100053_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's playback
     * state and current track, in this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save these also.
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int trackIdx = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIdx);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved first row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * The expanded refresh action serves as the progress indicator; before the menu exists the
     * request is remembered in refreshPending.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // save pending until action menu created
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a finished expansion does not show progress in a menu
     * created later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves what onCreate restores under the same keys: pending info fetch, dialog content and
     * scroll, refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtml);

        // Save dialog state
        state.putBoolean("ShowingTrackInfo", infoShowing);
        if (infoShowing) {
            // The scroll offset is saved only while the dialog is open; otherwise onCreate reads
            // the default 0.
            if (infoView != null) {
                View scroller = infoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    infoScrollY = scroller.getScrollY();
                    state.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        // Save track info
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        // Save flag to start progress when action item is ready.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Save existence of refresh action item.
        state.putBoolean("NeedRefreshAction", refreshNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // State is restored in onCreate.
    }

    /**
     * True for a non-null string that differs from lastHtml; null is never new. Example: lastHtml
     * null and a URI gives true.
     */
    private boolean hasNewHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            if (html.equals(lastHtml)) {
                newHtml = false;
            } else {
                newHtml = true;
            }
        }
        return newHtml;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListen) {
        // The same listener serves both buttons and tells them apart by the button argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListen)
                .create()
                .show();
    }

    /**
     * Dialog 2 fills each info section and hides any heading, line and text whose value is empty.
     * Dialog 3 starts the fetch for pendingItem, choosing stream, asset or remote lookup.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        switch (whichDialog) {
            case 2:
                if (infoShowing) {
                    if (infoView != null) {
                        TextView tv = null;
                        tv = (TextView) infoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if ((infoTitle != null) && (infoTitle.length() > 0)) {
                                tv.setText(infoTitle);
                            } else {
                                // A track with no title still gets a placeholder so the dialog
                                // never opens blank.
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = infoView.findViewById(R.id.artist_heading);
                        View line = infoView.findViewById(R.id.artist_line);
                        tv = (TextView) infoView.findViewById(R.id.artist_text);
                        if ((infoArtist != null) && (infoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        tv = (TextView) infoView.findViewById(R.id.album_text);
                        if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        tv = (TextView) infoView.findViewById(R.id.year_text);
                        if ((infoYear != null) && (infoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        tv = (TextView) infoView.findViewById(R.id.description_text);
                        if ((infoDescription != null) && (infoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // Restores the saved scroll only after layout, because the
                                // description's height is not known before then.
                                final ScrollView scroller = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch stream status unless their URI equals lastHtml; in that
                    // case the dialog opens with an empty status.
                    if (item.type.isLiveStream()) {
                        boolean fetchInfo = hasNewHtml(item.uri);

                        if (fetchInfo) {
                            pendingItem = item;
                            Radio100053StreamStatusListener listener = new Radio100053StreamStatusListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio100053TrackInfoCallback listener = new Radio100053TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String asset_name = item.uri;
                                // Falls back to the same folder onCreate uses when there is no
                                // playlist; asset names are resolved relative to that folder.
                                String audioFolder = (playlist != null) ? playlist.folder : "Radio100053/radio_playlist_9";
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    asset_name = audioFolder + "/" + asset_name;
                                }
                                AssetFileDescriptor asset = getAssets().openFd(asset_name);
                                task.execute(new AssetFileDescriptor[]{asset});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100053ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item, the error runnable is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Radio100053TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called by the info callbacks with the result. It clears the pending fetch, then on the main
     * thread removes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String empty = "";
                    String lineSep = System.getProperty("line.separator");
                    // Compared by reference with StreamStatus.empty().
                    if ((info != null) && (info != StreamStatus.empty())) {
                        // A non-empty song title from the stream is added below the item title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Builds the stream status block from the online flag and the listener,
                        // peak, maximum and bitrate values, one per line.
                        String statusText = getString(info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenerText = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
                        StringBuilder buf = new StringBuilder();
                        buf.append(statusText).append(lineSep).append(listenerText).append(lineSep).append(peakText).append(lineSep).
                                append(maxText).append(lineSep).append(bitrateText);
                        infoShoutcast = buf.toString();
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = empty;
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden;
                    // the description comes from the item.
                    infoArtist = empty;
                    infoAlbum = empty;
                    infoYear = empty;
                    infoDescription = item.description;
                    // A new dialog always opens at the top.
                    infoScrollY = 0;
                    infoShowing = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list position.
        saveListState();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True when the bound service holds a list equal to this activity's, even while paused or
     * stopped; it says whose list the service has, not whether audio is playing.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null) {
            if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

}
