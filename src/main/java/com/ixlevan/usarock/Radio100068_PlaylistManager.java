package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager service
 * 
 */
public class Radio100068_PlaylistManager extends IntentService {
    
    /**
     * Written by the worker thread but read by onDestroy() on the main thread, hence volatile. The
     * persisted copy in the shared preferences is what the static status queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Actions handled in this service
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usarock.Radio100068.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Name of the shared preferences file holding the status */
    private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100068.PlaylistManager";

    /**
     * Broadcast events
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent extras
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager.";
    /** Resource ids: */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /** Maximum age of playlist file */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** name of saved playlist file */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** name of the current status */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** local broadcast manager */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /** The currently loaded playlist */
    private static Playlist loadedPlaylist = null;
    /** The object which is loading or saving the playlist */
    private volatile Playlist.PlaylistLoader loader;
    /** The object that is expanding the playlist */
    private volatile Playlist.PlaylistExpander expander;
    /** Set to true by CANCEL event to stop any operation which is in progress */
    private volatile boolean cancelled;

    /**
     * Constructor. Passes a tag to the superclass constructor.
     */
    public Radio100068_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio100068_PlaylistManager");
    }

    /**
     * Create an intent that makes the playlist manager load a playlist
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio100068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader reports cancellation
     * or an error after opening. On cancellation no status is set here, so the status stays at
     * LOADING; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long age) {
        Playlist p = null;

        // Kept in a field so that CANCEL in onStartCommand and onDestroy() can mark it cancelled
        // from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                
                // Sampled before opening, so the time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    
                    // Number of milliseconds since the playlist was saved
                    long fileAge = now - loader.timestamp;
                    // Only a positive age enables the check. A save time in the future also counts
                    // as stale. Example: with age 86400000, a file saved 90000000 ms ago is STALE,
                    // and one saved 1000 ms ahead (fileAge -1000) is STALE too.
                    if (age > 0 && (fileAge < 0 || fileAge > age)) {
                        // Playlist is too old. Leave p == null.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        // Set only after readPlaylist returns; if it throws, the status becomes
                        // ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        // Let AudioService preload the playlist
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Get the last status stored in the shared preferences.
     * This can be called from any thread.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, 0);
        // A missing key yields UNKNOWN. A stored name that is no longer a PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Set the currently loaded playlist. */
    static void setLoadedPlaylist(Playlist p) {
        // Static, so it outlives this service instance. EXPAND and SAVE always act on this value.
        loadedPlaylist = p;
    }
    
    /**
     * Save a playlist to the specified file. The status is set to SAVING
     * while saving and to SAVED or ERROR_SAVING afterwards.
     * @param p Playlist to save
     * @param filename File to save it to
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or an empty filename skips SAVING and goes straight to ERROR_SAVING.
        // Every call ends with exactly one saved or error broadcast.
        boolean success = false;
        if (p != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared loader field. onDestroy() leaves it alone while the status
                // is SAVING.
                loader = new Playlist.PlaylistLoader(p);
                if (loader == null)
                    return;
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Set the current status and store it in the shared preferences */
    private void setStatus(PlaylistStatus ps) {
        // The field is updated first, then persisted, so that both copies agree once this returns.
        status = ps;
        saveStatus("STATUS", ps);
    }

    /** Send local broadcast that a playlist has been saved successfully */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Save a status value in SharedPreferences. Requires a key
     * and a PlaylistStatus value.
     *
     * @param key Key to save the preference under
     * @param value PlaylistStatus object to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                // Stored as name() and parsed back with valueOf in getStatus. Renaming a constant
                // makes older stored values unreadable.
                e.putString(key, value.name());
                // commit() writes synchronously, so static getStatus callers see the value as soon
                // as setStatus returns; this runs on the worker thread.
                e.commit();
            }
        }
    }
    
    /** Send local broadcast that an error has occured */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of error only from this value, so callers set the status before
        // calling.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /** Get the currently loaded playlist */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Is the playlist manager expanding a playlist? */
    static boolean isExpanding(ContextWrapper c) {
        // Reads the persisted status, so a value written before the service stopped still counts.
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /** Is the playlist manager loading or expanding a playlist? */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Is the playlist manager saving or expanding a playlist? */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Initialise service */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this field, so it must be set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /** Clean up */
    @Override
    public void onDestroy() {
    	
        // Shut down the loader or expander if necessary
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	// Never cancelled here while the status is SAVING, so a save in progress runs to its
        	// end.
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }

        // Called last, after the loader and expander have been told to stop.
        super.onDestroy();
    }

    /**
     * Handle the various intents we might receive. Intents representing
     * actions sent to startService() result in a call to this method from
     * a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on a single worker thread, in arrival
        // order.
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86400000 ms, one day. createLoadIntent
                // passes 0 to disable the check.
                long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    
                    /*
                     * The loader opens the file and reads the playlist;
                     * the age of the file is checked against the maximum age
                     */
                    Playlist playlist = loadPlaylist(filename, age);
                    
                    // Treat the load as cancelled if a cancel was requested meanwhile
                    if (cancelled
                    		|| (loader != null && loader.isCancelled())
                    		|| (expander != null && expander.isCancelled())) {
                        // cancelled is never reset in this class, so once a CANCEL has arrived,
                        // every later LOAD on this instance ends here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                            
                        // Send broadcast regardless of whether playlist is OK
                        if (playlist != null) {
                            
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only after a successful,
                                // uncancelled load. Stale or failed loads keep the previous one.
                                loadedPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            } // if (playlist != null)                            
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);                            
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                
                // Expand the currently loaded playlist
                setStatus(PlaylistStatus.EXPANDING);

                String filename = null;
                Playlist playlist = null;
                // Read once, so the whole expansion works on the same playlist even if
                // setLoadedPlaylist is called meanwhile.
                Playlist currentpl = loadedPlaylist;
                final String currentpid;
                if (currentpl != null) {
                    currentpid = currentpl.id;
                } else {
                    currentpid = null;
                }
                
                if (currentpl != null) {
                    
                    // Get the resource ids from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, which is not a valid resource id; getStringArray
                    // then throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfter = false;
                    // A null filename passes this test, so saveAfter can still be true;
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    if (cancelled) {
                        // Cancelled before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentpl.id);
                        return;

                    } else {
                        
                        if (currentpl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expand() runs, so that CANCEL can
                                // call expander.cancel() mid-expansion.
                                expander = new Playlist.PlaylistExpander(currentpl.id, currentpl.name);
                                if (expander != null) {
                                    
                                    // get the arrays of filenames, text etc.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    
                                    // Some info for the expanded playlist
                                    expander.folder = currentpl.folder;
                                    expander.source = currentpl.source;
                                    expander.shuffleMode = currentpl.shuffleMode;
                                    expander.repeatMode = currentpl.repeatMode;
                                    
                                    // Construct the new playlist
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } // if (cancelled)... else...
                    
                    // Treat the expansion as cancelled if the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Checked after expand() returns, because a cancel can arrive during
                        // expansion; any result produced is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentpid);

                    } else {
                        
                        if (playlist != null) {
                            
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            
                            // Saving starts only after the EXPANDED broadcast. The status then
                            // moves on to SAVING and ends at SAVED or ERROR_SAVING.
                            if (saveAfter)
                                savePlaylist(playlist, filename);
                            
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentpid);
                        }
                    }
                    
                } else {

                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                }
                
            } else if (ACTION_SAVE.equals(action)) {

                // With a null loadedPlaylist or an empty filename, savePlaylist changes this to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Receive any intent we get while the service is running
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Super class passes on for processing normally, except we need to
         * trap the CANCEL event
         */
        if (intent != null) {
        	// Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while
        	// the worker is still busy.
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // LOAD and EXPAND check this flag after their work returns.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is also passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
