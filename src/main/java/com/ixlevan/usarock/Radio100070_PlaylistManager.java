/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a STATUS value written to private
 * shared preferences, which other components poll via readStatus, isLoading, isExpanding and
 * isSaving. A load reads a file through Playlist.PlaylistLoader, can reject it as stale, and
 * stores the result in the static loadedPlaylist. An expand rebuilds that stored playlist from
 * four string-array resources with Playlist.PlaylistExpander and may then save it, while a save
 * writes loadedPlaylist back to a file. Cancel requests are acted on in onStartCommand on the main
 * thread, so the status, cancelled, loader and expander fields are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings("WeakerAccess")
public class Radio100070_PlaylistManager extends IntentService {
    // name of the preferences file for this class
    private static final String PREFERENCES_FILE_NAME =
        "com.ixlevan.usarock.Radio100070.PlaylistManager";

    // playlist load action
    private static final String ACTION_LOAD_PLAYLIST = PREFERENCES_FILE_NAME + ".action.LOAD";
    // playlist expand action
    private static final String ACTION_EXPAND_PLAYLIST = PREFERENCES_FILE_NAME + ".action.EXPAND";
    // playlist cancel action
    private static final String ACTION_CANCEL_PLAYLIST = PREFERENCES_FILE_NAME + ".action.CANCEL";
    // playlist save action
    private static final String ACTION_SAVE_PLAYLIST = PREFERENCES_FILE_NAME + ".action.SAVE";

    /**
     * Static so it outlives each service instance. It is shared by the load, expand and save
     * actions and by callers of get/setLoadedPlaylist, and stays null until a load or expand
     * succeeds or a caller sets it.
     */
    private static Playlist loadedPlaylist = null;

    // prefix of the extra parameter keys
    private static final String EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager.extra";

    // extra parameter keys for the intents we create
    // filename whence to load a playlist
    private static final String
            EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    // maximum age to consider a playlist valid (for reloading just like new), in milliseconds
    private static final String
            EXTRA_MAX_AGE = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    // resource id of strings resource containing the audio files
    private static final String
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    // resource id of strings resource containing the track titles
    private static final String
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    // resource id of strings resource containing the track descriptions
    private static final String
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    // resource id of strings resource containing the track types
    private static final String
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    // whether to save after expanding or not
    private static final String
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    // keys for preferences saved
    private static final String STATUS_KEY = "STATUS";

    // playlist manager broadcast prefix
    private static final String BROADCAST = PREFERENCES_FILE_NAME + ".broadcast";
    // playlist loaded broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    // playlist NOT loaded broadcast
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST + ".PLAYLIST_NOT_LOADED";
    // playlist expanded broadcast
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    // playlist broadcast error
    public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
    // playlist saved broadcast
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";

    // status extra key for broadcasts
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    // filename extra key for broadcasts
    public static final String
            BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    // playlist id extra key for broadcasts
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Mirrors the STATUS preference written by setStatus, and is sent as EXTRA_STATUS in error and
     * not-loaded broadcasts, so setStatus must run before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast below goes through it, so they reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Holds the helper for the operation in progress so onStartCommand and onDestroy can cancel it
     * from another thread; each new load, save or expand replaces it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a cancel intent and never reset here, so once true it makes every later load and
     * expand on this instance report cancellation.
     */
    private volatile boolean cancelled;

    @SuppressWarnings("unused")
    public Radio100070_PlaylistManager() {
        // The string names the worker thread IntentService creates for onHandleIntent.
        super("Radio100070_PlaylistManager");
    }

    // Generate a playlist manager intent for loading a playlist given its filename
    @SuppressWarnings("unused")
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
        // old it is; without the extra, onHandleIntent would fall back to one day.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                                   context, Radio100070_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    /**
     * Given a filename and a max age, load a playlist. If not greater than 0, max age doesn't apply.
     * @param filename The filename of the location of a playlist file
     * @param maxAgeMilliSecs If > 0, max age of the playlist to consider it loadable, set to 0
     *                        to always load it.
     * @see Playlist.PlaylistLoader#loadPlaylistFromBasename(Context, String)
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader returns null and leaves the status as the caller set it. A
                // failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMilliSecs > 0) {
                        // Example: with maxAge 86400000 and a timestamp 25 hours before now, diff
                        // is 90000000, which exceeds maxAge, so status becomes STALE and null is
                        // returned without building the playlist; a negative diff, a timestamp in
                        // the future, is also stale.
                        long diff = now - loader.timestamp;
                        if ((diff < 0) || (diff > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING; both paths return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // set status and save pref immediately, this pref is for external queries of the current
    // playlist manager status
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preference so the in-process value is current even while
        // the write is in progress.
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    // set playlist manager status preference
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    // read playlist manager status preference
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
            // Converts back the enum name stored by saveStatusPref; with no stored key the result
            // is UNKNOWN.
            myStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                                                PlaylistStatus.UNKNOWN.name()));
        }
        return myStatus;
    }

    // boolean yes if playlist is loading
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end in a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // boolean yes if playlist is being expanded
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // boolean yes if playlist is saving
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // broadcast the failure of a playlist load/expansion operation
    private void sendError(String basename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reason for the failure comes from the current status; the filename and playlist id
        // extras are added only when non-null, so receivers may find either one absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (basename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, basename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // broadcast the success of a playlist save operation
    private void sendPlaylistSaved(String basename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, basename);

        broadcastManager.sendBroadcast(intent);
    }

    // save a playlist
    private void savePlaylist(Playlist playlist, String basename) {
        // A null playlist or a null or empty basename fails at once without creating a loader, and
        // ends in ERROR_SAVING with an error broadcast that has no playlist id.
        boolean failure = false;
        if (playlist == null) {
            failure = true;
        } else if ((basename == null) || "".equals(basename)) {
            failure = true;
        }

        if (!failure) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel or onDestroy reach this saver, though
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, basename);
                    // SAVED is written before the saved broadcast, so a receiver that calls
                    // readStatus sees it.
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(basename);
                } catch (IOException e) {
                    failure = true;
                    e.printStackTrace();
                }
            }
        }

        if (failure) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(basename, null);
        }
    }

    public static String getPrefix() {
        // Gives "com.ixlevan.usarock.Radio100070.PlaylistManager." with a trailing dot.
        return PREFERENCES_FILE_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that a later expand or save action will act on.
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any onHandleIntent call, since every result is broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written before the extras are checked, so pollers see a load in
                // progress even if it then ends in ERROR_LOADING for a missing filename.
                setStatus(PlaylistStatus.LOADING);
                final String basename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge
                    = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist = null;

                boolean failure = (basename == null) || "".equals(basename);

                if (!failure) {
                    playlist = loadPlaylist(basename, maxAge);
                    // A cancel flag or a cancelled loader or expander overrides whatever status
                    // loadPlaylist set with CANCELLED_LOADING. A missing, stale or failed file is
                    // not a failure here: it leaves playlist null and leads to the not-loaded
                    // broadcast carrying NOT_FOUND, STALE or ERROR_LOADING as its status.
                    failure = cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled());
                    if (failure) setStatus(PlaylistStatus.CANCELLED_LOADING);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Example cases: an empty basename gives ERROR_LOADING and an error broadcast; a
                // fresh file gives a loaded broadcast with its id; a stale file gives a not-loaded
                // broadcast with status STALE.
                if (failure) {
                    sendError(basename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, basename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent failure_intent = new Intent();
                        failure_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failure_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        failure_intent.putExtra(EXTRA_STATUS, status.name());
                        failure_intent.putExtra(BROADCAST_EXTRA_FILENAME, basename);

                        broadcastManager.sendBroadcast(failure_intent); }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot, so a setLoadedPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0 when absent, so a caller must supply all
                    // of them for getStringArray below to find arrays.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist resultPlaylist = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not the empty string; a
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this point ends the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // get data from resources
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // copy the settings of the playlist being expanded
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.folder = playlist.folder;
                                expander.repeatMode = playlist.repeatMode;
                                expander.source = playlist.source;
                                resultPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and loadedPlaylist is
                        // replaced by the expanded playlist before sending, so receivers read the
                        // new one.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = resultPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after EXPANDED and its broadcast, then moves the status
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null and no expansion ran.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here so pollers see it at once; savePlaylist replaces it with
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker's queue, so a
        // cancel acts at once on the operation running on the worker instead of waiting behind it;
        // super still queues the intent, which onHandleIntent then ignores.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy, which follows the stop, repeats the cancellation for any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled while status is SAVING, so destruction does
        // not cut off a file write in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
}
