/*
 * Runs a radio screen that lists a playlist of streams and tracks, plays them through a bound
 * AudioService and keeps their cache states in step through a bound AudioCacheService. The
 * playlist comes one of two ways. When the resource arrays are expandable, onCreate asks
 * Radio100066_PlaylistManager to load or expand it, and PlaylistManagerReceiver collects the
 * result from getCurrentPlaylist(). Otherwise onCreate builds it at once from the resource arrays.
 * Playback commands go to the service as intents, and its local broadcasts come back through
 * AudioServiceReceiver to update the title, time, seek bar and play/pause buttons. Bindings and
 * receivers are set up in onStart and released in onStop. Track info, ringtone and permission
 * flows run through managed dialogs, background tasks and activity results that share the pending*
 * fields.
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
import android.content.res.Resources;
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
 * The local playlist and the service's copy are kept in step through isSameAs(); most playback
 * actions reach the service only while the two match.
 */
public class Radio100066 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Managed dialog id for the finished track info. onCreateDialog inflates trackInfoView once,
     * and onPrepareDialog fills it from the trackInfo* fields each time the dialog is shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id whose onPrepareDialog starts the track info fetch for
     * pendingTrackInfoItem. Calling removeDialog with this id lets the next showDialog rebuild the
     * dialog and start a fresh fetch.
     */
    private final static int DIALOG_INFO_PROGRESS = 3;  // Progress indicator

    /**
     * Set by onToolbarSwatchReady only when it is passed a primary colour other than -1, and used
     * as the background of the music_controls layout.
     */
    private int toolbarColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Holds the last text given to setTitleText. It is saved under "StatusText" so a recreated
     * activity shows the same title, and it is compared with the no_track string to decide whether
     * a stop should clear the title.
     */
    private String statusText;
    /**
     * Saved scroll offset of the track info description. showTrackInfo resets it to 0,
     * onSaveInstanceState reads it from the live ScrollView, and onPrepareDialog scrolls back to
     * it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;

    /**
     * May be swapped for the service's own instance in onServiceConnected, or for the manager's
     * container when a load or expansion finishes. Code that holds an older reference can
     * therefore see a different object than this field.
     */
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It selects the
     * manager load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the service and playlist are both available. onCreate sets it
     * only on a fresh launch that did not come from a notification, and refreshAdapter or
     * onServiceConnected clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is on screen. It is saved with the instance state so the
     * dialog and its playlist load can be brought back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean refreshAvailable;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the spinner once the item is created.
     */
    private boolean refreshSpinning;

    /**
     * Item whose track info is being fetched. It is parcelled into the saved state under
     * "GettingTrackInfo", so a restart during a fetch marks track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI treated as known bad by hasNewHtml, which then skips the stream status fetch for it.
     * Being volatile, a write to it from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no title index has been picked yet; onCreate fills it from DefaultTitles. The index
     * supplies the fallback "listening to" title for sharing.
     */
    int themeId = -1;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int toolbarTintColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, and -1 for none. It is
     * stored before any permission prompt so the asynchronous callbacks know what to do.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * audioBound is true only between onServiceConnected and a disconnect or onStop. bindRequested
     * covers the gap after bindService and before connection, and it stops onStart from binding a
     * second time.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * them again before acting. With these values, only share is offered among the sound options.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private boolean timeBlinkVisible = false;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * activity. showTrackInfo and the info error path use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation captured in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 for none.
     * Whichever of onServiceConnected or refreshAdapter first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. On connect it takes the service instance from the
     * binder, reconciles playlists, then performs any auto-play that had to wait for the binding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() may yield null, which the null checks below handle.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // Sync track title, current time and play/pause buttons with the service.
            updatePlaybackUi();

            // A paused service keeps the time display steady rather than blinking.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.stop();
                    }
                }
            }

            // Without both objects there is nothing to reconcile. If the playlist arrives later,
            // refreshAdapter performs the pending auto-play.
            if (playlist == null || audioService == null) {
                return;
            }

            // An empty or missing service playlist is replaced with ours. A matching one replaces
            // ours, so that the adapter and this activity see the service's current index and
            // state. A different one is left alone, because the service is then working on another
            // list.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            else {
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // Handle auto-play requested in onCreate now that the service is bound.
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // mayPlay example: a stopped service gives true. A service paused on some other list
            // gives true. A service paused on this list gives false, so the listener's paused spot
            // is kept, and a service that is playing also gives false. An explicit track takes
            // precedence over the generic track 0 request, and both requests are cleared here so
            // auto-play happens at most once from this path.
            if (autoPlayTrack >= 0) {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (mayPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy drops it.
            audioBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Connection for the cache service. Each connect selects the cache files and starts a
     * CacheSyncTask, which needs audioCacheService to be set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared "audio_cache.dat" is selected first, and only then is the activity's own
            // "Radio100066_cache.dat" passed to mergeCacheFile.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100066_cache.dat");
            // The task reads playlist and service fields through its activity field, so that field
            // is set before execute(). onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100066.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Stopping the blinker leaves
     * whichever visibility was last set, so callers that stop it set VISIBLE themselves when
     * needed.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
        }
    });

    /**
     * Updates progress indicator and time code while playing track.
     */
    private Runnable progressUpdater =  new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            // There are both a seek bar and time in title bar
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position, and the time shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Call self again in one second unless playback is complete.
                if (audioService.isPlaying()) {
                    // Rescheduled on the seek bar while the service reports playing; once it
                    // stops, the loop ends until updatePlaybackUi posts it again.
                    seekBar.postDelayed(this, 1000);
                }
            }

            // There is only a time indicator in title bar
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                // Call self again in one second unless playback is complete.
                if (audioService.isPlaying()) {
                    // This branch posts on the time view. onStop removes callbacks only from
                    // currentTimeView.
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share and "now playing" text for an item. Example: title "Song", artist "A", no
     * album, year "1999" and a remote URI "u" give "Song (A, 1999) u", wrapped in the listening_to
     * format. With an empty title, the URI alone is used and nothing else is appended.
     */
    private String getNowPlayingText(AudioItem item) {

        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
            else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                trackTitle = title;
                // The parenthesised part joins whichever of artist, album and year are non-empty
                // with ", ". For example, album "B" alone gives " (B)", and album "B" with year
                // "2001" gives " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Append the stream URL
                if (item.isRemote()) {
                    // Reached only when the title is non-empty, so a remote URI is never appended
                    // twice.
                    String url = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += url;
                }
            }
        }

        // A null item, or one with neither title nor URL, gives an empty string, so the callers
        // fall back to the default title.
        return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //===============================================================================
    //
    // Top menu
    //
    //===============================================================================

    // Called at the start of the visible lifetime.
    @Override
    public void onStart(){
        super.onStart();

        // Re-read on every start so a preference changed elsewhere takes effect on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind for playback.
        if (!audioBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again. onStop unbinds when either flag is set.
            bindRequested = true;
            // The bind intent carries the START action and player type 3, the same type this
            // activity assigns to audioService.playerType everywhere else.
            Intent bindIntent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // Stores bindService's return value, so a bind that fails leaves cacheBound false and
            // onStop does not unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver to listen for state changes.
        if (audioServiceReceiver == null) {

            // Register a broadcast receiver to listen for state changes
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");

            // Now playing text
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");

            // Track position
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");

            // Track has changed
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");

            // Error message
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls all three, so every start registers once. localBroadcastManager is set in
            // onCreate, which runs before onStart.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver to listen for ringtone results.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");

            // Error message
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for when playlist has been loaded or saved
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already bound from an earlier start, the title, time and buttons are
        // refreshed now rather than waiting for a broadcast.
        updatePlaybackUi();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the playlist JSON file. onCreate passes 0 when track info
     * was pending and 24 hours otherwise, and onRestart passes 24 hours. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.ixlevan.usarock.Radio100066.PlaylistManager.action.LOAD", null, this, Radio100066_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100066_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    /**
     * Class names of possible parent activities come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome of a track info fetch and shows it in the track info dialog. Because
     * all view work is posted to handler, the method can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {

        // Cleared first, so a restart after this point no longer sees a fetch in progress and does
        // not start another.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_INFO_PROGRESS);

                    String separator = System.getProperty("line.separator");

                    // Without stream status, the dialog gets the item title alone and no status
                    // section. With status, the song title goes under the item title after a blank
                    // line; for example "Station" and "Tune" give "Station", an empty line, then
                    // "Tune".
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;

                        // A non-zero online field shows the online text.
                        String status = info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        String curListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines result: status, current and unique listeners, peak, maximum
                        // and bitrate, each separated by the platform line separator.
                        String tmpShoutcast = status;
                        tmpShoutcast += separator + curListeners;
                        tmpShoutcast += separator + peakListeners;
                        tmpShoutcast += separator + maxListeners;
                        tmpShoutcast += separator + bitrate;
                        trackInfoShoutcast = tmpShoutcast;
                    }

                    // Use static title and variable-length description only
                    trackInfoArtist = "";
                    // With artist, album and year empty, onPrepareDialog hides those three
                    // sections, and the description scroll starts at the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills managed dialogs just before they appear. For DIALOG_TRACK_INFO it copies the
     * trackInfo* fields into the view. For DIALOG_INFO_PROGRESS it starts the background fetch
     * whose listener later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // trackInfoView exists only after onCreateDialog has built DIALOG_TRACK_INFO, and
        // showingTrackInfo keeps a stale dialog from being refilled.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView textView;
            View view;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String msg = !(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                textView.setText(msg);
            }

            // Each section (artist, album, year, stream status, description) has a heading, a
            // divider line and a text view. All three are visible when the text is non-empty and
            // GONE otherwise, and any of them may be missing from the layout.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View view2 = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            view2 = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (!(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            view2 = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (!(trackInfoYear == null || trackInfoYear.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            view2 = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (!(trackInfoDescription == null || trackInfoDescription.length() <= 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll description to saved position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted, so the scroll runs after the new description has been laid out;
                    // before layout the ScrollView has no content height to scroll within.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_INFO_PROGRESS) {
            // Live streams get a StreamInfoTask unless their URI is known bad, in which case the
            // dialog shows at once with empty status. Other items are read as bundled assets
            // through an AssetInfoTask, or fetched by URI through a RemoteInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                if (item.type.isLiveStream()) {

                    // Only run if this stream isn't known bad already
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(new Radio100066StreamStatusListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                }
                else {
                    // Non-stream items go through Radio100066TrackInfoCallback, which is given
                    // this activity and the item.
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Radio100066TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask taskFile = new AssetInfoTask(listener);
                        trackInfoTask = taskFile;
                        try {
                            AssetFileDescriptor passData = null;
                            String fileName = item.uri;
                            // Example: URI "a.mp3" with folder "Radio100066/radio_playlist_22"
                            // opens "Radio100066/radio_playlist_22/a.mp3". A null or empty folder
                            // leaves the URI as given.
                            String folder = (playlist != null) ? playlist.folder : "Radio100066/radio_playlist_22";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            passData = getAssets().openFd(fileName);
                            taskFile.execute(passData);
                        }
                        catch (IOException e) {
                            // On failure the pending state is cleared, so a later restart does not
                            // retry. The progress dialog is removed and an error toast is shown
                            // through handler, and the method returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_INFO_PROGRESS);
                                        Toast.makeText(Radio100066.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            return;
                        }
                    }
                    else {
                        RemoteInfoTask taskUrl = new RemoteInfoTask(listener);
                        trackInfoTask = taskUrl;
                        taskUrl.execute(item.uri);
                    }
                }

            }
            else {
                // With no pending item the progress dialog is removed and a toast is shown.
                if (handler != null) {
                    // With no pending item, the error runnable clears the progress dialog. This
                    // happens, for example, when the dialog is shown again after a restore that
                    // saved no item.
                    handler.post(new Radio100066TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Returns false for a null URL and for the URL last marked bad, and true for anything else.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Each managed dialog is built once and reused until removeDialog. The track info view is kept
     * in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent; the AlertDialog attaches it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both OK and cancel clear showingTrackInfo, so a dismissed
                                    // dialog is neither refilled nor restored after recreation.
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                    });
                dialog = builder.create();
                break;

            case DIALOG_INFO_PROGRESS:
                // Indeterminate, because none of the info tasks reports progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           // Cancelling interrupts the running task and clears the pending item.
                           // The dialog is then removed so the next request builds a new one,
                           // whose onPrepareDialog starts a new fetch. When no task is running,
                           // cancelling only dismisses it.
                           if (trackInfoTask != null) {
                               trackInfoTask.cancel(true);
                               trackInfoTask = null;
                               pendingTrackInfoItem = null;
                               removeDialog(DIALOG_INFO_PROGRESS);
                           }
                       }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * textColor -1 means "take the text colour of the resolved toolbar theme"; any other value is
     * used directly. The resulting toolbarTintColor is applied to the play, pause and stop icons
     * and to the title and time text.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A resolved theme of 0 means the attribute is not set, and the previous tint is kept.
            if (theme != 0) {
                toolbarTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            toolbarTintColor = textColor;
        }

        // Derive the text color from the toolbar theme and tint color.
        toolbarTextColor = toolbarTintColor;
        // toolbarTextColor starts as the tint and is replaced by the theme's tint colour when a
        // toolbar theme resolves.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarTintColor);
        }

        // Any of these views may be missing from the inflated controls, so each one is checked for
        // null before it is tinted.
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch colour, so the controls keep their background, but the text colour is
        // still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before onStart runs, because that method registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100066_activity_title);

        // Show controls for streams
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the radio layout. setInflatedId(-1) keeps the
        // inflated root's own id instead of replacing it, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View content = stub.inflate();
            if (content == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set play button callback
        if (playButton == null) {
            // Looked up only after the stub inflates, since the buttons live in the inflated
            // controls. Each listener is attached only when the layout has that button.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set pause button callback
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set stop button callback
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reached on every creation, but a value that is already set is left as it is.
        if (themeId == -1) {
            themeId = DefaultTitles.getDefaultIndex(this);
        }

        // True when track info was showing or being fetched before a restart.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the dialog was showing, and also, through the check
            // below, when a fetch was still running. It is used below to force a fresh playlist
            // load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                setTitleText(statusText);
            }

            // Restore saved views to correct state
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If from intent, get auto-play track
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch; after recreation the saved state wins, so
        // auto-play is not repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launcher start gives true. A start from a notification gives false, so the
        // current playback is left alone. Any recreation also gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load playlist or expand it.
        if (!Radio100066_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the manager is idle. An expandable playlist is loaded asynchronously,
            // and any other playlist is built synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100066_track_types, R.array.Radio100066_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                if (showingTrackInfo || trackInfoPending) {
                    // A max age of 0 is passed when track info was showing or pending; otherwise
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                    startPlaylistLoad(0);
                }
                else {
                    startPlaylistLoad(24 * 60 * 60 * 1000);  // 24 hours
                }
            }
            else {
                // Built straight from the four resource arrays in the fixed folder, with automatic
                // source, the current shuffle mode and repeat off. Its id is this class name,
                // which the manager path also uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100066/radio_playlist_22";
                Playlist.PlaylistExpander config = expander.withResources(
                    this,
                    R.array.Radio100066_track_files,
                    R.array.Radio100066_track_titles,
                    R.array.Radio100066_track_descriptions,
                    R.array.Radio100066_track_types
                );
                config.source = Playlist.PlaylistSource.AUTOMATIC;
                config.shuffleMode = getPlaylistMode();
                config.repeatMode = Playlist.RepeatMode.OFF;
                config.id = getClass().getName();
                // With the playlist ready at once, refreshAdapter attaches it and handles
                // auto-play if the service is already bound.
                playlist = config.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy, and its broadcast will deliver the playlist. The expandable
            // flag is recomputed only on a fresh start, because recreation restored it. The
            // spinner runs only while an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100066_track_types, R.array.Radio100066_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio100066_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // This allows volume control keys to work.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation at activity creation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read only when a default display is returned.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colours right away; onToolbarSwatchReady may apply a swatch later.
        applyToolbarTheme(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled with interruption, so its listener does not post work
        // for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference and the blinker are released before super.onDestroy; the binding
        // itself was released in onStop.
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Second step of the sound flow, after write-settings access. requestType 1, 2 or 3 maps to
     * ringtone, notification or alarm. The same number is the permission request code, so
     * onRequestPermissionsResult cases 1 to 3 can finish the job with pendingItemIndex.
     */
    private void setRingtoneWithPermission(final int requestType, final int position) {

        // Save for when called back by system
        pendingRequestType = requestType;
        // Stored before any prompt, since the dialog and permission callbacks arrive later and
        // have only these fields to go on.
        pendingItemIndex = position;

        // Storage write access is needed before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the user must confirm a dialog first.
            // Negative, other buttons and cancel all reset the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field set above, which matches requestType
                                // unless another request overwrote it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                    Radio100066.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType
                                );
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale, the system prompt is shown directly, and the result goes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    Radio100066.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType
                );
            }
        }
        else {
            // With permission already granted, the sound is set immediately. The pending fields
            // are then reset, because no callback will follow.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Values other than 1 to 3 fall through the switch and only reset the pending fields.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with the share icon; when disabled, it is
        // removed from the menu.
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

        // refreshMenuItem is kept only when refresh is offered, so a later startRefreshSpinner can
        // act on it. A spinner that was requested earlier is started now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items; the false argument is passed as it stands.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: // Start sharing dialog
                {
                    String album = "";
                    // Share text is picked in order: the service's now-playing text while it has a
                    // track (with a remote item's URI appended), then the playlist's current item
                    // through getNowPlayingText, then "listening to" with the default title.
                    // Now-playing text equal to no_track counts as empty.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();

                        album = (title != null && title.length() > 0)
                                && !title.equals(getString(R.string.no_track))
                                ? getString(R.string.listening_to, title)
                                : "";

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isRemote()) {
                            if (album.length() > 0) {
                                album += " ";
                            }
                            album += item2.uri;
                        }
                    }
                    else  if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Reached only when the service has no track and the playlist has a
                        // current index, i.e. not -1.
                        AudioItem item2 = playlist.getCurrentItem();
                        album = getNowPlayingText(item2);
                    }
                    if (album.length() == 0) {
                        album = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeId));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, album);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so after the mode change the item also goes
            // to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Sends the service's stop action. The item counts as handled even when no service is
            // bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Read from the activity title string on each call.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio100066_activity_title);
        return title;
    }

    //===============================================================================
    //
    // Track context menu
    //
    //===============================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Nothing is added for a missing playlist or an out-of-range position. Each entry's group
        // id names the action and its item id carries the position, and onContextItemSelected
        // reads both.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the position has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Hide ringtone option if phone has no telephony radio.
        if (showRingtoneItem) {
            // The ringtone entry also requires a telephony radio; notification and alarm sounds do
            // not.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the menu item's group id. The item id is the playlist position, and -1 goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        Intent intent = null;

        final int position = item.getItemId();
        // -1 marks items without a position, so they are passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are handled here
        // as well.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:  // Set ringtone
                if (showRingtoneItem) {
                    // Write-settings access comes first. Without it,
                    // requestWriteSettingsPermission opens the system screen, and onActivityResult
                    // resumes through setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:  // Set notification sound
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:  // Set alarm sound
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:  // Share
                if (!showShareItem) {
                    break;
                }

                // An item whose text comes out empty is shared as "listening to" with the default
                // title.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        String title = getNowPlayingText(item2);

                        String url = title.length() == 0
                                ? getString(R.string.listening_to, DefaultTitles.getTitle(this, themeId))
                                : title;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, url);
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
                break;

            case 6:  // Track info
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_INFO_PROGRESS);
                    }
                }
                break;
            }

            case 11:  // Download to cache and play
            {
                // Only downloadable items that are not live streams can be cached; anything else
                // makes the case do nothing.
                if (playlist == null) {
                    break;
                }

                AudioItem item2 = playlist.getItem(position);

                // Check for existence
                if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
                    break;
                }

                // Two separate request codes come from RequestCodes.next(), so the load and play
                // PendingIntents stay distinct rather than being matched as the same
                // PendingIntent.
                int requestCode = RequestCodes.next();
                Playlist playlist2 = playlist;
                String title = item2.title;

                Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

                // The play intent carries the playlist id, the manager's prefs prefix and the
                // title, so the service can start the right track once the download finishes.
                if (playlist2 != null) {
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlist2.id);
                }

                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100066_PlaylistManager.getPrefsPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                }

                Intent loadIntent = Radio100066_PlaylistManager.createLoadIntent(this, "Radio100066_playlist.json");

                // Playlist load
                PendingIntent piLoad = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                // A PendingIntent for loading the playlist file rides inside the play intent.
                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", piLoad);

                // The cache service fires piPlay once the download is done. A null result shows an
                // error toast instead.
                PendingIntent piPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (piPlay != null) {
                    // When bound, the cache service is called directly; otherwise a DOWNLOAD
                    // intent to it is started with the application context and the autoplay
                    // extras.
                    if (audioCacheService != null) {
                        audioCacheService.download(item2.uri, false, true, piPlay);
                    }
                    else {
                        intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", piPlay);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 12:  // Download to cache
            {
                if (playlist == null) {
                    break;
                }

                AudioItem item2 = playlist.getItem(position);

                // Check for existence
                if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
                    break;
                }

                // A plain download without autoplay, following the same bound-or-intent choice.
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(item2.uri);
                }
                else {
                    intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                    intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case 13:  // Cancel download
            {
                if (playlist == null) {
                    break;
                }
                // Cancelling is done only through a bound cache service; when it is unbound,
                // nothing happens.
                if (audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            case 14:  // Play context menu like normal row click
            case 15:
                // Both entries behave like a row click.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:  // Pause
                if (audioService != null && playlist != null) {
                    // Acts only when the service holds this playlist and the position is its
                    // current index. For example, with current index 2, pausing position 2 sends
                    // the pause action and position 3 does nothing.
                    boolean stopSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stopSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    boolean stopSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stopSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:  // Reset
                if (audioService != null && playlist != null) {
                    boolean stopSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stopSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // For the current track, playback stops and the saved progress resets to
                        // 0. For any other track, only the progress resets, and only when the
                        // cache service is bound.
                        audioService.stopPlayback();
                        boolean doUpdates = true;

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        if (doUpdates) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else {
                        boolean doUpdates = false;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            doUpdates = true;
                        }
                        if (doUpdates) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:  // Delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            // Deletes directly when bound; otherwise a DELETE intent is started
                            // with the application context.
                            audioCacheService.deleteCacheFile(item2.uri);
                        }
                        else {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    //===============================================================================
    //
    // Playlist selection adapter
    //
    //===============================================================================

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Reload or expand the playlist when coming back to the activity
    @Override
    protected void onRestart(){
        super.onRestart();
        // Only an expandable playlist is refreshed on return. The ad is refreshed as well.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Status tells us what the playlist manager did last.
            PlaylistStatus status = Radio100066_PlaylistManager.readStatus(this);
            // EXPANDED re-runs the expansion, SAVED reloads the file if it is less than 24 hours
            // old, and any other status leaves the current playlist.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                // Time limit on how recent database must be.
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the list position and playback state are in preferences even if
        // the process is killed after this.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is retained.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object instance = super.onRetainCustomNonConfigurationInstance();

        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Detach audio service when app is stopped.
    @Override
    public void onStop(){
        super.onStop();

        // Save playlist unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding it,
            // so its own work is not interrupted.
            if (!Radio100066_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the background loop at its next isCancelled() check, and onPostExecute
        // then skips the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service.
        if (audioBound || bindRequested) {
            // bindRequested also covers a bind still waiting for its connection, so that pending
            // binding is released as well.
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }

        // cacheBound is true only when bindService succeeded, so only a successful binding is
        // released here.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // All three receivers are unregistered and nulled, so the next onStart registers them
        // again.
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

        if (currentTimeView != null) {
            // Stops the one-second progress loop that was posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Nulling the title view makes updatePlaybackUi set the title again on the next start, and
        // both views are looked up again lazily.
        trackTitleView = null;
        seekBar = null;

        // Make sure spinner doesn't persist across activities
        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate reads it back to restart the fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is showing;
        // otherwise it is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shared preferences file named "com.ixlevan.usarock.AudioActivity". The shuffle and repeat
     * modes are written here.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The shuffle mode comes from the playlist if there is one, then from the service, and
     * otherwise it is SEQUENTIAL.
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
     * Always OFF, so every load or expansion in PlaylistManagerReceiver resets the playlist's
     * repeat mode to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which can be
     * different objects. The mode's name is stored under "PLAYLIST_MODE", and a toast is shown
     * only for a non-empty message; menu items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
                // commit() writes synchronously, so the mode is on disk before the method returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, then stores its name
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the index saved by savePlaybackState, or to 0 when none was saved, in the
     * per-activity preferences.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    // Saves list position, playback state and current track.
    private void savePlaybackState() {

        // Returns early until onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, returned when no row is fully visible (for example an empty list), is
        // stored as 0.
        int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePos == RecyclerView.NO_POSITION) {
            firstVisiblePos = 0;
        }

        // Per-activity preferences; the shuffle and repeat modes go to the separate
        // com.ixlevan.usarock.AudioActivity file from getPrefs.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePos);
                if (playlist != null) {
                    // The playlist's playback state name and current index are stored together
                    // with the scroll index.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            // Play hands the local playlist to the service and sends the play action with the
            // current index, or with 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
            {
                // When the service holds this playlist, it moves to the previous or next track
                // itself. Otherwise only the local index moves, and the list is redrawn to show
                // the new current row.
                boolean isCurrent = isPlayingThisPlaylist();
                if (isCurrent) {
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
                break;
            }

            case R.id.next:
                if (isPlayingThisPlaylist()) {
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

                break;

            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes and shows the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The mode is read from the
                // playlist, or is OFF when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (repeatMode) {

                    // Change OFF to repeat current track only
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    // Change from current to all tracks
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    // Change from all tracks to OFF
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
            }
        }
    }

    /**
     * A receiver with an empty onReceive, so any broadcast it gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are not handled by this activity.
        }
    }

    /**
     * Despite the name, only compares playlists with isSameAs; it is also true while the service
     * is paused or stopped on this list, and false with no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isCurrent = false;
        if (audioService != null) {
            isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }
        return isCurrent;
    }

    // Show pause instead of play while this playlist is playing
    private void updatePlayPauseButtons(boolean show) {

        // Toggle when playing and playing same playlist
        show = show && isPlayingThisPlaylist();
        // The pause button shows only when show is true and the service holds this list. For
        // example, while another list plays, this screen shows play.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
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
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts an asynchronous rebuild of the playlist from the resource arrays. An empty container
     * with the settings is placed in the manager's static slot first, so the manager can fill it.
     * The manager saves the result after expanding and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usarock.Radio100066.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100066_PlaylistManager.class);

        // Build "empty" container
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.folder = "Radio100066/radio_playlist_22";
        config.source = Playlist.PlaylistSource.AUTOMATIC;
        config.shuffleMode = getPlaylistMode();
        config.repeatMode = Playlist.RepeatMode.OFF;
        config.id = getClass().getName();

        // Same folder, source, shuffle, repeat and id as the synchronous build in onCreate, so the
        // two paths produce matching playlists.
        Playlist container = config.build();
        Radio100066_PlaylistManager.setCurrentPlaylist(container);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100066_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100066_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100066_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100066_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100066_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.ixlevan.usarock.Radio100066.PlaylistManager.action.SAVE", null, this, Radio100066_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100066_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is set before the SAVE
        // service starts. The field may still be null at this point.
        Radio100066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both callers newPlaylist is the same object already stored in playlist. With no
        // service playlist, only setPlaylist and the player type run at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparison.
                Playlist.prepare();
                // Only a service playlist that differs from the new one is reconciled, and only
                // while isSameAs() still ties the two together; otherwise the method returns early
                // and leaves the service's list in place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it points at the item the service is
                    // on. Otherwise the item is looked up in the new list, first by indexOf and
                    // then by URI. Example: a current item with URI "x" at position 4 of the new
                    // list sets index 4.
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so that rows and buttons reflect what is
                // really happening.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Attaches the playlist to the list and handles pending auto-play
    private void refreshAdapter() {

        // Called before onCreate sets recyclerView would do nothing.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,               // Context
                    this,               // Click listener
                    this,               // Context menu listener
                    playlist,           // Playlist
                    R.layout.audio_list_row_radio100066
            ));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the position saved by the last savePlaybackState.
        restoreScrollPosition();

        // Perform auto-play that was delayed until the playlist was loaded.
        if (playlist != null && audioService != null) {

            // Auto-play is only attempted once.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);

                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on some other list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service are present, whether or not playback
            // started, so the request is never acted on twice.
            autoPlayPending = false;
        }
    }

    //================================================================================
    //
    // Service broadcast Receiver
    //
    //================================================================================

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * Receives state, position, title, track and error broadcasts from the audio service.
     * Registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Do nothing for other playlists
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this playlist, whatever its
            // playback state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the extra to be the exact name of a PlaybackState constant; a
                // null or unknown name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Paused shows play and stops the blinker; the time keeps whatever visibility
                    // the last tick left.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        break;

                    // Playing refreshes the title and time, shows pause, and makes the time steady
                    // and visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the bar and time, shows play and starts blinking. The title
                    // is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText is null or already no_track, then the title is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the service's title and pause, and blinks the time from
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // Redraws the rows after any state change so the current row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Change progress bar
            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            // Update the track title
            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped, other text
                // becomes empty unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // Clear the text when stopped.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        boolean hide = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (hide) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }

            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Show the error message
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message is ignored.
                String error = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and sends play with that index. If
     * the service is not bound, it binds with the play intent so the UI refreshes on connect.
     */
    private void playTrack(int position) {

        // Set the playlist current position.
        if (playlist != null) {
            // The index is set even without a service, so the row is selected in the list.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; a missing adapter or item stops the method before
        // anything is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            // setPlaylist comes before the play intent, so the index in the intent refers to this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Refresh view
            trackTitleView = null;
            // Not yet bound, then onServiceConnected will run updatePlaybackUi; otherwise it runs
            // now. trackTitleView was nulled so the title is set again.
            if (!audioBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the text in statusText and shows it if the title view can be found; the view is looked
     * up once and cached.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Background pass that brings cache entries for the playlist's tracks in line with the files
     * and with the service. It reads activity fields on a worker thread and returns whether
     * anything changed, so the list is redrawn once on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(); cacheServiceConnection assigns it.
         */
        Radio100066 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // Copied once into locals, so the whole pass uses the same objects.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Returns false without changes until both a playlist and a bound cache service exist.
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }

            // Get the current download mode
            boolean onWifi = NetworkState.isStorageReady();
            // A flag is treated as valid only when onWifi is true and the cache file exists.
            // autoDownload gates the starting of queued downloads.
            boolean autoDownload = NetworkState.isAvailable();

            boolean changed = false;

            // Update cache states of the playlist's tracks.
            if (audioService != null) {
                // When the service holds some other list, the placeholder from AudioItem.empty()
                // stands in for the current item. Playback states are written only when isCurrent
                // holds.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                AudioItem currentItem = isCurrent
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = playlist.size();
                // Checks isCancelled() before each item, so onStop's cancel ends the loop early.
                for (int position = 0; position < count && !isCancelled(); position++) {
                    AudioItem item = playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentItem);

                    // Check cache and remove states as necessary
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // Flag rules: a flagged item whose check fails is unflagged, and one that
                        // passes is left alone. An unflagged item in DOWNLOADED is flagged if the
                        // check passes and reset to NONE if it fails.
                        if (cacheItem.flagged) {

                            // Remove flag if no longer allowed or no file
                            boolean flaggedValid = onWifi
                                    && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (!flaggedValid) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }

                        // No flag set and downloaded state exists
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean unflaggedValid = onWifi
                                    && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (unflaggedValid) {
                                activity.audioCacheService.setItemFlag(url, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // Start queued downloads if auto-download is allowed
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // The state read here is the one before any changes in this pass. QUEUED
                        // items start downloading when autoDownload allows it. PLAYING or
                        // STREAMING on any track other than the service's current one becomes
                        // STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isCurrent || !isCurrentTrack) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Only the current track gets a playback state
                    if (!isCurrent || !isCurrentTrack) {
                        continue;
                    }

                    CacheItem.CacheState state;
                    // Only the service's current track on this list gets STREAMING, PLAYING or
                    // PAUSED; a stopped service leaves its state unchanged.
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                            state = CacheItem.CacheState.STREAMING;
                            activity.audioCacheService.setItemStatus(url, state);
                            changed = true;
                        }
                        else {
                            state = CacheItem.CacheState.PLAYING;
                            activity.audioCacheService.setItemStatus(url, state);
                            changed = true;
                        }
                    }
                    else if (audioService.isPaused()) {
                        state = CacheItem.CacheState.PAUSED;
                        activity.audioCacheService.setItemStatus(url, state);
                        changed = true;
                    }
                }
            }

            // No audio service, just do checks on downloaded items.
            else {
                // Without a service, only the flag rules apply and playback states are not
                // touched.
                int count = playlist.size();
                for (int position = 0; position < count && !isCancelled(); position++) {
                    AudioItem item = playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    // Check cache and remove states as necessary
                    if (!activity.audioCacheService.isDownloaded(url)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                    if (cacheItem.flagged) {

                        // Remove flag if no longer allowed or no file
                        boolean flaggedValid = onWifi
                                && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                        if (!flaggedValid) {
                            activity.audioCacheService.setItemFlag(url, false);
                            changed = true;
                        }
                    }

                    // No flag set and downloaded state exists
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean unflaggedValid = onWifi
                                && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                        if (unflaggedValid) {
                            activity.audioCacheService.setItemFlag(url, true);
                        }
                        else {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //======================================================================
    //
    // Playlist broadcasts
    //
    //======================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's outcomes. A load or expansion hands its playlist over through
         * getCurrentPlaylist(), a missing file triggers an expansion, and an expansion error stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Playlist loaded from file
            if ("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or held the old one.
                boolean matchesService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null container leaves the current playlist unchanged.
                Playlist container = Radio100066_PlaylistManager.getCurrentPlaylist();
                if (container != null) {
                    playlist = container;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciled with the service first, then shown, then written back through
                    // savePlaylist.
                    syncServicePlaylist(playlist);

                    // Refresh playlist adapter immediately
                    refreshAdapter();

                    // Save changes to playlist database
                    savePlaylist();

                    // Force service to use playlist
                    if (matchesService) {
                        // When the service had no list or the old one, it is given the new one
                        // even if syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        boolean isCurrent = isPlayingThisPlaylist();
                        if (isCurrent) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.stop();
                                }
                            }
                        }
                    }
                }
            }

            // No saved playlist, expand it from resources
            else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, so the playlist is built from resources; PLAYLIST_EXPANDED
                // follows.
                expandPlaylist();
            }

            // Playlist expanded from resources
            else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, minus the save, since expandPlaylist asked the
                // manager to save after expanding. The spinner stops whether or not a container
                // arrived.
                boolean matchesService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist container = Radio100066_PlaylistManager.getCurrentPlaylist();
                if (container != null) {
                    playlist = container;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh playlist adapter immediately
                    refreshAdapter();

                    // Force service to use playlist
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }

            else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus statusName = PlaylistStatus.valueOf(status);
                    switch (statusName) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts, and takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set; nothing to update.
            }
            else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First step of the sound flow. The pending request is stored, and a confirm dialog leads to
     * the system write-settings screen, whose result returns to onActivityResult with request code
     * 50.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {

        int messageId = R.string.write_settings_permission_request;

        // Negative, other buttons and cancel reset these fields; only positive keeps them for
        // onActivityResult.
        pendingRequestType = requestType;
        pendingItemIndex = position;

        showConfirmDialog(getString(messageId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for package com.ixlevan.usarock.
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.ixlevan.usarock"));
                        // Request code 50 is the case that onActivityResult handles.
                        startActivityForResult(startIntent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    //================================================================================
    //
    // Set ringtone code
    //
    //================================================================================

    private boolean hasTelephony() {
        // Without a TelephonyManager, the device is treated as having a radio.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr == null) {
            return true;
        }
        int phoneType = telMgr.getPhoneType();
        switch (phoneType) {
            // Only PHONE_TYPE_NONE returns false; every other phone type, known or unknown,
            // returns true.
            case (TelephonyManager.PHONE_TYPE_NONE):
                return false;

            case (TelephonyManager.PHONE_TYPE_CDMA):
            case (TelephonyManager.PHONE_TYPE_GSM):
            case (TelephonyManager.PHONE_TYPE_SIP):
            default:
                return true;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has telephony. The first failure shows a toast and
     * returns. Otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setRingtoneFromItem(int position, int type) {

        // The toast names the sound type, so type must be one of the three RingtoneManager types.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used as sounds.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only TYPE_RINGTONE is
        // refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch set ringtone service
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // The folder is passed along with the item so the service can find a bundled asset.
        serviceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);

        startService(serviceIntent);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * When the menu item exists, its action view is expanded and no request stays pending.
     * Otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the pending flag even when the item does not exist, so a later menu creation does not
     * spin.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the title, time, progress loop and buttons, but only while the service holds this
     * playlist.
     */
    private void updatePlaybackUi() {

        // Set up current track display when this playlist is playing
        if (audioService != null && isPlayingThisPlaylist()) {
            // Without a track, the time shows "0:00" and the buttons are still updated.
            if (audioService.hasTrack()) {

                // The title is set only when the view reference was dropped by onStop or
                // playTrack; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }

                // Set up current track indicator
                int currentPosition = audioService.getPosition();
                // -1 means no known position, and "0:00" is shown.
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any queued copy of the updater is removed first, so only one one-second
                        // loop runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the time view up on first use and caches it; the text is ignored when the layout has
     * no time view.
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
     * The same listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio100066.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the flow continues to the storage permission step; if not, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50:
                if (canWriteSettings()) {
                    // Both fields must be set; -1 in either means the request was already reset.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        // Every request code is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the requestType values from setRingtoneWithPermission, and the
     * sound is set only if the first result is granted. An empty grantResults, which a cancelled
     * request can produce, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is reset after any result, including codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
}
