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
 * {@link IntentService} whose purpose is to work with {@link Playlist} objects.
 * It can <ul>
 * <li>save a {@link Playlist} to storage</li>
 * <li>load a {@link Playlist} from storage and convert the<br />
 *     resulting data to a useable (in-memory) {@link Playlist} object</li>
 * <li>expand a loaded {@link Playlist} by adding tracks taken from<br />
 *     resource string arrays</li>
 * </ul>
 */
public class Radio100048_PlaylistManager extends IntentService {
    
    // identity operations
    /** The action prefix. */
    private static final String actionPrefix = "com.ixlevan.usarock.Radio100048.PlaylistManager.";
    /** {@link Intent} action to load a {@link Playlist} from storage into memory. */
    static final String actionLoad = actionPrefix + "action.LOAD";
    /** {@link Intent} action to save a {@link Playlist} to storage. */
    static final String actionSave = actionPrefix + "action.SAVE";
    /** {@link Intent} action to expand a {@link Playlist}. */
    static final String actionExpand = actionPrefix + "action.EXPAND";
    /** {@link Intent} action to cancel any in-progress loading, expanding, or saving. */
    static final String actionCancel = actionPrefix + "action.CANCEL";
    
    // extras
    /** 
     * Key in the {@link Intent}'s extras used to retrieve
     * the filename to be created/loaded for the {@link Playlist}'s on-storage file.
     */
    static final String extraFilename = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    /** 
     * Key in the {@link Intent}'s extras used to pass the {@link Playlist}'s identifier.
     */
    static final String extraPlaylistId = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    /** 
     * Key in the {@link Intent}'s extras used to retrieve
     * the {@link Playlist}'s maximum age in milliseconds, compared against the
     * time value stored in the on-storage file.
     */
    static final String extraMaxAgeMillisecs = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key in the {@link Intent}'s extras used to obtain 
     * a flag indicating whether an expanded {@link Playlist} should be saved back to storage.
     */
    static final String extraSaveAfterExpanding = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** 
     * Key in the {@link Intent}'s extras used to retrieve
     * the resource id for the array of files to use for {@link Playlist} tracks.
     */
    static final String extraFilesResId = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    /** 
     * Key in the {@link Intent}'s extras used to retrieve
     * the resource id for the array of titles to use for {@link Playlist} tracks.
     */
    static final String extraTitlesResId = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    /** 
     * Key in the {@link Intent}'s extras used to retrieve
     * the resource id for the array of descriptions to use for {@link Playlist} tracks.
     */
    static final String extraDescriptionsResId = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** 
     * Key in the {@link Intent}'s extras used to retrieve
     * the resource id for the array of track types to use for {@link Playlist} tracks.
     */
    static final String extraTrackTypesResId = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** 
     * Key in the {@link Intent}'s extras used to pass the status of the manager
     * when it broadcasts an error or a failed load.
     */
    static final String extraStatus = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    
    /** 
     * {@link Intent} action to broadcast when an operation has failed or was cancelled.
     * {@link IntentFilter} actions must be registered with "android.intent.category.DEFAULT"
     */
    static final String broadcastError = actionPrefix + "broadcast.ERROR";
    /** 
     * {@link Intent} action to broadcast when saving a {@link Playlist} has been successful.
     * {@link IntentFilter} actions must be registered with "android.intent.category.DEFAULT"
     */
    static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
    /** 
     * {@link Intent} action to broadcast when loading a {@link Playlist} has been successful.
     * {@link IntentFilter} actions must be registered with "android.intent.category.DEFAULT"
     */
    static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
    /** 
     * {@link Intent} action to broadcast when loading a {@link Playlist} has NOT been successful.
     * {@link IntentFilter} actions must be registered with "android.intent.category.DEFAULT"
     */
    static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    /** 
     * {@link Intent} action to broadcast when expanding a {@link Playlist} has been successful.
     * {@link IntentFilter} actions must be registered with "android.intent.category.DEFAULT"
     */
    static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Current status of this manager's activity.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Reference to the (hopefully) shared or singleton loaded {@link Playlist}.
     */
    private static Playlist sharedPlaylist;
    /**
     * Reference to the working loader from which a {@link Playlist}
     * is being loaded or saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Reference to the working expander used to expand a {@link Playlist}.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Cancellation flag initially set to {@code false}, then set to {@code true}
     * if the user decides to abandon any currently executing loader or expander operation.
     */
    private volatile boolean cancelled;
    /**
     * Broadcast manager used for issuing the result broadcasts of this manager.
     * The {@link #onCreate()} method acquires the instance returned
     * by {@link LocalBroadcastManager#getInstance(android.content.Context)}.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constucts the manager.
     */
    public Radio100048_PlaylistManager() {
        // IntentService uses this name for the single worker thread that runs onHandleIntent.
        super("Radio100048_PlaylistManager");
    }

    /**
     * Constructs an {@link Intent} to direct this manager to load
     * a {@link Playlist} without checking its age.
     * @param applicationContext caller's {@link Context}
     * @param filename name of the playlist file to load
     * @return the load {@link Intent}
     */

    static Intent createLoadIntent(Context applicationContext,
        String filename) {
        
        Intent intent = new Intent(actionLoad, null,
            applicationContext, Radio100048_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // 0 switches the age check off. onHandleIntent uses its 24-hour default only when this
        // extra is missing, so intents built here load the file whatever its age.
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;

    }

    /**
     * Loads a playlist from a given file.
     * @param filename filename from which to load the playlist
     * @param maxAgeMillisecs maximum age in milliseconds of the playlist being loaded;
     * 0 means don't check the age
     * @return {@link Playlist} that was successfully loaded, otherwise {@code null}
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null for a stale playlist, a missing file, an I/O error, or a cancelled or failed
        // loader. Callers read the status to learn which.
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy, on the main thread, can mark it
        // cancelled while this worker thread is loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age counts from when the load started.
                // Example: now 10,000 and stored timestamp 4,000 give an age of 6,000; with a
                // maximum of 5,000 the playlist is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()  &&  !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is in the future, which also
                    // counts as stale. A maximum of 0 or less skips the test.
                    if (maxAgeMillisecs > 0L  &&  (age < 0L  ||  age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is converted; a stale one is parsed and then
                        // dropped.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ffe) {
                // This handler must come before the IOException one. FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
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
     * Convenience method to get the manager's status at any time.
     * Not intended to be used by instances of the manager.
     * @param contextWrapper {@link ContextWrapper} general enough to provide 
     * access to shared preferences in any {@link Activity} or {@link Playlist} service
     * @return Current {@link PlaylistStatus} if it persisted correctly, otherwise
     * {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the persisted value rather than the instance field, so activities can query it
        // without a service reference, and the last status survives after the service stops.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match persistStatus exactly, or this always
        // returns UNKNOWN.
        final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences("com.ixlevan.usarock.Radio100048.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null  &&  sharedPreferences.contains("STATUS")) {
            // valueOf accepts only an exact PlaylistStatus constant name and throws
            // IllegalArgumentException otherwise, so only setStatus should write this key.
            playlistStatus = PlaylistStatus.valueOf(
                sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix () {
        return actionPrefix;
    }

    /**
     * @param contextWrapper {@link ContextWrapper} general enough to provide 
     * access to shared preferences in any {@link Activity} or {@link Playlist} service
     * @return {@code true} if a {@link Playlist} is currently being expanded
     * by an instance of this manager, otherwise {@code false}
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING ==
             getStatus(contextWrapper);
    }
    /**
     * @param contextWrapper {@link ContextWrapper} general enough to provide 
     * access to shared preferences in any {@link Activity} or {@link Playlist} service
     * @return {@code true} if a {@link Playlist} is currently being loaded or expanded
     * by an instance of this manager, otherwise {@code false}
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here. isBusy below counts SAVING and EXPANDING but not
        // LOADING.
        return PlaylistStatus.LOADING == status
            || PlaylistStatus.EXPANDING == status;
    }

    /**
     * @param contextWrapper {@link ContextWrapper} general enough to provide 
     * access to shared preferences in any {@link Activity} or {@link Playlist} service
     * @return {@code true} if a {@link Playlist} is currently being saved or expanded
     * by an instance of this manager, otherwise {@code false}
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status
            || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Acquires the local broadcast manager.
     */
    @Override
    public void onCreate () {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered with
        // LocalBroadcastManager in this process.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged, so a save in progress is left to finish. Only a
        // load that is still reading or parsing gets marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()  ||  loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }
        // Flags are set before the superclass tears the service down.
        super.onDestroy();
    }

    /**
     * Load, expand or save a {@link Playlist}.
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // LOADING is persisted before the filename is checked, so every load request
                // passes through LOADING even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // Default when the extra is absent: 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillisecs =
                    intent.getLongExtra(extraMaxAgeMillisecs,
                        86400000L);
                // A null or empty filename ends the request with ERROR_LOADING. The error
                // broadcast then has no filename extra when it is null.
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);

                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation outranks the result: even a loaded playlist yields
                // CANCELLED_LOADING and no loaded broadcast. An expander cancelled earlier on this
                // instance also counts.
                if (cancelled
                    || ((loader != null)  &&  loader.isCancelled())
                    || ((expander != null)  &&  expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);

                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(broadcastPlaylistLoaded);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver calling
                        // getSharedPlaylist sees this playlist.
                        sharedPlaylist = playlist;
                        playlistLoadedIntent.putExtra(Radio100048_PlaylistManager.extraFilename, filename);
                        playlistLoadedIntent.putExtra(extraPlaylistId, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else {
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(broadcastPlaylistNotLoaded);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(extraStatus, status.name());
                    playlistNotLoadedIntent.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on sharedPlaylist, so a load or setSharedPlaylist must come
                // first. Without one the request ends in ERROR_EXPANDING with no playlist id.
                final Playlist currentPlaylist = sharedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four ids must name string-array resources. A missing extra gives 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING. An empty filename skips saving.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, currentPlaylist.id);

                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Held in a field so a cancel arriving on the main thread can reach
                            // the running expansion.
                            expander =
                                new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] templateFiles =
                                    resources.getStringArray(filesResId);
                                final String[] templateTitles =
                                    resources.getStringArray(titlesResId);
                                final String[] templateDescriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] templateTrackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Copied so the expanded playlist keeps the source's creator,
                                // info, annotation and image.
                                expander.folder = currentPlaylist.folder;
                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expandedPlaylist =
                                    expander.expand(
                                        templateFiles,
                                        templateTitles,
                                        templateDescriptions,
                                        templateTrackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion reports
                    // CANCELLED_EXPANDING instead of a result.
                    if ((expander != null)  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, playlistId);

                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // sharedPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(broadcastPlaylistExpanded);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, as on load, so receivers see the
                                // expanded playlist.
                                sharedPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                        // Runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast((String) null, playlistId);

                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast((String) null, playlistId);

                }
            }
            else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraFilename);
                // Saves whatever sharedPlaylist holds right now. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }
            else if (actionCancel.equals(action)) {
                // nothing; onStartCommand handles cancel requests
            }
        }
    }

    /**
     * Intercept any {@link #actionCancel} requests here on the service's
     * main thread, rather than on the background thread that fields all other requests.
     * Cancellation means setting {@link #cancelled} to {@code true}, cancelling the
     * working loader and expander, and stopping the service.
     * @return the result of the superclass implementation
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // IntentService queues intents and runs them one at a time on its worker thread, so a
        // cancel handled in onHandleIntent would wait until the current job had finished. Handled
        // here on the main thread, it takes effect during that job.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                // The fields are volatile, so the worker thread sees the flag and the cancelled
                // states.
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
        // The cancel intent is still passed to the superclass and queued; onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Saves a given {@link Playlist} to a given file.
     * @param playlist {@link Playlist} object to act on
     * @param filename name of the file to which the playlist should be saved
     */
    
    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or no filename, nothing is written and an ERROR_SAVING broadcast goes
        // out.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            sendErrorBroadcast(filename, (String) null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onStartCommand can reach the saving loader. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so receivers calling getStatus see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);

            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, (String) null);

            }
        }
    }
    
        /**
         * Sets the current status value and persists it to the shared preferences.
         * @param status {@link PlaylistStatus} to set
         */

        private void setStatus(PlaylistStatus status) {

            // sendErrorBroadcast reads this field, so setStatus must run before any error
            // broadcast.
            this.status = status;
            persistStatus("STATUS", status);
        }
        
        /**
         * Sends a saved-successfully broadcast.
         * @param filename {@link String} name of the saved file
         */

        private void sendSavedBroadcast(String filename) {
            final Intent intent = new Intent();
            intent.setAction(broadcastPlaylistSaved);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(extraFilename, filename);
            broadcastManager.sendBroadcast(intent);

        }

    /**
     * Persists a name-value pair.
     * @param propertyName key in the shared preferences under which to store the status
     * @param value {@link PlaylistStatus} to set
     */

    private void persistStatus(String propertyName, PlaylistStatus value) {
        final SharedPreferences sharedPreferences =
            getSharedPreferences("com.ixlevan.usarock.Radio100048.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(propertyName, value.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    /**
     * Sends an error broadcast to all {@link #broadcastError} receivers,
     * carrying the current status and any non-{@code null} extras.
     * 
     * @param filename {@link String} name of the playlist file, or {@code null}
     * @param playlistId identifier of the playlist, or {@code null}
     */

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field. Filename and id are added only when non-null, so
        // receivers must allow for their absence.
        intent.putExtra(extraStatus, this.status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Static, so the playlist outlives each service instance and is shared by every caller in the
     * process.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    static void setSharedPlaylist(Playlist playlist) {
        Radio100048_PlaylistManager.sharedPlaylist = playlist;
    }
}
