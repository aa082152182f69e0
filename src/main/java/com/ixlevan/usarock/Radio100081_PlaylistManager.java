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
 * <p>An {@link IntentService} that loads, expands and saves playlists on its
 * handler thread and reports the results through local broadcasts.
 * <p>
 * The current status is kept in the shared preferences so that other
 * components can ask whether a request is in progress.
 */
public class Radio100081_PlaylistManager extends IntentService {

    /** Action for loading a playlist file. */
    public static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100081.PlaylistManager.action.LOAD";
    /** Action for expanding the current playlist from string array resources. */
    public static final String ACTION_EXPAND =
            "com.ixlevan.usarock.Radio100081.PlaylistManager.action.EXPAND";
    /**
     * ACTION_SAVE and ACTION_CANCEL are private, so other classes cannot refer to them through
     * these constants.
     */
    private static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100081.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100081.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED =
            "com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100081.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Only currentPlaylist is static, so it is shared with the static accessors and outlives any
     * single service instance in the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onDestroy and onStartCommand read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing clears it, so it stays true until this instance
     * is destroyed. A new instance starts with false.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio100081_PlaylistManager() {
        super("Radio100081_PlaylistManager");
    }

    /**
     * Build intent that starts us and tells us to load a specified playlist file. 
     * @param context The context to use
     * @param fileName The name of the file
     * @return The built intent
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load a playlist file, returning the Playlist if loaded or null if not.
    // If maxAgeMillis > 0 and the file's timestamp is older than (now - maxAgeMillis),
    // the playlist is not parsed and the status becomes STALE.
    private Playlist loadPlaylist(String inputFileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Create the loader and read the input file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, inputFileName);

                // If the loader was cancelled, the status is left unchanged, and if it failed
                // without throwing, it becomes ERROR_LOADING. Null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean stale = false;

                    // If the loaded time is more than maxAgeMillis,
                    // mark the file as stale
                    long ageMillis = nowMillis - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. With the
                    // default of 86,400,000 ms, a file stamped 90,000,000 ms ago is stale and one
                    // stamped 3,600,000 ms ago is fresh.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        stale = true;
                    }
                    if (!stale) {
                        // Parse the playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // This runs before onHandleIntent checks for cancellation, replaces
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the current status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF_NAME)) {
                // The stored value is an enum name. Renaming or removing a PlaylistStatus constant
                // makes valueOf throw IllegalArgumentException for an older stored value.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Get our preferences name followed by a dot
    public static String getPrefsName() {
        // This appends the char '.', so the result is PREFS_NAME followed by a single dot.
        return PREFS_NAME + '.';
    }

    /**
     * Update the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     * 
     * @param playlist The playlist to save
     * @param fileName The name of the file
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name goes to ERROR_SAVING, and the error
        // broadcast carries that file name, even if it is null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before writing so that onDestroy sees it and leaves this loader
            // running.
            setStatus(PlaylistStatus.SAVING);

            // Create a new loader, inject the playlist to save to file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Update the current status, and save it for later requests.
     * 
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first for in-process reads such as broadcastError, then the
        // preferences for other components that use readStatus.
        this.status = status;
        writeStatusPref(STATUS_PREF_NAME, status);
    }

    /**
     * Broadcast a message that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Write a preference to the shared preferences.
     * @param name The preference's name
     * @param status The preference's status value
     */
    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes to disk synchronously. For every call that comes from
                // onHandleIntent, this happens on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     * @param fileName The name of the file being processed
     * @param playlistId The id of the playlist being processed
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must set the failure status
        // before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Return the current playlist in memory.
     * 
     * @return The current playlist (can be null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return whether an expand request is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether a load or expand request is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether a save or expand request is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a running load (unless a save is in progress) and a running expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here, so a write is not cut short. A running
        // expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Setting the state to CANCELLED is how both this method and onStartCommand stop a
                // loader.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on a single worker thread, in the order they arrive.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist file and make it the current playlist.
                // The maximum file age defaults to 24 hours.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);   
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. It is computed as an int, fits, and is
                // widened to long.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins even if a playlist was parsed: currentPlaylist is kept and
                    // CANCELLED_LOADING is sent as an error. An expander left cancelled by an
                    // earlier request in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            // Tell listeners the playlist is ready
                            if (playlist != null) {
                                // Keep the loaded playlist as the current one
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            // Expand.
            else if (ACTION_EXPAND.equals(action)) {
                // Create an expanded playlist in memory from the current one, broadcast it,
                // then save it to file, if requested.
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist there is nothing to expand, and the error carries no
                // playlist id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // The id is taken now because currentPlaylist is replaced by the expanded playlist
                // below, and the error broadcasts report this source id.
                String playlistId = currentPlaylist != null ? currentPlaylist.id : null;

                // Get the resource ids, default to 0 if not there
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Save after expanding only if asked to and the file name is not empty
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Once a cancel has been received in this instance, every later expand fails right
                // away.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist != null ? currentPlaylist.id : null);
                    return;
                }
                else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                String[] iFiles = res.getStringArray(filesResId);
                                String[] iTitles = res.getStringArray(titlesResId);
                                String[] iDescriptions = res.getStringArray(descriptionsResId);
                                String[] iTrackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist's settings into the expander, then expand
                                expander.folder = currentPlaylist.folder;
                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;          
                                playlist = expander.expand(iFiles, iTitles, iDescriptions, iTrackTypes).build();
                            }
                        }
                    }
                }

                // Check for cancellation
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Tell listeners the expanded playlist is ready
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // This is called before currentPlaylist is replaced, and it receives the
                    // expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Keep the expanded playlist as the current one
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the save, so a later
                        // ACTION_SAVE writes it as well.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Save the playlist if asked to do so
                    if (savePlaylist) {
                        // The save runs after the EXPANDED broadcast. If it fails, the status
                        // becomes ERROR_SAVING, but the expansion stays in place.
                        savePlaylist(playlist, filename);
                    } 
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // Save station playlist
            else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to disk.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }

            // Cancelling is handled in onStartCommand().
            else if (ACTION_CANCEL.equals(action)) {
                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // Cancel a running playlist load or expansion.
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches a load
                // or expansion that is blocking the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any expansion still
                // running and any load unless a save is in progress.
                stopSelf();
            }   
        }
        // The cancel intent still goes into the queue here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
