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
 * An IntentService subclass for managing playlists in a background thread.
 *
 */
public class Radio100053_PlaylistManager extends IntentService {

    /**
     * Action to load a Playlist from a file; it can later be expanded with
     * ACTION_EXPAND.
     *
     * Parameters:
     * <ul>
     *  <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> - (required) the file
     *  to load.
     *  </li>
     *  <li><b>com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS</b> - (optional)
     *  Maximum age the file can be in milliseconds.  If not specified, the default is
     *  used (1 day).  If <= 0, the age is not checked.
     *  </li>
     * </ul>
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action to expand the loaded Playlist with data from string array resources.
     *
     * Parameters:
     * <ul>
     *  <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID</b>,
     *  <b>com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID</b>,
     *  <b>com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID</b>,
     *  <b>com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID</b> - the resource ids
     *  of the string arrays to expand from.
     *  </li>
     *  <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> - (optional) the file
     *  to save to after expanding.
     *  </li>
     *  <li><b>com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING</b> - (optional)
     *  whether to save the expanded playlist.
     *  </li>
     * </ul>
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action to save a Playlist loaded with ACTION_LOAD to a destination
     * file.
     *
     * Parameters:
     * <ul>
     *  <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> - required
     *  </li>
     * </ul>
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action to cancel a load or expansion in progress.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast message indicating successful load.
     *
     * Intent extras:
     * <ul>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID</b> -- The loaded playlist's id
     * </li>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> -- The file that was the source
     * of the loaded playlist
     * </li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast message indicating successful save.
     *
     * Intent extras:
     * <ul>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> -- The file to which
     * playlist was saved
     * </li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast message indicating successful expansion.
     *
     * Intent extras:
     * <ul>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID</b> -- The playlist's id
     * </li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast message indicating failure at any point in request.
     *
     * Intent extras:
     * <ul>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.STATUS</b> -- The name of the <tt>status</tt>
     * </li>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> -- The file involved, if any
     * </li>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID</b> -- The playlist's id, if
     * broadcast is generated during expansion.  Not provided during loading because
     * there is no playlist id at that point.
     * </li>
     * </ul>
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Broadcast message indicating failure to load.
     *
     * Intent extras:
     * <ul>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.FILENAME</b> -- The name of the file
     * that was not loaded
     * </li>
     * <li><b>com.ixlevan.usarock.PlaylistManager.extra.STATUS</b> -- The name of the <tt>status</tt>
     * </li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Intent parameters
    public static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager." + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.ixlevan.usarock.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager." + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager." + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast extras
    public static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager." + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager." + "extra.PLAYLIST_ID";

    // Preference key for the stored status
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000*60*60*24 = 86,400,000, which fits in an int, so nothing overflows before it widens to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 1000*60*60*24; // 1 day

    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager localBroadcaster;

    // The playlist loaded by ACTION_LOAD (or subsequently expanded with ACTION_EXPAND)
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy change these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Current status, also stored in the preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when ACTION_CANCEL is received
    private volatile boolean cancelled;

    /**
     * IntentService runs every request on this one worker thread, one at a time, in arrival order.
     */
    public Radio100053_PlaylistManager() {

        // Name of the worker thread
        super("Radio100053_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100053_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * This method returns an object reference to a Playlist object
     * containing the data found in the given file, or returns null
     * if the file could not be found, was too old, or otherwise
     * wasn't loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Get the loader object
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                Playlist playlist = null;
                // Time is taken before loading, so time spent reading the file does not count
                // toward its age.
                long currentMillis = System.currentTimeMillis();

                // Load the playlist data from the file
                loader.load(this, filename);

                // On cancel this returns null and leaves the status as it was, which is LOADING
                // when called from ACTION_LOAD. A loader error sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) { // If neither cancelled nor error...

                    // Check the age only if a maximum age is given
                    long age = currentMillis - loader.timestamp;
                    // A negative age, meaning a timestamp ahead of the clock, is rejected whenever
                    // a limit is set. With the 1-day default, a file written 2 hours ago has age
                    // 7,200,000 and is accepted.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                        
                    } else {
                        // Stale files give null; the caller then broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;

            } catch (FileNotFoundException fnfe) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works without a running service. A missing key gives
     * UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match saveStatusPref; mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = activity.getSharedPreferences("com.ixlevan.usarock.Radio100053.PlaylistManager", 0);
        if (preferences != null){
            if (preferences.contains(PREF_STATUS)) {
                String statusStr = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Actions and broadcasts use this prefix, while extras use "com.ixlevan.usarock.PlaylistManager.",
     * so the two cannot be swapped.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usarock.Radio100053.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared by all of them.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        try {
            if (playlist != null && filename != null && !"".equals(filename)) {

                // SAVING is set before writing so that onDestroy leaves the loader alone until the
                // write ends.
                setStatus(PlaylistStatus.SAVING);

                // Create the loader using the playlist arg
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) {
                    return;
                }

                // Save the loaded playlist data to the file
                loader.save(this, filename);

                // Persisted before the broadcast so receivers that call readStatus already see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        // Reached for a null playlist, a null or empty filename, or an IOException; the filename
        // may be null in the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // If there is an error, send an error broadcast and continue running
        broadcastError(filename, null);
    }

    /**
     * The persisted copy is what the static isX and readStatus methods see, so every change goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences("com.ixlevan.usarock.Radio100053.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * The status name is read from the field at call time, so callers set the status first. Null
     * arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The isX methods read the last persisted status, which is not reset when the service stops.
     */
    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel the loader if it's initialized, and we're not 
        // writing to a file.
        if (status != PlaylistStatus.SAVING && loader != null) {

            if (loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            else if (loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Only pending or running expansions are cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 1-day default applies only when the extra is absent; a value <= 0 turns off
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a loaded playlist, and loadedPlaylist then stays
                    // unchanged. An expander cancelled by an earlier request also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever status loadPlaylist last set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // If no file name was provided, then it's an error
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is persisted before checking that a playlist is loaded.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {

                    // Captured first so error broadcasts carry the id of the playlist that was to
                    // be expanded.
                    final String playlistId = playlist.id;

                    // Get params
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving whatever the flag says. A null filename
                    // with the flag set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Get the expander object
                    if (cancelled) {

                        // Reported below as a cancelled expansion

                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // A new expander replaces the field so cancel requests from
                            // onStartCommand reach this one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the loaded playlist's settings to the expander
                                expander.source = playlist.source;
                                expander.folder = playlist.folder;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                // Expand the loaded playlist data
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if it returned a playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers and a later ACTION_SAVE
                            // use the expanded playlist.
                            loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; the status then moves to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // If there is an error, send an error broadcast and continue running
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No loaded playlist, so there is nothing to expand; filename and id are both
                    // left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // If there is an error, send an error broadcast and continue running
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Persisted before savePlaylist checks its arguments, so onDestroy will not cancel
                // the loader.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves the shared static playlist, which may come from a load or expansion done
                // in an earlier request.
                savePlaylist(getLoadedPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Nothing to do here - it is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once while
     * the worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset in this instance.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Still passed on, so CANCEL is also queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
