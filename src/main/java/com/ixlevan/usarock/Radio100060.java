/*
 * Shows a playlist of live radio streams and audio files, built from this activity's resource
 * arrays, and drives a playback control bar through a bound player service and a bound cache
 * service. The playlist comes from one of two places. If the arrays allow expansion, onCreate asks
 * Radio100060_PlaylistManager to load a saved copy, and PlaylistManagerReceiver installs the
 * result, or asks for a fresh expansion when nothing was loaded. Otherwise onCreate builds the
 * list locally and shows it at once. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist and undoes all of that, so the service fields are only
 * live between those two callbacks. Player broadcasts update the title, time text, play and pause
 * buttons and the blinking time, while context menu groups route to track info dialogs, a two-step
 * permission chain for ringtones, sharing and cache downloads.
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

/*
 * Presents an adaptive playlist containing a mixture of live streams and files.
 *
 */

public class Radio100060 extends AndromoActivity implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    /**
     * Obtained in onCreate. Every receiver registered in onStart and unregistered in onStop goes
     * through this manager, so those receivers only hear broadcasts sent within this process
     * through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreate and then used without null checks by several handlers (playTrack, onClick,
     * the context menu and AudioServiceReceiver), so the layout must supply R.id.recycler.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bindService call already made, so onStart and playTrack don't bind a second time.
     * onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    //  The Playlist represents a set of audio items that are related in some way,
    //  like an audio book series or a collection of sound bites on a single subject.

    private Playlist playlist;
    /**
     * Created and registered in onStart and unregistered and cleared in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when startRefreshSpinner runs before the options menu has produced refreshItem;
     * onCreateOptionsMenu replays the spinner when this is true. It is also written to the saved
     * instance state, so a spinner started before a rotation resumes afterward.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist is expandable, either set directly in onCreate or restored from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Computed from the track type and file resource arrays. It selects the manager load path in
     * onCreate, gates re-expansion or reload in onRestart, and gates saving through the manager in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed once both the
     * playlist and the player service are available (in onServiceConnected or refreshAdapter), and
     * it starts track 0 only if the player is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks for a non-configuration instance and set false again in
     * onPause.
     */
    private boolean retainedForConfig;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. When it is set
     * it takes precedence over autoPlayPending, and it is reset to -1 after one use whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Index obtained from DefaultTitles.getDefaultIndex in onCreate. Share handlers pass it to
     * DefaultTitles.getTitle when an item produces no description.
     */
    int defaultArtworkRes = -1;

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestCode2 holds the list position. A value of -1 means nothing is pending. Every
     * path that abandons or finishes a request resets both, and onActivityResult only resumes when
     * neither is -1.
     */
    private int pendingRequestCode2 = -1;

    // Context menu and share options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the menu entries built in onCreateItemContextMenu and their handlers
     * in onContextItemSelected. With the values set here, a row's menu offers track info (when the
     * item exists) and share.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item and shows it as an always-visible
     * toolbar action; when false, it removes the item.
     */
    private boolean shareActionAllowed = true;

    // Menu items
    private MenuItem refreshItem;

    // Track info dialog
    private View trackInfoView;
    /**
     * True while dialog 2 (track info) is meant to be on screen; its OK and cancel handlers clear
     * it. It is saved in the instance state. When it is set during onCreate, the saved playlist is
     * requested with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These are the contents of dialog 2, filled by applyTrackInfo and read by onPrepareDialog. A
     * null or empty field hides its heading, divider line and text view. applyTrackInfo always
     * sets artist, album and year to empty strings. All of them are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 so a newly shown track starts
     * at the top.
     */
    int trackInfoScrollY;

    // Track info task
    AudioItem pendingTrack;
    /**
     * The running info lookup and the item it is for. pendingTrack is parcelled into the saved
     * state, so a recreated activity knows a lookup was in progress. Both are cleared when
     * showTrackInfo runs, when the progress dialog is cancelled and in onDestroy; onDestroy also
     * cancels the task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackUrl compares stream URIs with this value; a live stream whose URI equals it gets
     * an empty status instead of a new lookup. It is declared volatile so that reads see writes
     * made on other threads, and it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Player service
    private PlaylistLoader infoConnection;
    /**
     * Taken from the binder's serviceReference, so it can be null even after a connection; nearly
     * every use checks it first. onDestroy clears it, but onStop does not.
     */
    private AudioService audioService;
    /**
     * Runs when the player service binding completes. It syncs the control bar, then reconciles
     * the activity's playlist with the service's playlist, and finally consumes any pending
     * autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service returns a ServiceBinder; any other binder type would throw a
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            //  Sync the UI if we're currently playing this playlist
            updateNowPlayingUi();
            // When the service holds this playlist in the Paused state, the blink timer is
            // stopped, so the time text stays put instead of flashing.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) { blinkTimer.stop(); }
            }
            // We may have a playlist awaiting playback, or we may be
            // viewing a playlist that's already playing in the background
            if (playlist != null && audioService != null) {
                // Sync this activity's playlist if the service has a copy
                Playlist p = audioService.getPlaylist();
                // Three outcomes. If the service holds no playlist, or an empty one, it receives
                // ours. If it holds a playlist that isSameAs ours, we adopt the service's
                // instance, so both sides share one current index and playback state, and the
                // adapter is repointed at it. If it holds a different playlist, it is left alone
                // and we keep ours.
                if (p == null || p.size() == 0) {
                    // If the service playlist is null or empty, set it to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(p)) {
                    // Set our playlist to the service's playlist
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Refresh the list
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // && binds tighter than ||, so play is true when the player is stopped, or when it
                // is paused on a different playlist. For example, a player paused on this same
                // playlist gives false, so reopening the screen does not restart it.
                boolean play = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // The autoplay request is consumed here whether or not play is true, so a request
                // made while the player is busy is dropped rather than retried.
                if (autoPlayTrack >= 0) {
                    if (play) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    autoPlayPending = false;
                    if (play) {
                        playTrack(0);
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // elsewhere still pass.
            serviceBound = false;
        }
    };

    // Cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Runs when the cache service binding completes. It selects the shared cache file, merges this
     * activity's own cache file into it, and only then starts a RefreshCacheTask, so the task
     * reads the state those two calls leave behind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100060_cache.dat");
            // A new task is created for each connection; onStop cancels the previous one. If the
            // playlist has not arrived yet (expandable lists load asynchronously), the task
            // returns false at once and nothing is refreshed.
            cacheTask = new RefreshCacheTask();
            cacheTask.radio = Radio100060.this;
            cacheTask.playlist = playlist;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag together with infoConnection. audioCacheService itself is only
            // cleared in onStop.
            cacheBound = false;
            infoConnection = null;
        }
    };
    private RefreshCacheTask cacheTask;

    // Player controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily through findViewById and may stay null if the
     * inflated controls lack them. onStop nulls trackTitleView and seekBar so they are looked up
     * again, and seekBar is only assigned when a Stopped broadcast arrives.
     */
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Placeholder colors; applyToolbarColor replaces both, from the toolbar theme or from the
     * swatch given to onToolbarSwatchReady.
     */
    private int defaultTextColor = 0xdfffffff;
    private int activeTextColor = 0xdfffffff;
    // Toggles the visibility of the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time text, the second shows it again, and so on.
     */
    private boolean timeBlinkOn = false;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Created once by showToast and reused, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity, the main thread. showTrackInfo and onPrepareDialog use it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;
    /**
     * Shared by every instance of this class; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * File name used for every load, save and expand request sent to Radio100060_PlaylistManager,
     * and for the load intent handed to the player in context group 11.
     */
    private final static String PREFS_PLAYLIST = "Radio100060_playlist.json";

    /*
     *  Returns the share text that describes the specified item.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" and, for remote items, appends the URI after a
        // space. The parenthesised part appears only when at least one of the three is non-empty,
        // and commas separate only the parts present. Example: title "Song", album empty, artist
        // "Band", year "1999", remote URI U gives "Song (Band, 1999) U", which is then wrapped in
        // the listening_to string.
        String url = "";
        if (item != null) {
            // Get the track title
            url = item.title;

            if (url != null && url.length() > 0) {
                boolean canShare = item.isRemote();

                String s1 = item.album;
                if (s1 == null) s1 = "";
                boolean hasAlbum = s1.length() > 0;

                String s2 = item.artist;
                if (s2 == null) s2 = "";
                boolean hasArtist = s2.length() > 0;

                String s3 = item.year;
                if (s3 == null) s3 = "";
                boolean hasYear = s3.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Add the album, artist, and/or year
                    url += " (";
                    if (hasAlbum) {
                        url += s1;
                        if (hasArtist) {
                            url += ", " + s2;
                        }
                        if (hasYear) {
                            url += ", " + s3;
                        }
                    } else if (hasArtist) {
                        url += s2;
                        if (hasYear) {
                            url += ", " + s3;
                        }
                    } else if (hasYear) {
                        url += s3;
                    }
                    url += ")";
                }
                // Only remote items get their URI appended, so a local file never exposes its path
                // in the share text.
                if (canShare) {
                    // Add the URL
                    if (url.length() > 0) {
                        url += " ";
                    }
                    url += item.uri;
                }
            } else {
                // When the title is empty, the URI alone becomes the description, and a null URI
                // becomes an empty string.
                url = item.uri;
                if (url == null) {
                    url = "";
                } else if (url.length() > 0) {
                    url = item.uri;
                }
            }
        }

        // Wrapped in the listening_to text, unless the description is empty.
        return url.length() > 0 ? getString(R.string.listening_to, url) : "";
    }

    /*
     *  Requests permission to modify ringtones.
     */
    private void requestRingtonePermission(int type, int position) {
        // Records the type and position before any prompt, because the dialog listener,
        // onActivityResult and onRequestPermissionsResult all read them later. The storage
        // permission request uses the type (1 to 3) as its request code, and
        // onRequestPermissionsResult switches on that code.
        pendingRequestCode = type;
        pendingRequestCode2 = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation asynchronously
                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog gives this same listener to both buttons, so the button id
                // decides. OK requests the permission using the stored type; any other button
                // clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Radio100060.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestCode2 = -1;
                            break;
                        }
                        }
                    }
                };
                // Dismissing the explanation with back or an outside tap abandons the request the
                // same way Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestCode2 = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
            // The permission is already held, so the sound is set right away; a type outside 1 to
            // 3 does nothing, and the pending request is cleared in every case.
            case 1: {
                setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            pendingRequestCode = -1;
            pendingRequestCode2 = -1;
        }
    }

    /*
     *  Loads the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load PREFS_PLAYLIST, accepting a saved copy no older than
        // maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the second one triggers expandPlaylist. onCreate passes 86400000 (24 × 60
        // × 60 × 1000, one day) or 0.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100060.PlaylistManager.action.LOAD",
                null, this, Radio100060_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PREFS_PLAYLIST);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*
     *  Shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        // Called by the lookup result listeners. The task references are cleared right away, while
        // the dialog work is posted to the main thread handler: the progress dialog 3 is removed
        // before dialog 2 is shown, and the scroll offset is reset so the new content starts at
        // the top.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /*
     *  Applies track info from a remote or local source.
     */
    private void applyTrackInfo(AudioItem item, StreamStatus result) {
        String s;

        // When a stream status is present, the song title is appended after a blank line. For
        // example, item "Station" with song "Tune" gives "Station", separator, separator, "Tune".
        // The stream section then lists online state, current and unique listeners, peak, maximum
        // and bitrate, one per line.
        if (result != null && result != StreamStatus.empty()) {
            // Shoutcast status info
            String sep = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + sep + sep + result.getSongTitle() : item.title;

            s = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                  + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
                  + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                  + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                  + getString(R.string.metadata_bitrate, result.bitrate);

        } else {
            // Files, and streams without status, show only the item title, with an empty stream
            // section that onPrepareDialog hides.
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /*
     *  Shows a dialog with the specified message.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons; the callers tell them apart by the button id. Only the
        // cancel listener sees back or outside dismissal.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     *  Updates the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // A request to show pause is honoured only when the service exists and holds this
        // playlist. For example, a service playing another playlist still leaves the play button
        // visible here.
        if (showPause) {
            showPause = audioService != null && isPlayingThisPlaylist();
        }

        // Buttons are looked up lazily, and exactly one of play and pause is left visible whenever
        // both exist.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /*
     *  Reconciles the cache state of the playlist items with the player
     *  on a background thread. Queued items are downloaded when
     *  auto-download is on.
     */
    final class RefreshCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, like playlist, which the main thread sets.
         */
        Radio100060 radio;
        /**
         * radio and playlist are set on the main thread before execute(), and doInBackground reads
         * both on a worker thread. playlist is the snapshot taken when the cache service
         * connected.
         */
        Playlist playlist;

        protected final Object doInBackground(Object[] params) {
            // Returns Boolean true when any cache item's flag or status was changed, so
            // onPostExecute knows to redraw the list.
            boolean retval = false;
            // The service references are copied into locals once. Later changes to the activity's
            // fields, such as onStop nulling audioCacheService, do not affect a pass already
            // running.
            AudioService audioService = radio.audioService;
            AudioCacheService audioCacheService = radio.audioCacheService;

            if (playlist == null || audioCacheService == null) {
                return retval;
            }

            // autoUnflag depends on storage readiness and autoDownload on network availability;
            // both are sampled once per pass.
            boolean autoUnflag = NetworkState.isStorageReady();
            boolean autoDownload = NetworkState.isAvailable();

            /*  Look for changes in item status that require attention */

            if (audioService != null) {

                // The playlist must match the service playlist and be the active playlist
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // When this playlist is not the service's, AudioItem.empty() is compared instead,
                // so no row counts as the current track.
                AudioItem currentItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int size = playlist.size();
                AudioItem item;
                String url;

                // isCancelled is checked before each item, so onStop's cancel(true) ends the pass
                // between items rather than mid-item.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    item = playlist.getItem(i);
                    if (item != null) {
                        url = item.uri;
                        CacheItem cacheItem;
                        CacheItem.CacheState status;
                        boolean currentTrack;
                        currentTrack = item.isSameAs(currentItem);

                        if (audioCacheService.isDownloaded(url)) {

                            // Clear the flag unless the file is kept and still cached;
                            // flag a downloaded item that is kept and cached, else reset it

                            cacheItem = audioCacheService.getCacheItem(url);
                            // Flag rules for downloaded items. A flagged item keeps its flag only
                            // if storage is ready and its cache file exists. An unflagged
                            // DOWNLOADED item becomes flagged when that holds, and is otherwise
                            // reset to NONE.
                            if (cacheItem.flagged) {
                                if (!autoUnflag || !radio.isCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(url, false);
                                    retval = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoUnflag && radio.isCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(url, true);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                retval = true;
                            }

                            // Start downloading queued items if auto-download is on
                            status = cacheItem.state;
                            // QUEUED items are requested only while the network is up, and only
                            // when they are downloadable and not live. Items left in PLAYING or
                            // STREAMING that are not the service's current track in this playlist
                            // are marked STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.requestDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!activePlaylist || !currentTrack) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    retval = true;
                                }
                            }
                        }

                        CacheItem.CacheState stateChange = null;

                        // Makes the current track's cache status follow the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. Any other player state
                        // leaves the status unchanged.
                        if (activePlaylist && currentTrack) { // The playlist is active and the item is the current track
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    stateChange = CacheItem.CacheState.STREAMING;
                                } else {
                                    stateChange = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                stateChange = CacheItem.CacheState.PAUSED;
                            }

                            if (stateChange != null) {
                                audioCacheService.setItemStatus(url, stateChange);
                                retval = true;
                            }
                        }
                    }
                }
            } else { // no audioService
                // Only the flags of the downloaded items are checked

                int size = playlist.size();
                AudioItem item;
                String url;

                for (int i = 0; i < size && !isCancelled(); ++i) {
                    item = playlist.getItem(i);
                    if (item != null) {
                        url = item.uri;

                        if (audioCacheService.isDownloaded(url)) {
                            // Clear the flag unless the file is kept and still cached;
                            // flag a downloaded item that is kept and cached, else reset it

                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                if (!autoUnflag || !radio.isCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoUnflag && radio.isCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(url, true);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue; // don't call notifyDataSetChanged
                            }
                            retval = true;
                        }
                    }
                }
            }

            return retval;
        }

        @Override
        protected final void onPostExecute(Object val) {
            // doInBackground returns a Boolean; a null result counts as no change.
            boolean refresh = val == null ? false : (Boolean)val;

            // No redraw happens after cancellation, or when the list view is gone.
            if (!isCancelled() && refresh && radio.recycler != null) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a cancelled pass
         * never touches the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /* Returns true if the cache file for the given name exists */
    private boolean isCachedFile(String url) {
        // Callers pass a cache file name, which getCachePath turns into a full path that is then
        // checked on disk. A missing service or an empty name gives false, and the flag rules in
        // RefreshCacheTask treat that as not cached.
        boolean exists = false;
        AudioCacheService service = audioCacheService;
        if (service != null && url != null && url.length() > 0) {
            String fileName = service.getCachePath(url);
            File file = new File(fileName);
            exists = file.exists();
        }
        return exists;
    }

    /* Returns true unless the URL is the last one with a bad status page */
    private boolean isNewTrackUrl(String trackInfoUrl) {
        // True for any non-null URI that differs from lastBad7Html, so a null URI never gets a
        // lookup.
        return trackInfoUrl != null && !trackInfoUrl.equals(lastBad7Html);
    }

    /* Asks the user to allow this app to modify system settings */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Records type and position, then explains the need. OK opens the system write-settings
        // screen for this package with request code 50; onActivityResult then continues with the
        // storage permission step. Cancel or dismissal clears the pending request.
        pendingRequestCode = type;
        pendingRequestCode2 = position;

        // Show an explanation asynchronously
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlevan.usarock"));

                    startActivityForResult(intent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                    pendingRequestCode = -1;
                    pendingRequestCode2 = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestCode2 = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }
    /* end requestWriteSettingsPermission */

    /* Copies essential information from the current playlist
       into the most recently loaded playlist */
    private void syncPlaybackPlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches this activity's current playlist nor isSameAs
        // the new one, the method returns and the service is untouched. When it matches, only the
        // playback state is copied. Otherwise the current index is carried over: it is reused when
        // it still points at the service's current item, and otherwise looked up in the new list
        // by item and then by URI. Example: item not found at index 4, found by indexOf at 6, so
        // the new list's current index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                if (!p.matches((Object) playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Sync the identical playlist from the player service
                    int currentIndex = p.getCurrentIndex();
                    boolean found = currentIndex != -1 && AudioItem.areSame(p.getItem(currentIndex), audioService.getCurrentItem());
                    if (!found) {
                        // Try to locate the playing track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Index -1, or any index outside the new list, is ignored, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // This runs only when the service had a playlist; in every branch that gets this
                // far, the new list is then handed to the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /* end syncPlaybackPlaylist */

    /* Shows a short toast */
    private void showToast(String text) {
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

    /* Applies the specified text color to the player controls */
    private void applyToolbarColor(int textColor) {
        // -1 means use the toolbar theme's text color. If the theme attribute cannot be resolved,
        // defaultTextColor keeps its earlier value. The chosen color then tints the play, pause
        // and stop icons and colors the title and time text; activeTextColor is only derived here.
        if (textColor == -1) {
            // Set to default
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                defaultTextColor = textColor;
            }
        } else {
            defaultTextColor = textColor;
        }

        activeTextColor = defaultTextColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            activeTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), defaultTextColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /* end applyToolbarColor */

    /* requests and sets the actual ringtone or notification sound */
    private void setRingtoneForItem(int position, int type) {

        // Checks run in this order: storage mounted, playlist present, index valid, not a live
        // stream, and a phone radio for ringtones only. Each failure shows a long toast and
        // returns. On success, SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type. The type must be one of the three constants, or
        // getRingtoneTypeName throws on the failure paths.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Start the service for the selected item
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
    /* end setRingtoneForItem */

    private void setCurrentTimeText(String val) {
        // Looks the view up lazily; text is silently dropped if the layout has no time view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(val);
        }
    }

    /* Runs on the main thread */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the chain ends
        // by itself after a pause or stop; onStop also removes any pending post. A position of -1
        // shows "0:00". The repost goes through whichever view is present, the seek bar first and
        // the time view otherwise.
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Plays the track at the specified position */
    private void playTrack(int position) {
        // The index is set on the activity's playlist first, then the item is read back through
        // the adapter, so the position must be valid there. Nothing is sent when the adapter or
        // the service is missing. The playlist is handed to the service before the play intent
        // carries TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the view makes the next updateNowPlayingUi look it up again and rewrite the
            // title, because that method only writes the title when the view reference is null.
            trackTitleView = null;

            // This branch runs when audioService is still held but the binding was dropped; the
            // play intent doubles as the bind intent, and onServiceConnected syncs the UI
            // afterward.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }
    /* end playTrack */

    /* Sets the track title text */
    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so onSaveInstanceState still
        // keeps the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /* end setTrackTitle */

    /* Returns a localized ringtone type name */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their labels and throws IllegalArgumentException
        // for any other value.
        int resId = R.string.ringtone;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            resId = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            resId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            resId = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        }

        return getString(resId);

    }
    /* end getRingtoneTypeName */

    private static String getEventPrefix() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /* Expands or reloads the ad-hoc playlist */
    private void expandPlaylist() {
        //  The intent contains the Playlist metadata arrays
        //  i.e., the URLs and scalar track metadata for the playlist we want to create
        final Intent intent = new Intent("com.ixlevan.usarock.Radio100060.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100060_PlaylistManager.class);

        // Builds a playlist shell with folder, source, modes and an id equal to this class name,
        // and publishes it through the manager's static setCurrentPlaylist. The intent then
        // carries the ids of the four track arrays, so the manager service can fill in the items,
        // save them and broadcast PLAYLIST_EXPANDED. The spinner started here stops on that
        // broadcast or on ERROR_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio100060/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist p = expander.build();

        Radio100060_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100060_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100060_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100060_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100060_track_types);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PREFS_PLAYLIST);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }
    /* end expandPlaylist */

    /* Refreshes the list */
    private void refreshAdapter() {
        // The first call creates the adapter, with this activity as its click and context menu
        // listener; later calls swap its playlist. The scroll position is restored from
        // preferences. Autoplay then uses the same rule as onServiceConnected, but only when the
        // service is already bound; otherwise the request waits for the connection.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100060));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean play;

            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();

                boolean sameList = playlist.isSameAs(currentPlaylist);
                // Same precedence as in onServiceConnected: a stopped player, or one paused on a
                // different playlist, starts the requested track.
                play = audioService.isStopped() || audioService.isPaused() && !sameList;

                if (play) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();

                boolean sameList = playlist.isSameAs(currentPlaylist);
                play = audioService.isStopped() || audioService.isPaused() && !sameList;

                if (play) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left as it was.
                return;
            }

            autoPlayPending = false;
        }
    }

    /* Returns the player preferences */
    private SharedPreferences getPlayerPreferences() {
        Context context = this;
        // Player-wide preferences. setShuffleMode and setRepeatMode store PLAYLIST_MODE and
        // REPEAT_MODE here, separate from the activity's own preferences.
        SharedPreferences preferences = context.getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /* Returns the playlist shuffle mode */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the activity's playlist first, then from the service, and defaults
        // to SEQUENTIAL when neither exists.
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

    /* Sets the list scroll position from shared prefs */
    private void restoreScrollPosition() {
        // Uses the activity-private preferences written by savePlaybackState; with nothing saved,
        // it scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /* Saves the list index and player state to shared prefs */
    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when no row is fully visible (-1). With a
        // playlist it also saves its playback state name and current index. commit writes
        // synchronously before onPause returns.
        if (layoutManager != null) {
            int position;
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     *  Returns true if this activity's playlist is playing
     */
    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs, not identity, so a reloaded copy of the same playlist still
        // counts as this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /*
     *  Returns true if this app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite only exists from API 23 (M); below that, the permission is
        // granted at install, so the method returns true.
        boolean allow = true;

        // The Settings.System.canWrite method was released in API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }

        return allow;
    }

    /*
     *  Returns true if the device has a phone radio.
     */
    private boolean hasCellRadio() {
        // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
        // no radio.
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     *  Starts the options menu refresh spinner.
     */
    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists; otherwise it leaves
        // progressPending set so onCreateOptionsMenu can start it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /*
     *  Stops the options menu refresh spinner.
     */
    private void stopRefreshSpinner() {
        // Both branches clear progressPending, so a spinner requested before the menu existed is
        // also cancelled.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = false;
        }
    }

    /*
     * Updates the UI when we connect and when we resume
     */
    private void updateNowPlayingUi() {
        // Does nothing unless the service holds this playlist. The title is written only when
        // trackTitleView is null, after onStop or playTrack cleared it, so a title set by a
        // broadcast is not overwritten. Removing progressUpdater before reposting keeps only one
        // update chain running.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     *  Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // service starts, so the SAVE action finds it there. The PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100060.PlaylistManager.action.SAVE",
                null, this, Radio100060_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PREFS_PLAYLIST);

        Radio100060_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /* end savePlaylist */

    /*
     * Changes the shuffle mode and displays a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Both the activity's playlist and the service's playlist are updated, since they may be
        // separate objects. The mode name is persisted to the player preferences, and the toast
        // appears only for non-empty text.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /* end setShuffleMode */

    /*
     * Changes the repeat mode and displays a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Repeat mode goes through the service's setter, unlike shuffle, then onto the activity's
        // playlist, and is persisted to the player preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /* end setRepeatMode */

    /*
    * Plays the track at the specified position
    */
    @Override
    public final void onItemClick(int position) {
      // User clicked a track row
      if (position >= 0) {
        // Negative positions are ignored, and only a valid click goes on to the analytics helpers.
        playTrack(position);
      } else {
        return;
      }

      getEventPrefix();
      getActivityTitleForAnalytics();
    }
    /* end onItemClick */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // User holds down on a track row
        AudioItem item;

        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id is the row position. onContextItemSelected decodes both. Invalid
        // positions produce no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);

        // Create the context menu
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones need a phone radio
        if (ringtoneAllowed && hasCellRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /* end onCreateItemContextMenu */

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to the base class for analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title, also passed to the analytics helpers after playback
        // actions.
        return getString(R.string.Radio100060_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     *  Resumes a pending ringtone request after the write settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // canWriteSettings is checked directly instead of resultCode; if writing is allowed, the
        // storage permission step resumes for the recorded type and position, and otherwise the
        // request is dropped. Every code then reaches super.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestCode2 != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestCode2);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestCode2 = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /* end onActivityResult */

    /*
     * Handles the back button
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Handles the player control buttons
     */

    @Override
    public void onClick(View v) {

        Intent intent;
        int id;

        if (v != null) {
            id = v.getId();

            // Hands this playlist to the service and plays its current index (0 without a
            // playlist). Unlike playTrack, it does not clear autostart.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the activity's playlist cursor moves and the list is redrawn.
                // With no playlist at all, a toast is shown.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    // Refresh the list
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local cursor advances with MANUAL as the reason.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh the list
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL, each with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    /* end onClick */

    /*
     * Handles list context menu item clicks
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selection;
        String trackTitle;
        PendingIntent pendingIntent;
        Intent intent;
        int itemId;
        int uniqueId;
        int groupId;
        boolean refresh;

        // An item id of -1 carries no row position, so it goes to super. Otherwise the id is the
        // row position set by onCreateItemContextMenu, and the group id selects the action.
        itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                // Show the track info
                if (playlist != null) {
                    // Stores the item and shows the progress dialog 3; onPrepareDialog then starts
                    // the actual lookup for pendingTrack.
                    selection = playlist.getItem(itemId);
                    if (selection != null) {
                        pendingTrack = selection;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneAllowed) {
                    // Two-step chain: when the app can already write system settings, the storage
                    // permission step runs directly; otherwise the write-settings screen comes
                    // first and onActivityResult continues from there. Groups 2 and 3 follow the
                    // same pattern.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selection = playlist.getItem(itemId);
                        if (selection != null) {
                            String text = describeItem(selection);
                            // An item whose description is empty falls back to the default title
                            // inside the listening_to text, so the share text is never blank.
                            if (text.length() == 0) {
                                text = DefaultTitles.getTitle(this, defaultArtworkRes);
                                text = getString(R.string.listening_to, text);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        // Share the message
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track to the cache and play it when done
                if (playlist != null) {
                    selection = playlist.getItem(itemId);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // Group 11 downloads a file and plays it when the download completes. A
                        // PLAY intent for AudioService, carrying index, player type, playlist id,
                        // manager prefix and title, is wrapped in a PendingIntent and given to the
                        // cache service. Each PendingIntent gets its own RequestCodes.next() code,
                        // because extras do not make PendingIntents distinct, and equal codes
                        // would reuse one.
                        uniqueId = RequestCodes.next();

                        Playlist p = playlist;
                        trackTitle = selection.title;
                        intent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", p.id);
                        }

                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100060_PlaylistManager.getPrefsName());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.ixlevan.usarock.extra.TITLE", trackTitle);
                        }

                        // Lets the player reload the playlist after the download
                        Intent loadIntent = Radio100060_PlaylistManager.createLoadIntent(this, PREFS_PLAYLIST);
                        pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        pendingIntent = PendingIntent.getService(this, uniqueId, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selection.uri, false, true, pendingIntent);
                            } else {
                                // When the cache service is not bound, it is started with a
                                // DOWNLOAD action carrying the URI, the autoplay flag and the same
                                // PendingIntent.
                                intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selection.uri);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queue the track for download
                if (playlist != null) {
                    selection = playlist.getItem(itemId);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // Group 12 queues a download without autoplay, starting the cache service
                        // by intent when it is not bound. Live streams and non-downloadable items
                        // are skipped.
                        if (audioCacheService == null) {
                            // Start the service in case it's not running yet
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selection.uri);
                            intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(selection.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    selection = playlist.getItem(itemId);
                    if (selection != null) {
                        String url = selection.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(itemId);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause the player service
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop the player service
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Reset the player service and update the cache service
                refresh = false;
                // Group 18 resets the row's saved progress to 0 in the cache service, and also
                // stops playback first when the row is the service's current track. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    selection = playlist.getItem(itemId);
                    if (selection != null) {
                        // Group 19 deletes the row's cache file, directly when the cache service
                        // is bound and through a DELETE intent otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selection.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(selection.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when its conditions left it with nothing to do.
        return true;
    }
    /* end onContextItemSelected */

    // Creates the activity.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is filled with radio_controls. setInflatedId(-1) (View.NO_ID) lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar titles
        setToolbarTitle(R.string.Radio100060_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);

            View controls = controlsStub.inflate();
            if (controls == null) {
                // Hide the empty stub
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons route to onClick; prev, next and the shuffle and repeat indicators are
        // handled there too but are not wired here.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed-size mode lets the RecyclerView skip a full relayout when only item contents
        // change, which suits the many notifyDataSetChanged calls.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The index is computed once; -1 is the unset marker.
        if (defaultArtworkRes == -1) {
            defaultArtworkRes = DefaultTitles.getDefaultIndex(this);
        }

        boolean trackInfoPending = false;

        // Restore this activity's UI state
        if (savedInstanceState != null) {
            // Track info state, status text and menu flags are restored. trackInfoPending records
            // whether a lookup was running when the old instance went away.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Try to load the last playlist
        boolean fromNotification = false;

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity (for example on
        // rotation) does not replay an autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch autoplays unless it came from a notification; a recreated activity never
        // does.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, perhaps for an earlier instance, no new
        // request is sent and its broadcast is awaited instead. playlistExpandable is recomputed
        // here only on a fresh start; otherwise the restored value stands.
        boolean reloadPlaylist = Radio100060_PlaylistManager.isLoadingOrExpanding(this);
        if (!reloadPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100060_track_types,
                    R.array.Radio100060_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to a day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Create the playlist locally
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio100060/radio_playlist_16";
                // Non-expandable playlists are built from the four resource arrays on the main
                // thread and shown right away, without the manager service or a save.
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio100060_track_files,
                        R.array.Radio100060_track_titles,
                        R.array.Radio100060_track_descriptions,
                        R.array.Radio100060_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();

                Playlist p = resources.build();

                playlist = p;

                // Initialize the UI
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100060_track_types,
                        R.array.Radio100060_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner while an expansion started elsewhere is still running.
            if (Radio100060_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the rotation in effect when the activity is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the default color
        final int color = -1;
        // -1 asks applyToolbarColor for the toolbar theme's default text color;
        // onToolbarSwatchReady may later pass a specific one.
        applyToolbarColor(color);
    }
    /* end onCreate */

    /*
     * Handles dialog creation
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 3 is the indeterminate "getting track info" progress dialog and dialog 2 is the
        // track info view; any other id goes to super.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and forgets the item.
                        // removeDialog drops the managed instance, so the next showDialog(3)
                        // builds it anew.
                        if (trackInfoTask != null) {
                            // Cancel the task and clear the item being looked up
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            // Hide the progress dialog
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK button and a cancel clear showingTrackInfo, so a
                                // recreated activity does not treat the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }
    /* end onCreateDialog */

    /*
     * Creates the list options menu.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item gets a custom icon and always shows as a toolbar action when sharing is
        // allowed, and is removed otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            // The share menu item needs a custom icon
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

        // refreshItem is kept only for expandable playlists; startRefreshSpinner and
        // stopRefreshSpinner depend on it being non-null. A spinner requested before this point
        // starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again once the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and forgotten, and the blink timer stopped, before the base
        // class tears the activity down; audioService is cleared so no later callback uses it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }
    /* end onDestroy */

    /*
     * Handles list options menu item clicks
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem selection;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffle;
        Intent intent;
        String trackTitle;
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Share text: when the service has a track, listening_to wraps its now-playing
                // text (unless it equals no_track), and the item URI is appended if remote.
                // Otherwise the activity's current item is described. Example: now playing "Tune",
                // remote URI U gives listening_to("Tune") followed by " U". If everything is
                // empty, the default title is used.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    // There is a track loaded
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    selection = audioService.getCurrentItem();
                    boolean isShareable = selection != null && selection.isRemote();
                    if (isShareable) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selection.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    selection = playlist.getCurrentItem();
                    text = describeItem(selection);
                }
                if (text.length() == 0) {
                    text = DefaultTitles.getTitle(this, defaultArtworkRes);
                    text = getString(R.string.listening_to, text);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                retval = true;
                break;
            }
            // The repeat items take effect only when a playlist exists, and report as handled only
            // then.
            case R.id.repeat_mode_off: {
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;
            }

            // The shuffle cases leave retval false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }

            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before re-expanding, so refreshAdapter can restore
                // it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                retval = true;
                break;
            }
        }

        return retval || super.onOptionsItemSelected(item);
    }
    /* end onOptionsItemSelected */

    /*
     * Saves the list state when the activity is paused
     */

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the scroll row and player state current each time the activity leaves
        // the foreground.
        savePlaybackState();

        retainedForConfig = false;
    }
    /* end onPause */

    /*
     * Updates a dialog before displaying it
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Called before each showing of a managed dialog. Dialog 2 is filled from the trackInfo
        // fields, and dialog 3 starts the lookup for pendingTrack.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Skipped when the dialog is not meant to show or its view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // The artist, album, year, stream and description sections follow one rule: a
            // non-empty field shows its heading, divider and text, and an empty or null one hides
            // all three.
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling before layout would have no content height to scroll into.
                        scrollView.post(new Runnable() {
                            public final void run() {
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {

            // Live streams go to StreamInfoTask unless their URI equals lastBad7Html, in which
            // case an empty status is shown at once. Asset tracks go to AssetInfoTask with a
            // descriptor opened from the app package, and other items go to RemoteInfoTask with
            // their URI.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get the status from Shoutcast
                    if (isNewTrackUrl(item.uri)) {
                        pendingTrack = item;
                        RemoteTrackInfoTask.ResultListener listener = new Radio100060StreamStatusListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoCallback listener1 = new Radio100060TrackInfoCallback(this, item);

                    // Asset tracks are read from the app package
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener1);
                        trackInfoTask = task;
                        try {
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI. For example,
                            // folder "Radio100060/radio_playlist_16" and URI "a.mp3" give
                            // "Radio100060/radio_playlist_16/a.mp3"; a null or empty folder leaves
                            // the URI alone.
                            String name = (assetFolder != null && !"".equals(assetFolder)) ? (assetFolder + "/" + item.uri) : item.uri;
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(name);
                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted that shows info built from the item alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio100060ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener1);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item (for example after the dialog was cancelled), an error
                // runnable is posted instead of a lookup.
                if (handler != null) {
                    Runnable runnable = new Radio100060TrackInfoErrorRunnable(this);
                    handler.post(runnable);
                }
            }

        }
    }
    /* end onPrepareDialog */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /* end onPrepareOptionsMenu */

    /*
     *  Handles the user's choice on the permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound type set by requestRingtonePermission. A grant sets that
        // sound for the stored position. An empty grantResults array means the request was
        // cancelled, and then nothing is set. The pending request is cleared afterward for every
        // code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission
                    setRingtoneForItem(pendingRequestCode2, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission
                    setRingtoneForItem(pendingRequestCode2, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission
                    setRingtoneForItem(pendingRequestCode2, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestCode2 = -1;
    }
    /* end onRequestPermissionsResult */

    /*
     * Expands or reloads an expandable playlist when we restart
     */

    @Override
    protected void onRestart() {
        // Only expandable playlists react. An EXPANDED status re-expands the list and a SAVED
        // status reloads it with a one-day limit; any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio100060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    /* end onRestart */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /* end onRestoreInstanceState */

    @Override
    public void onResume() {
        super.onResume();
    }
    /* end onResume */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /* end onRetainCustomNonConfigurationInstance */

    /*
     * Saves the track info and playlist state
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View viewScroller = trackInfoView.findViewById(R.id.scrollview);
            if (viewScroller != null) {
                trackInfoScrollY = viewScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    /* end onSaveInstanceState */

    /*
     * Connects to the player service and the broadcasts
     */

    @Override
    public void onStart() {
        super.onStart();

        // Binds the player service with a START action; serviceBinding is set before the call, so
        // a second onStart before the connection does not bind again.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to services
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Connect to broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop nulls them, so each
            // start/stop cycle registers and unregisters exactly once.
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever audioService reference is still held; onServiceConnected repeats the sync
        // once the new binding completes.
        updateNowPlayingUi();
    }
    /* end onStart */

    /*
     * Saves the playlist and disconnects from the services and broadcasts
     */

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and only when the manager is not already
        // saving or expanding, so a pending expansion is not overwritten with the older list.
        if (playlistExpandable && !Radio100060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is valid even while a bind is still in flight. audioService is kept, while
        // audioCacheService is cleared below.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Disconnect from broadcasts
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

        // Stops the progress updater chain, which would otherwise keep reposting while the screen
        // is stopped and the player is playing.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clear mutable UI
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int userColor, int textColor) {
        // Colors the player controls with the toolbar swatch
        if (userColor != -1) {
            // -1 means no user color, in which case the controls keep their background; the text
            // color is applied either way.
            toolbarColor = userColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // This will run before onPause
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class installs; it must contain the recycler, the
        // controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Created and registered in onStart and unregistered in onStop, alongside playlistReceiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Audio CacheService activity events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // PlaylistManager activity events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // servicePlaylist is computed before playlist is replaced, so it compares the service
            // with the previous list. getPlaylistMode is also read before the swap, so the loaded
            // list inherits the old shuffle mode while repeat is forced to OFF. The new list is
            // synced with the service, shown (which may autoplay), saved and handed to the service
            // when that service held no list or the old one.
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded playlist belongs to this activity
                boolean servicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist p = Radio100060_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncPlaybackPlaylist(playlist);
                    refreshAdapter();

                    savePlaylist();

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this playlist keeps the time text steady instead of
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create the adhoc playlist
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist belongs to this activity
                boolean servicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // Same installation as PLAYLIST_LOADED but without saving, since the expand
                // request already asked the manager to save. The spinner stops whether or not a
                // playlist arrived.
                Playlist p = Radio100060_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncPlaybackPlaylist(playlist);
                    refreshAdapter();

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has a
                // visible effect, stopping the spinner.
                String s = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        stopRefreshSpinner();
                        break;
                    }

                    default: {
                        break;
                    }
                    }
                }
            }
        }
    }

    // Ringtone activity events
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Audio service messages
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playbackState;
            String action;
            String title;

            // Every player broadcast is ignored unless the service holds this playlist, since the
            // service may be playing another one.
            action = intent.getAction();

            // The user may have changed the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The following code assumes we're playing this playlist...

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                // Player state broadcasts

                String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // Preparing shows the title, the pause button and a blinking "0:00". Stopped
                // resets the progress, shows play, blinks and blanks any title other than
                // no_track. Playing syncs the UI and stops the blink, and Paused shows play and
                // stops the blink.
                playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                case Preparing: {
                    if (audioService != null) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    // Progress updater sets it next
                    setCurrentTimeText("0:00");

                    break;
                }

                case Stopped: {
                    if (seekBar == null) {
                        // The seek bar is only looked up here, so position updates on other paths
                        // use it only after a Stopped broadcast.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                }

                case Playing: {
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case Paused: {
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                    break;
                }

                default: {
                    break;
                }
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // After every state change the list is redrawn so the rows can reflect the new
                // playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {

                int position;

                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as "0:00".
                    position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // We don't have a seekBar, just a timeCurrent field
                    position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the player is stopped, a real
                // title is blanked, matching what the Stopped case shows, unless the current title
                // is already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // Display the error message
                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                // A player error replaces the track title; a null message leaves the title as it
                // is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
