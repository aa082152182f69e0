/*
 * Runs as a background IntentService that loads a playlist file, expands the current playlist with
 * track arrays taken from app resources, and saves it, handling one intent at a time on its worker
 * thread. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences
 * under STATUS_KEY, so static helpers such as readStatus and isExpanding can report progress to
 * other components. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE intents read, so those actions depend on an earlier successful LOAD or on
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand, which sets flags that the
 * worker checks after loading or expanding.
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

public class Radio100059_PlaylistManager extends IntentService {

    private static final String PREFERENCES_NAME = "com.ixlevan.usarock.Radio100059.PlaylistManager";

    /**
     * Appends a trailing dot, so this differs from the PREFERENCES_NAME that readStatus and
     * putStatus open: for example "...PlaylistManager." against "...PlaylistManager".
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME + '.';
    }

    public static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100059.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100059.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100059.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100059.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the enum's name() and readStatus reads it back.
     */
    public static final String STATUS_KEY = "STATUS";

    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy read them
     * on the main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the value from the last setStatus call; broadcastError and the NOT_LOADED broadcast
     * send its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Only onStartCommand assigns this, setting it to true, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The field is static, so it outlives each service instance; successful LOAD and EXPAND
     * replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
     * file counts as fresh; an intent without the extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio100059_PlaylistManager() {
        super("Radio100059_PlaylistManager");
        // The UNKNOWN status is kept only in memory; nothing is written to preferences until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is not
     * stale. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING,
     * or still at LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        Playlist.PlaylistLoader localLoader = loader = new Playlist.PlaylistLoader();
        if (localLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of this
                // request.
                long creationTime = System.currentTimeMillis();
                localLoader.load(this, filename);
                if (!localLoader.isCancelled() && !localLoader.hasFailed()) {
                    long fileTimestamp = localLoader.timestamp;
                    long fileAge = creationTime - fileTimestamp;

                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
                    // creationTime, fileAge is larger than maxAge, so the file is stale. A
                    // negative age, meaning a timestamp in the future, is also stale. A maxAge of
                    // 0 or less disables the check.
                    boolean isStale = maxAgeInMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeInMillisecs);
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = localLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (localLoader.hasFailed()) {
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
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * These helpers read the status from preferences rather than from the instance field, so they
     * can be called statically without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader, which savePlaylist reuses for writing, is not
        // marked cancelled; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so a bad intent moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is
            // widened to long.
            final long maxAgeInMillisecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            String localFilename = null;
            // Null and empty filenames are both rejected.
            if (filename != null && !"".equals(filename)) {
                localFilename = filename;
            }
            if (localFilename == null) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(localFilename, maxAgeInMillisecs);
            // && binds tighter than ||, so this is true if the CANCEL flag is set or if the loader
            // or expander reports cancellation.
            if (cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(localFilename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    // The original extra is sent; here it equals localFilename because it passed
                    // the non-empty check.
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;

            // EXPAND works on the in-memory static playlist, not on a file.
            playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String localPlaylistId = playlist.id;

            Resources resources = null;

            // Callers must supply all four resource ids. A missing extra gives 0, and
            // Resources.getStringArray rejects that id with Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename passes this test, because
            // "".equals(null) is false, but savePlaylist later rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null && (resources = getResources()) != null) {
                    // The expander gets only the id and name; folder, source, shuffle mode and
                    // repeat mode are copied next so the built playlist keeps them.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] localTrackUrls = resources.getStringArray(filesResId);
                        String[] localTrackTitles = resources.getStringArray(titlesResId);
                        String[] localTrackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] localTrackTypes = resources.getStringArray(trackTypesResId);

                        expander.folder = playlist.folder;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;

                        expandedPlaylist = expander.expand(localTrackUrls, localTrackTitles, localTrackDescriptions, localTrackTypes).build();
                    }
                }
            }

            // Cancellation is checked only after expand returns, so a cancelled result is
            // discarded and currentPlaylist is left unchanged.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localPlaylistId);
            } else {
                boolean expandingWasSuccessful = expandedPlaylist != null;
                if (expandingWasSuccessful) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, and this happens before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, localPlaylistId);
                }

                // Saving runs after the EXPANDED broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (expandingWasSuccessful && saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist;
            // SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist reports
            // ERROR_SAVING.
            playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Wraps the playlist in a new loader stored in the shared field, so a CANCEL or onDestroy
     * during the write acts on this loader.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        String localFilename = null;
        if (filename != null && !"".equals(filename)) {
            localFilename = filename;
        }

        if (playlist == null || localFilename == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again because the EXPAND path calls this method directly, while its status
        // is still EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL can therefore
     * flag the running loader and expander without waiting behind queued work. The CANCEL intent
     * is still passed to super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                    expander.cancel();

                // Asks the service to stop, which leads to onDestroy once the system stops it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status name is always sent; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory field and the stored copy together, so the broadcasts and the static
     * helpers report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS_KEY, status);
    }
}
