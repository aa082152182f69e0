/*
 * Runs playlist jobs one queued intent at a time on a background service: it loads a stored meta
 * playlist, expands it into a full track list from string-array resources, or saves the current
 * list to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static helpers without a
 * service instance. Results go out as local broadcasts whose actions start with ACTION_PREFIX. The
 * static loadedPlaylist links the steps: a successful load stores the meta playlist there,
 * expansion reads it and replaces it with the expanded list, and a save writes whatever it holds.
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

public class Radio100061_PlaylistManager extends IntentService {
    /**
     * Used for internally tracking current state. Note that this is different from notifying
     * external activities of changes in playlist state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, replacing any earlier one. It is volatile
     * because onStartCommand and onDestroy run on the main thread and mark it cancelled while
     * onHandleIntent may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so once it is true,
     * every later LOAD or EXPAND this instance handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so broadcasts stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every service instance and by callers using getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Serves both as the SharedPreferences file name and as the base of every request and
     * broadcast action.
     */
    private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100061.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = PREFS_NAME + '.';
    /**
     * Request actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String LOAD_META_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent extras shared by request intents and result broadcasts. The resource-id extras must
     * name string-array resources.
     */
    private static final String FILENAME_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA =
            "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_EXTRA =
            "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name(), so receivers can restore the enum with valueOf.
     */
    private static final String STATUS_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    /**
     * Result broadcast actions; NOT_LOADED and ERROR carry STATUS_EXTRA so receivers can tell why.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";


    public Radio100061_PlaylistManager() {
        super("Radio100061_PlaylistManager");
    }

    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String filename) {
        @SuppressWarnings({"UnnecessaryLocalVariable", "IntentReset"})
                Intent intent = new Intent(LOAD_META_PLAYLIST_ACTION, null, context,
                Radio100061_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Load meta playlist.
     *
     * @param filename filename containing meta playlist
     * @param maxAge max allowable age (in milliseconds) for stored playlist to be considered
     *                fresh; zero means that age will be ignored if a stored playlist exists
     * @return Playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        @SuppressWarnings("UnnecessaryLocalVariable")
                Playlist checkedOutPlaylist = null;
        // Stored in the field before load starts, so a CANCEL arriving mid-read can flag this
        // exact loader through onStartCommand.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the read, so the age is measured against the moment loading
                // began, not when it finished.
                long loadStartTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read sets no status here, so it stays LOADING, and a failed one sets
                // ERROR_LOADING. Null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = loadStartTimeMillis - loader.timestamp;
                    // With maxAge 86,400,000 and a stored playlist written 7,200,000 ms before the
                    // load began, the age 7,200,000 lies in range and the playlist is FRESH. A
                    // negative age, meaning the timestamp is later than the start, counts as STALE
                    // unless maxAge is 0 or less.
                    if (maxAge <= 0L || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        checkedOutPlaylist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist; a stale one is read
                        // but not handed out.
                        AudioService.onPlaylistLoaded(checkedOutPlaylist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return checkedOutPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any Context even
     * when the service is not running. If nothing has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio100061_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the playlist through a new loader. A null playlist or a null or empty filename
     * reports ERROR_SAVING without touching any file. Success ends in SAVED plus a SAVED
     * broadcast, and an IOException ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy checks for SAVING status so that it does not
            // cancel this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field before persisting because broadcastError and the NOT_LOADED broadcast read
     * the field, so callers must update the status before broadcasting.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a poller calling getStatus right
     * after sees the new value; its boolean result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status is current, so the caller must set the failure status first.
     * Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) { intent.putExtra(FILENAME_EXTRA, filename); }
        if (id != null) { intent.putExtra(PLAYLIST_ID_EXTRA, id); }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so they reflect the last step any instance recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets receivers build intent filters for the broadcast actions without copying the prefix
     * string.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, because every broadcast helper uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader that is still pending or running, except during a save, and cancels a live
     * expander before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for each queued intent in order, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_META_PLAYLIST_ACTION.equals(action)) {
                // LOADING is recorded before the filename is validated, so even an invalid request
                // briefly shows as loading.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // defaults to one day
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                Playlist metaPlaylist;
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    metaPlaylist = loadPlaylist(filename, maxAge);
                    Intent bcastIntent;
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander left
                    // over from an earlier request also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (metaPlaylist != null) {
                        if (metaPlaylist != null) {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishing the meta playlist here is what makes a later EXPAND
                            // possible; EXPAND reports ERROR_EXPANDING when this is still null.
                            loadedPlaylist = metaPlaylist;
                            bcastIntent.putExtra(FILENAME_EXTRA, filename);
                            bcastIntent.putExtra(PLAYLIST_ID_EXTRA, metaPlaylist.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        bcastIntent = new Intent();
                        bcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is NOT_FOUND, STALE or ERROR_LOADING.
                        bcastIntent.putExtra(STATUS_EXTRA, status.name());
                        bcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a concurrent setLoadedPlaylist cannot
                // swap the list during expansion.
                Playlist mp = loadedPlaylist;
                if (mp != null) {
                    String playlistId = mp.id;
                    // Each resource-id extra is expected to be present; a missing one yields 0,
                    // which is then passed to getStringArray.
                    int filesResId = intent.getIntExtra(FILES_RES_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
                    int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist definiteList = null;
                    // A CANCEL handled earlier in onStartCommand stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mp.id);
                        return;
                    } else if (mp != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(mp.id, mp.name);
                            if (expander != null) {
                                String[] itemFiles =
                                        resources.getStringArray(filesResId);
                                String[] itemTitles =
                                        resources.getStringArray(titlesResId);
                                String[] itemDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] itemTrackTypes =
                                        resources.getStringArray(trackTypeResId);
                                // The expanded list inherits the meta playlist's folder, source,
                                // shuffle and repeat settings.
                                expander.folder = mp.folder;
                                expander.source = mp.source;
                                expander.shuffleMode = mp.shuffleMode;
                                expander.repeatMode = mp.repeatMode;
                                definiteList = expander.expand(itemFiles, itemTitles,
                                        itemDescriptions, itemTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built list, so a list from an expander
                    // cancelled mid-run is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (definiteList != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded list, not the meta playlist mp.
                        AudioService.onPlaylistExpanded(definiteList);
                        Intent bcastIntent;
                        if (definiteList != null) {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the meta playlist with the expanded one, so a later SAVE
                            // writes the expanded list and a later EXPAND would start from it.
                            loadedPlaylist = definiteList;
                            bcastIntent.putExtra(PLAYLIST_ID_EXTRA, definiteList.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(definiteList, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // savePlaylist either sets SAVING again or changes it to ERROR_SAVING, so this
                // first update only marks the request as accepted.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before IntentService queues it, so a
     * CANCEL reaches in-flight work without waiting behind the current job. The cancel intent is
     * still queued by super and then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            // Asks the service to stop. onDestroy then repeats the cancellation for any loader or
            // expander that is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
