/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * all acting on one static current playlist shared with the rest of the app. A load reads a saved
 * file through Playlist.PlaylistLoader and checks its age before making it current. An expand
 * builds a new playlist from resource string arrays on top of the current one, hands it to
 * AudioService, makes it current and can save it. Each step goes through setStatus, which updates
 * the volatile field and a SharedPreferences entry that the static is* helpers read, and outcomes
 * go out as local broadcasts. Cancel requests skip the queue: onStartCommand sets flags on the
 * main thread and the worker checks them.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class takes care of loading and saving playlists in a background thread.
 */

public class Radio100056_PlaylistManager extends IntentService {

    // Actions
    protected static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100056.PlaylistManager.action.LOAD";
    /**
     * Expanding works only on a playlist already made current by a load or by setCurrentPlaylist;
     * with none, the request ends in ERROR_EXPANDING.
     */
    protected static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100056.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100056.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, before queuing, so it can interrupt work that is already
     * running.
     */
    protected static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100056.PlaylistManager.action.CANCEL";

    // Fields for intent extras
    protected static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the freshness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    /**
     * Each of these resource-id extras reads as 0 when absent, and that 0 is passed as is to
     * Resources.getStringArray.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must register with that local manager.
     */
    protected static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the STATUS name, plus the filename and playlist id when they are known.
     */
    protected static final String ACTION_ERROR = "com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand; the load path checks it after loading, and the expand path
     * checks it before reading resources.
     */
    private volatile boolean cancelled;

    // this is the playlist that is being managed by this service
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate, which the framework runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Passes a max age of 0, so loadPlaylist accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio100056_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // force load, ignore max age
        return intent;

    }

    public Radio100056_PlaylistManager() {
        super("Radio100056_PlaylistManager");
    }

    /**
     * A null intent or an unknown action does nothing, and a CANCEL that reaches here has already
     * been acted on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before loading starts, so isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING; the error
                // broadcast then holds no filename when it was null, or the empty string.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is thrown away if the cancel flag is set or either worker was
                    // cancelled, even when a playlist was loaded.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                    else {
                        // loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Sends CANCELLED_LOADING with the filename but no playlist id.
                        sendErrorBroadcast(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot swap it
                // during this expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    final String expandedPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the extra true,
                    // savePlaylist runs and rejects it, ending in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource work; the broadcast carries the id of the
                    // unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // on the main thread while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // These four arrays are passed together to expand, and resource id
                                // 0 is used for any extra that was absent.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                // copy the properties source from the non-expanded playlist
                                // so they match the files, descriptions and track types add in the expansion
                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                // expandedPlaylist stays null if getResources returned null, which
                                // leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypesStr)
                                        .build();
                            }
                        }
                    }

                    // if we are not cancelled then we should have an expanded version of the playlist
                    if (expander == null || !expander.isCancelled()) {
                        // A null result without cancellation is reported with the original
                        // playlist's id.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist, before currentPlaylist is
                            // swapped for it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers read the new one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // savePlaylist sets its own SAVING and SAVED or ERROR_SAVING statuses
                            // and sends its own broadcast after the EXPANDED one.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, expandedPlaylistId);
                        }
                    }
                    else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, expandedPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current now; if there is none or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // process cancel requests here so that we don't have to wait for
        // the current intent to finish first

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Raises all cancel signals at once: the service flag, the loader state and the
            // expander's cancel. stopSelf then ends the service once its queue is done.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh, with status FRESH. Otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader
     * was cancelled without failing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

            // Load from saved playlist file
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    // The time is taken before load, so the time spent loading does not count
                    // toward the file's age.
                    final long now = System.currentTimeMillis();
                    loader.load(this, filename);
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        final long age = now - loader.timestamp;
                        // With maxAge 86400000 and a timestamp two days old, age is 172800000,
                        // which is over the limit, so the file is STALE. A timestamp in the future
                        // gives a negative age and is also STALE, and a maxAge of 0 accepts any
                        // age.
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // have fresh playlist file.  Populate it.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService gets the playlist here, before the caller makes it
                            // current.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    // this is OK
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    // A FileNotFoundException is caught first and becomes NOT_FOUND; any other
                    // IOException becomes ERROR_LOADING.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so a later cancel or onDestroy
     * sees the saving loader rather than the one used for loading.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay the same for
     * the static readers.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    /**
     * commit writes synchronously, so getStoredStatus on another thread sees the new value once
     * this returns.
     */
    private void saveStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.ixlevan.usarock.Radio100056.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(name, value.name());
                e.commit();
            }
        }
    }


    public static String getPreferenceName() {
        return "com.ixlevan.usarock.Radio100056.PlaylistManager.";
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads status from the field, so callers set the status before calling this.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel either the expander or the loader depending on which is currently running (if any)

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Static, so it is shared by all service instances and outlives a stopped service within the
     * same process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usarock.Radio100056.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
