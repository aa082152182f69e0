/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every status change goes both
 * into a volatile field and into shared preferences, so the static helpers can report progress to
 * other components through readStatus. The playlist loaded or expanded last is kept in a static
 * field. EXPAND and SAVE both start from that playlist, so a successful LOAD or a call to
 * setLastPlaylist must come first. CANCEL is acted on at once in onStartCommand on the main
 * thread, setting flags that the worker checks after each step.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100073_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; the status is stored in it under the STATUS key as an
     * enum name.
     */
    private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100073.PlaylistManager";
    private static final String preferencePrefix = "com.ixlevan.usarock.Radio100073.PlaylistManager.";
    private static final String STATUS = "STATUS";

    
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // keep synchronized with value in shared preferences

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Replaced by each load and save; onDestroy and onStartCommand reach the running loader
     * through this field to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its intent
     * queue is empty; it lasts as long as the process does.
     */
    private static Playlist lastPlaylist;  // last playlist loaded or expanded
    
    
    public Radio100073_PlaylistManager() {
        super("Radio100073_PlaylistManager");
    }

    
    // Can be used to get the PlaylistManager to load a file.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age check in loadPlaylist, so a saved file of any age is
        // accepted.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100073.PlaylistManager.action.LOAD", null, context, Radio100073_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is young enough. With maxAgeMillisecs of one day (86,400,000) and a file timestamp
     * 90,000,000 ms old, elapsed is larger than the limit, so the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative elapsed and is also STALE. When the
     * loader was cancelled, no status is set here, and the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long elapsed = currentTimeMillis - fileLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                        // The playlist is read only after the freshness test passes, so stale
                        // files are never parsed.
                        playlist = fileLoader.getPlaylist(this); // actually loads from file
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (fileLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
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
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance. A missing key gives UNKNOWN. Only names written by putStatus are stored,
     * so valueOf receives a valid enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String prefString = settings.contains(STATUS) ? settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(prefString);
        }
        return status;
    }
    
    public static String getPreferencePrefix() {
        return preferencePrefix;
    }
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, whose
     * filename extra is left out when the filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is created, so onDestroy will not cancel a loader that
        // is writing the file.
        setStatus(PlaylistStatus.SAVING);
        
        fileLoader = new Playlist.PlaylistLoader(playlist); // replaces any previous loader

        if (fileLoader != null) {
            try {
                fileLoader.save(this, filename);  // actually writes to file
                // The status is committed before the broadcast, so receivers that call readStatus
                // see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** Sets field status to newStatus and stores the value in shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // putStatus uses commit, which writes synchronously, so the preference is updated by the
        // time this returns.
        putStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as an extra, so callers must set the error status before calling;
     * filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // Determine whether playlist is currently expanding 
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Determine whether playlist is currently loading or expanding 
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Determine whether playlist is currently saving or expanding 
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process, so all receivers of these
        // broadcasts are in-app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // If a loader or expander is still running, signal it to stop.
        // Do not interrupt something that has started saving the file.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        // Cancelling happens before super.onDestroy, which ends the worker thread.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOAD sets LOADING first, so isLoadingOrExpanding reports true for the whole load.
            if ("com.ixlevan.usarock.Radio100073.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent always puts 0, which
                // means no limit.
                long maxAge = intent.getLongExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancelled loader leaves the status at LOADING inside loadPlaylist; this check
                // replaces it with CANCELLED_LOADING. An expander cancelled earlier in the same
                // instance also counts here.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // playlist has been loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // lastPlaylist is set before sending, so receivers calling getLastPlaylist
                        // get the new playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // no playlist has been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Copied into a local so that a concurrent setLastPlaylist cannot change the
                // playlist midway through expansion.
                Playlist priorPlaylist = lastPlaylist;
                if (priorPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String expandedPlaylistId = priorPlaylist.id;

                // Each resource id defaults to 0, which names no resource, so callers must supply
                // all four array ids for getStringArray to succeed.
                int filesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =  (! "".equals(filename))
                        && intent.getBooleanExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist;
                // Checked before the expander is built, so a CANCEL received during an earlier
                // intent stops this expansion without doing any work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, priorPlaylist.id);
                    playlist = null;  // Do not run the expander.
                    return;
                }
                // Build the expanded playlist from the resource arrays, carrying over the prior playlist's header fields.
                else if (priorPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the prior playlist's id and name, so the id
                        // in the PLAYLIST_EXPANDED broadcast matches expandedPlaylistId.
                        expander = new Playlist.PlaylistExpander(priorPlaylist.id, priorPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            expander.folder = priorPlaylist.folder;
                            expander.source = priorPlaylist.source;
                            expander.shuffleMode = priorPlaylist.shuffleMode;
                            expander.repeatMode = priorPlaylist.repeatMode;
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it while it works.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;

                // A cancel that arrives during expand is only noticed here, after it returns, and
                // the built playlist is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before lastPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving changes the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, so readers of the status see only the last step.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
                 
                return;
            }
            else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever lastPlaylist holds. When it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.action.CANCEL".equals(action)) {
                // The receiving onHandleIntent does not act on cancel action.
            }
        }
    }
    
    /** Handles the cancel action as soon as it arrives instead of queueing it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread as the intent arrives, while the worker may still be busy
            // with an earlier intent in the queue.
            if ("com.ixlevan.usarock.Radio100073.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, but onHandleIntent takes no action for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
