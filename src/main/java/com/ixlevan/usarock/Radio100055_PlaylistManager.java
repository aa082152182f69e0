/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome to the app
 * through local broadcasts. Intents are queued to onHandleIntent, which dispatches on the action,
 * while a cancel intent is caught earlier in onStartCommand and flags the running loader or
 * expander. Each step's status is mirrored into shared preferences by setStatus, so the static
 * readStatus and isLoading helpers can report progress without a service instance. The static
 * currentPlaylist is shared between jobs: a load or expand replaces it, and expand and save both
 * start from it.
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

public class Radio100055_PlaylistManager extends IntentService {
    private static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100055.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100055.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100055.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100055.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_SAVED =
            "com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED =
            "com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
            "com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME =
            "com.ixlevan.usarock.Radio100055.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance: a later expand or save intent works on
     * whatever the last successful load or expand stored here, and other classes reach it through
     * the static getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in memory as well as persisted, because broadcastError and the not-loaded broadcast
     * read the name of the latest status from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the IntentService worker thread, possibly in the middle of a job.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile for the same cross-thread reason; savePlaylist also replaces it with a saving
     * loader, so a later cancel or onDestroy acts on whichever loader was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio100055_PlaylistManager() {
        super("Radio100055_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or failed, and status records which.
     * A cancelled load also returns null but leaves status as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The age is measured from the time before loading starts, so a slow read does not
                // push a file over the limit.
                long loadBeginningTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    long created = loader.timestamp;
                    long age = (loadBeginningTimeMillis - created);
                    // A negative age means the saved timestamp is later than the start of the
                    // load, and that also counts as stale. Example: with a limit of 86400000 and a
                    // file created 90000000 ms before the load began, the age exceeds the limit,
                    // so the status becomes STALE and null is returned.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioix) {
                ioix.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by persistStatus; a missing key gives UNKNOWN. The stored
     * string is turned back into the enum by name, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading in isLoading and as saving in isSavingOrExpanding, so
     * callers of those two helpers also treat an expansion in progress as busy.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here so that the in-memory field and the persisted copy
     * read by the static helpers stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job that
        // is already running on the worker thread instead of waiting behind it. The flags are set
        // before the call to super so the worker sees them.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish while the service is destroyed; any other pending or running
        // loader is marked cancelled, and an active expander is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the file name is checked, so the static helpers report loading
                // for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty file name skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is still reported as CANCELLED_LOADING rather than delivered.
                    if (cancelled ||
                            ((this.loader != null) && this.loader.isCancelled()) ||
                            ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            String playlistKey = playlist.id;
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistKey);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; when none is set, the
                // status becomes ERROR_EXPANDING and the error broadcast carries no playlist id.
                final Playlist inPlaylist = currentPlaylist;
                String expandedKey = (inPlaylist != null ? inPlaylist.id : null);
                Playlist playlist;
                if (inPlaylist != null) {
                    // These extras are string-array resource ids; the missing-extra default is 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the caller asked for it and the file name is not
                    // empty; savePlaylist still rejects a null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before any work begins ends the job here with
                    // CANCELLED_EXPANDING, and no expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        playlist = null;
                        return;
                    } else if (inPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and name of the input playlist, and the
                            // next lines copy its folder, source, shuffle and repeat settings, so
                            // the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                this.expander.folder = inPlaylist.folder;
                                this.expander.source = inPlaylist.source;
                                this.expander.shuffleMode = inPlaylist.shuffleMode;
                                this.expander.repeatMode = inPlaylist.repeatMode;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after expand returns, because a cancel from onStartCommand or
                    // onDestroy can arrive while expansion is running.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedKey);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified first, then currentPlaylist is replaced
                        // and the broadcast sent, so receivers that call getCurrentPlaylist see
                        // the expanded list.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving after the expanded broadcast means receivers hear about the
                        // expansion first and about the saved file or the save error afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedKey);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedKey);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Uses commit rather than apply, so the status is written before setStatus returns and a
     * static reader called right afterwards sees the new value.
     */
    private void persistStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Any null or empty argument skips straight to the ERROR_SAVING path at the end, as does a
        // failed write caught below.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with one that wraps the playlist makes onDestroy see this
            // saving loader, which it leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException ioix) {
                ioix.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * the file name and playlist id are added only when given, so load and save errors carry a
     * file name and expand errors carry an id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
