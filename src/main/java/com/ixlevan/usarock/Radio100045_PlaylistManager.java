/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the currently
 * loaded playlist with track arrays taken from Android resources, and saving it back to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can query progress through the static helpers without holding this service. Results
 * go out as local broadcasts. The loaded playlist sits in a static field: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out. A CANCEL intent is acted on in onStartCommand,
 * which sets a flag, cancels the running loader or expander and stops the service.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100045_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrored into SharedPreferences under the key "STATUS" by setStatus; broadcastError and the
     * not-loaded broadcast send its name as ARG_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set to true if the service is cancelled
    private volatile boolean cancelled;

    /**
     * Volatile because it is written on the worker thread in onHandleIntent and read from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getLoadedPlaylist or replaced through setLoadedPlaylist from elsewhere.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader for the current load or save, so a cancel or onDestroy can mark it
     * CANCELLED while it is running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100045.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100045.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100045.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100045.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.ixlevan.usarock.Radio100045.PlaylistManager.broadcast.ERROR";

    public static final String ARG_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ARG_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    public static final String ARG_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    public static final String ARG_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String ARG_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ARG_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    public static final String ARG_SAVE = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ARG_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    /**
     * Maximum allowed file age in milliseconds; zero or a negative value turns the staleness check
     * in loadPlaylist off.
     */
    public static final String ARG_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Radio100045_PlaylistManager() {
        super("Radio100045_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so loads started here never come back STALE; an intent without this
     * extra would use the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio100045_PlaylistManager.class);
        intent.putExtra(ARG_FILENAME, filename);
        intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check, otherwise null,
     * with the reason left in status. If the loader was cancelled without failing, the status
     * stays LOADING and the caller's cancellation check reports it.
     */
    private Playlist loadPlaylist(String filename, long millisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured against when the load
                // started rather than when it finished.
                final long curMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileMillis = playlistFile.timestamp;
                    final long diff = curMillis - fileMillis;
                    // Example: with millisecs = 86400000 and a file stamped 90000000 ms before
                    // curMillis, diff exceeds the limit and the result is STALE; a timestamp in
                    // the future gives a negative diff and is also treated as stale.
                    if (millisecs > 0 && (diff < 0 || diff > millisecs)) {
                        // File too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a running service; valueOf requires the stored string to be an exact PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlevan.usarock.Radio100045.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.ixlevan.usarock.Radio100045.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this field, so they can only run after onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @SuppressWarnings("ConstantConditions")
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends the save at once with ERROR_SAVING
        // and an error broadcast that carries the filename but no playlist id.
        if ((playlist == null) || (filename == null) | "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so that onDestroy can see it; while the status is SAVING,
        // onDestroy leaves this loader alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled here, whereas a pending or running load is;
        // the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field and the persisted copy together, so that the static is... helpers agree
     * with what this instance broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String name, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.ixlevan.usarock.Radio100045.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // right after this returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name lets receivers tell which kind of failure happened; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(ARG_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(ARG_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * All three checks read the persisted status, and no code here ever writes UNKNOWN back, so
     * the last status from an earlier run stays visible until a new action sets one.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time in arrival order, so
        // a LOAD, EXPAND and SAVE sent together run one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ARG_FILENAME);
                // Without the extra, the age limit defaults to one day in milliseconds.
                final long millisecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 86400000L);
                // Don't blow up if the filename is null or empty
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, millisecs);

                // A cancel that arrives during the load overrides any result and is reported as
                // CANCELLED_LOADING.
                if (cancelled
                        || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver that calls
                        // getLoadedPlaylist gets this playlist.
                        loadedPlaylist = playlist;
                        intent1.putExtra(ARG_FILENAME, filename);
                        intent1.putExtra(ARG_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                } else {
                    final Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    intent1.putExtra(ARG_STATUS, status.name());
                    intent1.putExtra(ARG_FILENAME, filename);
                    broadcaster.sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier LOAD or from setLoadedPlaylist;
                // without one it fails right away with ERROR_EXPANDING.
                final Playlist playlist1 = loadedPlaylist;
                if (playlist1 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist1.id;
                Playlist playlist2 = null;

                // Each resource id defaults to 0 when the extra is missing.
                final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(ARG_FILENAME);
                // Saving happens only when ARG_SAVE is true and the filename is not empty; a null
                // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(ARG_SAVE, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    return;
                } else {
                    // Start the expansion
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Built from the source playlist's id and name; the four fields copied
                        // below carry folder, source, shuffle and repeat settings over to the
                        // expanded playlist.
                        expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.folder = playlist1.folder;
                            expander.source = playlist1.source;
                            expander.shuffleMode = playlist1.shuffleMode;
                            expander.repeatMode = playlist1.repeatMode;

                            // The four resource arrays are passed to expand in this order: files,
                            // titles, descriptions, track types.
                            playlist2 = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that reached the expander while expand was running; playlist2
                // is then thrown away.
                if (((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist2 != null) {
                    // Order on success: status EXPANDED, notify AudioService, replace the static
                    // playlist, broadcast, then optionally save, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);

                    if (playlist2 != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist2;
                        intent1.putExtra(ARG_PLAYLIST_ID, playlist2.id);
                        broadcaster.sendBroadcast(intent1);
                    }

                    if (save) {
                        savePlaylist(playlist2, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This local variable shadows the static field of the same name; both refer to the
                // same playlist.
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(ARG_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop any running load or expansion
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
