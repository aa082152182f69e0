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
 * This class manages all the details of loading/saving a playlist.  This
 * consists of loading/saving the playlist file on the file system, expanding
 * it if necessary (which includes loading the list of tracks), managing
 * the status of the playlist load/expand/save, and updating that status
 * as appropriate.  It is implemented as an IntentService so that operations
 * can run as a background thread separate from the thread of the user
 * interface.  It is the responsibility of any class calling this class to
 * know when a load, expand, or save operation has completed (or cancelled)
 * and take appropriate action (such as create a local instance of the
 * Playlist).
 */
public class Radio100049_PlaylistManager extends IntentService {

    /*************************************************************************
     * 
     *                       STATIC CONSTANTS 
     * 
     ************************************************************************/
    /**
     * Prefix to prepend to all the names.
     */
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.ixlevan.usarock.Radio100049.PlaylistManager.";

    /**
     * Prefix of the actions handled by this IntentService.
     */
    private static final String ACTION_PREFIX =
            PLAYLIST_MANAGER_PREFIX + "action.";

    /**
     * Prefix of the broadcast events sent by this IntentService.
     */
    private static final String BROADCAST_PREFIX =
            PLAYLIST_MANAGER_PREFIX + "broadcast.";

    /**
     * Prefix of the intent extra keys.
     */
    private static final String EXTRA_PREFIX =
            "com.ixlevan.usarock.PlaylistManager.extra.";

    /**
     * Name of the SharedPreferences file that holds the status.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES =
            "com.ixlevan.usarock.Radio100049.PlaylistManager";
    
    /**
     * These are the suffixes for the action for this IntentService to LOAD
     * a playlist.
     */
    private static final String ACTION_SUFFIX_LOAD = "LOAD";
    
    /**
     * These are the suffix for the action for this IntentService to EXPAND
     * a playlist.  
     */
    private static final String ACTION_SUFFIX_EXPAND = "EXPAND";

    /**
     * These are the suffix for the action for this IntentService to SAVE
     * a playlist.  
     */
    private static final String ACTION_SUFFIX_SAVE = "SAVE";
    
    /**
     * This is the suffix for the action for this IntentService to CANCEL
     * a current LOAD or EXPAND request.
     */
    private static final String ACTION_SUFFIX_CANCEL = "CANCEL";

    /**
     * Action to LOAD a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_SUFFIX_LOAD;

    /**
     * Action to EXPAND a playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_SUFFIX_EXPAND;

    /**
     * Action to SAVE a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_SUFFIX_SAVE;

    /**
     * Action to CANCEL a current LOAD or EXPAND request.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_SUFFIX_CANCEL;
    
    /**
     * Suffix used to announce that a playlist has been saved.
     */
    private static final String BROADCAST_SUFFIX_PLAYLIST_SAVED = 
            "PLAYLIST_SAVED";
    
    /**
     * Suffix used to announce that a playlist has been loaded.
     */
    private static final String BROADCAST_SUFFIX_PLAYLIST_LOADED = 
            "PLAYLIST_LOADED";

    /**
     * Suffix used to announce that a playlist has been expanded.
     */
    private static final String BROADCAST_SUFFIX_PLAYLIST_EXPANDED = 
            "PLAYLIST_EXPANDED";
    
    /**
     * Suffix used to announce that a playlist could not be loaded.
     */
    private static final String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED = 
            "PLAYLIST_NOT_LOADED";

    /**
     * Suffix used for error messages.
     */
    private static final String BROADCAST_SUFFIX_ERROR = "ERROR";
    
    /**
     * Suffix for the LOAD intent extra to specify the full path filename of
     * the playlist to load.  
     * <p>
     * Key for this extra is {@link #EXTRA_KEY_FILENAME}
     */
    private static final String EXTRA_SUFFIX_FILENAME = "FILENAME";
    
    /**
     * Key for the PLAYLIST_MANAGER_SHARED_PREFERENCES file preference
     * to indicate the status of the playlist manager.
     * @see #getStatus(ContextWrapper)
     */
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * This is the KEY used to get or set an intent extra to specify the
     * full path filename of the playlist to load.
     * @see #createLoadIntent(Context, String)
     */
    private static final String EXTRA_KEY_FILENAME = 
            EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;

    /**
     * This is the suffix of the intent extra key to pass the ID of the
     * playlist (passed back as a broadcast event).
     */
    private static final String EXTRA_SUFFIX_PLAYLIST_ID = "PLAYLIST_ID";

    /**
     * This is the KEY used to get or set an intent extra to specify the
     * the ID of the playlist (passed back as a broadcast event).
     */
    private static final String EXTRA_KEY_PLAYLIST_ID = 
            EXTRA_PREFIX + EXTRA_SUFFIX_PLAYLIST_ID;

    /**
     * This is the KEY used to get an intent extra to pass the status of the 
     * playlist along with an error message.
     */
    private static final String EXTRA_KEY_STATUS = 
            EXTRA_PREFIX + "STATUS";

    /**
     * This is the suffix of the intent extra key to specify the max age in
     * milliseconds of the playlist file we are willing to accept.  If the
     * file is older than this, it will not be loaded.
     */
    private static final String EXTRA_SUFFIX_MAX_AGE_MILLISECS = 
            "MAX_AGE_MILLISECS";

    /**
     * This is the KEY used to get or set an intent extra to specify the max 
     * age in milliseconds of the playlist file we are willing to accept.  
     * If the file is older than this, it will not be loaded.
     * 
     * @see #createLoadIntent(Context, String)
     */
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX + EXTRA_SUFFIX_MAX_AGE_MILLISECS;

    /**
     * This is the suffix of the intent extra key to get or set the flag that
     * indicates if the playlist should be saved after being expanded.  
     * This is used in EXPAND actions.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "SAVE_AFTER_EXPANDING";
    
    /**
     * This is the KEY of the intent extra to get or set the flag 
     * that indicates if the playlist should be saved after being expanded.  
     */
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = 
            EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * This is the suffix of the intent extra key to get or set the 
     * resource ID for the files XML array.  This int is used by the 
     * PlaylistExpander during the EXPAND action.
     */
    private static final String EXTRA_SUFFIX_FILES_RES_ID = "FILES_RES_ID";

    /**
     * This is the KEY of the intent extra to get or set the resource ID for 
     * the files XML array.
     * @see #EXTRA_SUFFIX_FILES_RES_ID
     */
    private static final String EXTRA_KEY_FILES_RES_ID = 
            EXTRA_PREFIX + EXTRA_SUFFIX_FILES_RES_ID;

    /**
     * This is the suffix of the intent extra key to get or set the resource ID for 
     * the track titles XML array.  This int is used by the 
     * PlaylistExpander during the EXPAND action.
     */
    private static final String EXTRA_SUFFIX_TITLES_RES_ID = "TITLES_RES_ID";

    /**
     * This is the KEY of the intent extra to get or set the resource ID for 
     * the track titles XML array.
     * @see #EXTRA_SUFFIX_TITLES_RES_ID
     */
    private static final String EXTRA_KEY_TITLES_RES_ID = 
            EXTRA_PREFIX + EXTRA_SUFFIX_TITLES_RES_ID;

    /**
     * This is the suffix of the intent extra key to get or set the resource ID for 
     * the descriptions XML array.  This int is used by the 
     * PlaylistExpander during the EXPAND action.
     */
    private static final String EXTRA_SUFFIX_DESC_RES_ID = "DESCRIPTIONS_RES_ID";

    /**
     * This is the KEY of the intent extra to get or set the resource ID for 
     * the descriptions XML array.
     * @see #EXTRA_SUFFIX_DESC_RES_ID
     */
    private static final String EXTRA_KEY_DESC_RES_ID = 
            EXTRA_PREFIX + EXTRA_SUFFIX_DESC_RES_ID;

    /**
     * This is the suffix of the intent extra key to get or set the resource ID for 
     * the track types XML array.  This int is used by the 
     * PlaylistExpander during the EXPAND action.
     */
    private static final String EXTRA_SUFFIX_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";

    /**
     * This is the KEY of the intent extra to get or set the resource ID for 
     * the track types XML array.
     * @see #EXTRA_SUFFIX_TRACK_TYPES_RES_ID
     */
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = 
            EXTRA_PREFIX + EXTRA_SUFFIX_TRACK_TYPES_RES_ID;

    /*************************************************************************
     * 
     *                         STATIC VARIABLES
     * 
     ************************************************************************/
    /**
     * This is the current instance of the Playlist that is being played
     * or was requested for play.  Other classes can retrieve the Playlist
     * object from here instead of passing all the data in an Intent.
     * It is replaced whenever a playlist has been loaded or expanded.
     */
    private static Playlist currentPlaylist;
    
    /*************************************************************************
     * 
     *                         INSTANCE VARIABLES
     * 
     ************************************************************************/
    /**
     * An instance of a PlaylistLoader so that we can cancel it if necessary
     * after a load or save has been started.  It contains the logic for
     * loading/saving the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The associated PlaylistExpander that is used to expand a playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates if the cancel action has been received.  A LOAD or EXPAND
     * that finishes after this has been set reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * This is the Intent target we will use to broadcast events back to the
     * calling class/activity/service.  The calling class must implement a
     * receiver to process the event.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * This is the status of the PlaylistManager.  It is also stored in the
     * SharedPreferences file so that it can be read with
     * {@link #getStatus(ContextWrapper)}.
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /*************************************************************************
     * 
     *                           CONSTRUCTOR
     * 
     ************************************************************************/

    /**
     * Creates the playlist manager service.
     */
    public Radio100049_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread, where
        // onHandleIntent runs; the lifecycle callbacks below run on the main thread.
        super("Radio100049_PlaylistManager");
    }

    /*************************************************************************
     * 
     *                        STATIC METHODS
     * 
     ************************************************************************/

    /**
     * Creates an Intent suitable for loading a playlist.  This is the intent
     * to pass to startService(...).
     * @param hostContext The <code>Context</code> for the host of the process,
     * ie, the <code>Context</code> of the <code>Activity</code>, 
     * <code>Service</code>, or <code>Application</code>.
     * @param fullPathFilename The full path to the file.
     * @return an <code>Intent</code> that can be passed to
     * <code>startService(...)</code>.  The file is loaded regardless of
     * its age.
     */
    static Intent createLoadIntent(
            Context hostContext,
            String fullPathFilename){
        // An explicit component intent, so only this service receives it; the action selects the
        // LOAD branch in onHandleIntent.
        Intent intent = new Intent(
                Radio100049_PlaylistManager.ACTION_LOAD, 
                null, 
                hostContext, 
                Radio100049_PlaylistManager.class);
        intent.putExtra(
                EXTRA_KEY_FILENAME,fullPathFilename);
        // A max age of 0 turns off the age check in loadPlaylist, which tests maxAgeMilliSecs > 0.
        // Without this extra, onHandleIntent would fall back to one day (86,400,000 ms).
        intent.putExtra(
                EXTRA_KEY_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /** 
     * Loads the playlist from a file.  It needs to be expanded before it
     * is used for anything.
     * @param maxAgeMilliSecs if greater than 0, a file older than this is
     * not used.
     * @return the loaded playlist, or <code>null</code> if it could not be
     * loaded.
     */
    private Playlist loadPlaylist(String fullpathFilename, long maxAgeMilliSecs){
        // Stays null on every failure path; the status set below tells the caller why.
        Playlist playlist = null;
        // load on this thread
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(this,fullpathFilename);
                // A cancelled load returns null without changing the status here, so it stays
                // whatever the caller set. A failed load sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed() )  {
                    // Check to see if the file is too old to use and bail
                    // if it is too old.
                    long age = now - this.loader.timestamp;
                    // Example: a max age of 86,400,000 and a file stamped 90,000,000 ms before now
                    // gives an age over the limit, so the file is STALE. A negative age, meaning a
                    // timestamp later than now, is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // Returns before createPlaylist, so a stale file never reaches the
                        // AudioService.
                        setStatus(PlaylistStatus.STALE);
                        return null;                    
                    }
                    playlist = this.loader.getPlaylist(this);
                    // FRESH is set only after createPlaylist has returned.
                    setStatus(PlaylistStatus.FRESH); 
                    // Update the AudioService with the new
                    // playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one. The reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    }

    /**
     * This is the current PlaylistStatus.
     * @param hostContext The <code>Context</code> for the host of the process.
     * This could be the <code>Context</code> of an <code>Activity</code>,
     * <code>Service</code>, or <code>Application</code>
     * @return {@link PlaylistStatus#UNKNOWN} if no status has ever been set
     * or the preferences cannot be read.  Otherwise it returns the current
     * status.
     */
    static PlaylistStatus getStatus(ContextWrapper hostContext){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reading from preferences rather than from the instance field lets callers check the
        // status without a reference to the service. The value also outlives the service.
        SharedPreferences preferences = 
                hostContext.getSharedPreferences(
                        PLAYLIST_MANAGER_SHARED_PREFERENCES, 
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS_KEY)) {
            String statusName = preferences.getString(
                    PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // The stored text must match a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException. Renaming a constant therefore breaks a value saved under
            // the old name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This is the prefix to prepend to any actions or broadcast events
     * to make them unique.
     * @return <code>null</code> never.
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Sets the loaded/expanded playlist object.  Callers should use this
     * when they have loaded/expanded a playlist and want to quickly pass
     * the object to the AudioService.
     * @param playlist The valid playlist object that has been loaded/expanded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return the most recently loaded/expanded playlist, or
     * <code>null</code> if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return <code>true</code> if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper hostContext) {
        return getStatus(hostContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper hostContext) {
        PlaylistStatus status = getStatus(hostContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper hostContext) {
        PlaylistStatus status = getStatus(hostContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*************************************************************************
     * 
     *                            METHODS
     * 
     ************************************************************************/
    /*--------------------*
     * Lifecycle Overrides
     *--------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is delivered; every send method
        // depends on this field being set.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is shared by load and save. The SAVING check leaves a save in progress
        // running, and only cancels a load.
        if (status != PlaylistStatus.SAVING && loader != null 
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        }
        if (expander != null && (this.expander.isPending() 
                || this.expander.isRunning())) {
            expander.cancel();
        }
        // Called last: IntentService's onDestroy quits the worker looper, so the cancellations
        // above are made first.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(
            Intent intent) {
        // A null intent is ignored, and no status is set.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an invalid request still ends
                // in ERROR_LOADING rather than leaving LOADING behind.
                setStatus(PlaylistStatus.LOADING);
                String fullPathFilename = 
                        intent.getStringExtra(EXTRA_KEY_FILENAME);
                // When the extra is absent the default is one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. This fits in an int and widens to long.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_KEY_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (fullPathFilename != null && !"".equals(fullPathFilename)){
                    Playlist playlist =  
                            loadPlaylist(fullPathFilename,maxAgeMilliSecs);
                    // Cancellation is checked after the load returns, so a cancel arriving
                    // mid-load is reported as CANCELLED_LOADING even if a playlist was read. The
                    // cancelled flag is never cleared in this class, so it holds for the rest of
                    // this service instance.
                    if (!cancelled && 
                            (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())){
                        if (playlist != null){
                            sendPlaylistLoaded(fullPathFilename,playlist);
                        } else {
                            // The status set inside loadPlaylist (NOT_FOUND, STALE, ERROR_LOADING)
                            // goes out with this broadcast as the reason.
                            sendPlaylistNotLoaded(fullPathFilename);
                        }
                    } else {
                        // The status must be set before sendError, which copies this.status into
                        // the broadcast. The same order applies at every sendError call below.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fullPathFilename,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fullPathFilename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The current playlist must have been loaded before it
                // can be expanded.
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expand.
                Playlist current = currentPlaylist; // fast local copy
                if (current != null) {
                    final String currentPlaylistID = 
                            current.id;
                    Playlist localNewInstance = null;
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it, which is not
                    // caught here.
                    int filesResID = intent.getIntExtra(
                            EXTRA_KEY_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(
                            EXTRA_KEY_TITLES_RES_ID, 0);
                    int descResID = intent.getIntExtra(
                            EXTRA_KEY_DESC_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(
                            EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    String fullPathFilename =
                            intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fullPathFilename)
                            && intent.getBooleanExtra(
                                    EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
                    // Covers a cancel that arrived before the expand began.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,current.id);
                        return;
                    } else if (current != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander replaces the field, so a later cancel reaches this
                            // expand and not an earlier one.
                            this.expander = new Playlist.PlaylistExpander(
                                    current.id, 
                                    current.name);
                            if (this.expander != null ) {
                                // Copy the playlist's attributes to the
                                // expander, then expand it with the track
                                // arrays from the resources.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = 
                                        resources.getStringArray(descResID);
                                String[] trackTypes = 
                                        resources.getStringArray(trackTypesResID);
                                
                                // A local copy of the volatile field, so the attributes and
                                // expand() act on the same expander even if the field is
                                // reassigned.
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.folder =
                                        current.folder;
                                expander.source =
                                        current.source;
                                expander.shuffleMode =
                                        current.shuffleMode;
                                expander.repeatMode =
                                        current.repeatMode;
                                // A null result from getPlaylist() falls through to
                                // ERROR_EXPANDING below.
                                localNewInstance = expander.expand(
                                                files, 
                                                titles, 
                                                descriptions, 
                                                trackTypes).build();
                            }
                        }
                        
                    }
                    // Cancellation is tested first, so a cancelled expand is never reported as
                    // EXPANDED, even if it produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,currentPlaylistID);
                    } else if (localNewInstance != null) {
                        // EXPANDED is set before the broadcast, so receivers that call isExpanding
                        // already see false.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localNewInstance);
                        // This call replaces currentPlaylist before broadcasting, so receivers
                        // calling getCurrentPlaylist get the expanded instance.
                        sendPlaylistExpanded(localNewInstance);
                        if (saveAfterExpanding) {
                            // The save runs after the broadcast. The status then moves on from
                            // EXPANDED to SAVING, and ends as SAVED or ERROR_SAVING.
                            savePlaylist(localNewInstance,fullPathFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null,currentPlaylistID);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist localNewInstance = currentPlaylist;
                String fullPathFilename =
                        intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(localNewInstance,fullPathFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand(...)
            } 
        }
        
    }
    
    @Override
    public int onStartCommand(
            Intent intent, 
            int flags, 
            int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
        // lets it reach an operation already running on the worker thread; queued behind that
        // operation, it would come too late.
        if (intent != null 
                && Radio100049_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) ){
            this.cancelled = true;
            if (this.loader != null){
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start ID asks the service to stop even while other requests are
            // still queued.
            this.stopSelf();
        } 
        // The CANCEL intent is still passed on and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    
    /**
     * Saves the playlist to a file.  It also sets the status and sends out
     * a broadcast event.
     * @param playlist The playlist to be saved.
     * @param fullPathFilename The full path, including the directory and
     * the filename to be used for the save operation.  This does not have
     * to be the same as the filename used to load the file.
     */
    private void savePlaylist(
            Playlist playlist,
            String fullPathFilename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null 
                && fullPathFilename != null && !"".equals(fullPathFilename)){
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with a saving one, while the status is SAVING, keeps onDestroy
            // from cancelling this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null ) {
                try {
                    this.loader.save(this,fullPathFilename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(fullPathFilename);
                    // Only a completed save returns early. Every other path falls through to the
                    // error below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } 
            }
        }
        // Reached for invalid input or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);  
        sendError(fullPathFilename,null);
    }
    
    /**
     * This is the current PlaylistStatus, saved by this object into its
     * SharedPreferences file and retrieved by the getStatus(ContextWrapper)
     * static method
     * @see #getStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus status){
        // The field is set first because the send methods read this.status rather than the stored
        // preference.
        this.status = status;
        saveStatus(PREF_STATUS_KEY,this.status);
    }

    /**
     * This sends a broadcast of type 
     * com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_SAVED
     * after a playlist is saved.
     */
    private void sendPlaylistSaved(String fullPathFilename) {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, fullPathFilename);
        localBroadcaster.sendBroadcast(intent);
    }
    
    /**
     * Saves a status value in the SharedPreferences file for this app,
     * reserved for this class and its processes
     * @param key
     * @param status
     */
    private void saveStatus(
            String key, 
            PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(
                    PLAYLIST_MANAGER_SHARED_PREFERENCES, 
                    Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // by the time setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * This sends a broadcast of type 
     * com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
     * 
     */
    private void sendPlaylistNotLoaded(
            String fullPathFilename) {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason the playlist was not loaded, such as NOT_FOUND or STALE.
        intent.putExtra(EXTRA_KEY_STATUS,status.name());
        intent.putExtra(EXTRA_KEY_FILENAME, fullPathFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * This sends a broadcast of type 
     * com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_EXPANDED
     *
     */
    private void sendPlaylistExpanded(Playlist localNewInstance) {
        if (localNewInstance != null) {
            Intent intent = new Intent();
            intent.setAction(
                    BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast goes out, so receivers can fetch the new instance with
            // getCurrentPlaylist.
            currentPlaylist = localNewInstance;
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
                    localNewInstance.id);
            localBroadcaster.sendBroadcast(intent);
        }        
    }

    /**
     * This sends a broadcast of type 
     * com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.PLAYLIST_LOADED
     *
     */
    private void sendPlaylistLoaded(
            String fullPathFilename,
            Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(
                    BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast goes out, so getCurrentPlaylist returns this playlist
            // to receivers.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_KEY_FILENAME, fullPathFilename);
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
                    playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sends an error message to the default LocalBroadcast topic using
     * the status of this object. 
     * <p>
     * This sends a broadcast of type
     * com.ixlevan.usarock.Radio100049.PlaylistManager.broadcast.ERROR
     * @param fullPathFilename Optional.
     * @param currentPlaylistID Optional.  This should be set if and only if
     * we sending a message after playlist expanding.
     */
    private void sendError(String fullPathFilename, String currentPlaylistID) {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_PREFIX + BROADCAST_SUFFIX_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling, since it is read from the field here.
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (fullPathFilename != null){
            intent.putExtra(EXTRA_KEY_FILENAME, fullPathFilename);
        }
        if (currentPlaylistID != null){
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, currentPlaylistID);
        }
        localBroadcaster.sendBroadcast(intent);
    }

}
