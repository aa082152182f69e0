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
 * An {@link IntentService} that loads, expands and saves the Radio100044 playlist on a separate
 * handler thread and reports the results through local broadcasts. The playlist to expand or
 * save is handed over with {@link #setPlaylist(Playlist)} before the intent is sent, and the
 * loaded or expanded one is read back with {@link #getPlaylist()}.
 *
 * @see android.app.IntentService
 */
public class Radio100044_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance for as long as the process lives. It is
     * replaced only after a successful load or expand, or by setPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and never cleared, so every later intent handled by this
     * instance sees it.
     */
    private volatile boolean cancelled;

    // Intent actions
    // ===========================================================================

    public static String getPrefix() {
        return "com.ixlevan.usarock.Radio100044.PlaylistManager.";
    }

    /**
     * Static fields initialise in textual order, so this must stay above every constant built from
     * it.
     */
    private static final String ACTION_PREFIX = getPrefix();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    // ===========================================================================

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Intent extra property names
    // ===========================================================================

    private static final String EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager.extra.";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // SharedPreferences string values
    // ===========================================================================

    private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100044.PlaylistManager";

    /**
     * Key under which the current status is stored so that others can see it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the stored status so components without a reference to the service can query it.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Keeps the field and the stored value in step. The broadcasts read the field, while
     * getStatus reads the stored value. commit writes synchronously, so the status is stored
     * before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_STATUS, newStatus.name())
                .commit();
    }

    // Static accessor methods
    // ===========================================================================

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading or expanding: a playlist will arrive by broadcast.
     */
    static boolean isRunning(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving or expanding: the file is about to be written.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ===========================================================================

    public Radio100044_PlaylistManager() {
        super("Radio100044_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file at any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * stopSelf can destroy the service while onHandleIntent is still running, so in-flight work is
     * told to stop here. A loader is left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
     * waiting behind queued intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            load(intent.getStringExtra(EXTRA_FILENAME), intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
        } else if (ACTION_EXPAND.equals(action)) {
            expand(intent);
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever is current. With no playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Loads the file and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED with the status
     * (STALE, NOT_FOUND or ERROR_LOADING), or ERROR with CANCELLED_LOADING or ERROR_LOADING.
     */
    private void load(String filename, long maxAge) {
        setStatus(PlaylistStatus.LOADING);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            notifyError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any of the three cancellation signals discards the result.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            notifyError(filename, null);
        } else if (playlist != null) {
            currentPlaylist = playlist;
            Intent broadcast = new Intent(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        } else {
            Intent broadcast = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is no older than expire
     * milliseconds. An expire of 0 or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long expire) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL intent or onDestroy can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        try {
            long loadStartedMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A timestamp after the start gives a negative age, which counts as stale.
                long age = loadStartedMillisecs - loader.timestamp;
                if (expire > 0 && (age < 0 || age > expire)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only about fresh playlists, not stale ones.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Before the IOException catch: a missing file is NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Expands the current playlist from the four track arrays named by the extras, keeping its
     * id, name, folder, source and modes. It broadcasts PLAYLIST_EXPANDED and, when asked, saves
     * the result; otherwise ERROR with ERROR_EXPANDING or CANCELLED_EXPANDING.
     */
    private void expand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so the expander works from one snapshot even if currentPlaylist is reassigned
        // meanwhile.
        Playlist original = currentPlaylist;
        if (original == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            notifyError(null, null);
            return;
        }
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            notifyError(null, original.id);
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables saving. A null one passes, and savePlaylist then reports
        // ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // getStringArray throws Resources.NotFoundException for id 0, so all four extras must be
        // supplied.
        Resources res = getResources();
        String[] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
        String[] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
        String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
        String[] trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
        // Stored in the field before expanding, so a CANCEL intent or onDestroy can reach it.
        expander = new Playlist.PlaylistExpander(original.id, original.name);
        expander.folder = original.folder;
        expander.source = original.source;
        expander.shuffleMode = original.shuffleMode;
        expander.repeatMode = original.repeatMode;
        Playlist playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        // A cancelled expansion never replaces currentPlaylist.
        if (cancelled || expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            notifyError(null, original.id);
        } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Assigned before the broadcast so receivers calling getPlaylist get the expanded one.
            currentPlaylist = playlist;
            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            Intent broadcast = new Intent(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
            // Saving follows the broadcast and moves the status to SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(playlist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            notifyError(null, original.id);
        }
    }

    /**
     * Needs a playlist and a non-empty filename. Without them, or on an IOException, it ends with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        notifyError(filename, null);
    }

    /**
     * Sends the current status field, so callers set the status first. Filename and playlist id
     * are added only when non-null.
     */
    private void notifyError(String filename, String playlistId) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
