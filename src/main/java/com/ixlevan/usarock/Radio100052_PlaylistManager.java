/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a playlist file, can
 * reject it as stale, and stores it in the static currentPlaylist. An EXPAND builds a new playlist
 * from that one plus four string-array resources and may then save it. A SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so static helpers can read progress from other components. A CANCEL is acted on in
 * onStartCommand on the main thread, and the worker checks for it after each long step.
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

public class Radio100052_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue
     * empties; later EXPAND and SAVE intents, and other classes through the static accessors, read
     * it from here while the process lives.
     */
    private static Playlist currentPlaylist = null;

    /** Status of the loading/expanding/saving operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Manager for broadcasting status updates to other activities. */
    private LocalBroadcastManager broadcastManager;

    /** Reads and writes the playlist file. */
    private volatile Playlist.PlaylistLoader loader;

    /** Builds the expanded playlist from resource arrays. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

    /** Returns the prefix of this service's actions and broadcasts. */
    public static String getPackagePrefix () { return "com.ixlevan.usarock.Radio100052.PlaylistManager."; }

    /** Creates an Intent to start loading a playlist from the specified file. */
    static Intent createLoadIntent (Context context, String playlistFilename)
    {
        // Sets max age 0, which makes loadPlaylist skip the staleness check, so the file is
        // accepted however old it is.
        Intent intent
            = new Intent ("com.ixlevan.usarock.Radio100052.PlaylistManager.action.LOAD",
                        null, context, Radio100052_PlaylistManager.class);
        intent.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public Radio100052_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super ("Radio100052_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Broadcasts from this manager stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public int onStartCommand (Intent intent,
            int          flags,
            int          startId)
    {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a CANCEL
        // takes effect here at once instead of waiting behind queued work.
        String action;
        if (intent != null)
        {
            action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100052.PlaylistManager.action.CANCEL".equals (action))
            {
                cancelled = true;
                // The loader and expander fields point at whichever operation the worker is
                // running; marking them cancelled lets that work stop early, and the worker
                // reports the cancel when it returns.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent receives it later
        // and does nothing.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy ()
    {
        // A loader used for saving is left running while status is SAVING, so shutting down the
        // service does not cut a file write short.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String action;
        String playlistFilename;
        long maxAgeMillis;
        Intent broadcast;
        String filename;
        String playlistId;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean saveAfterExpanding;
        Playlist sourcePlaylist;

        Playlist playlist = null;

        if (intent == null)
            return;

        // Intents are handled one at a time in arrival order, so an EXPAND sent after a LOAD sees
        // the playlist that LOAD stored.
        action = intent.getAction();
        if ("com.ixlevan.usarock.Radio100052.PlaylistManager.action.LOAD".equals (action))
        {
            setStatus (PlaylistStatus.LOADING);
            playlistFilename = intent.getStringExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
            // Without the extra the limit defaults to 86400000 ms, one day; createLoadIntent
            // always sends 0 instead.
            maxAgeMillis = intent.getLongExtra ("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING; the error broadcast
            // then carries no FILENAME extra, because it adds that extra only for a non-null name.
            if (playlistFilename == null
                || "".equals (playlistFilename))
            {
                setStatus (PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast (playlistFilename, null);
                return;
            }

            playlist = loadPlaylist (playlistFilename, maxAgeMillis);

            // Checked after loadPlaylist returns, because loadPlaylist returns null on cancel
            // without setting a status of its own; this path reports CANCELLED_LOADING.
            if (cancelled
                || (loader != null
                        && loader.isCancelled())
                || (expander != null
                        && expander.isCancelled()))
            {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast (playlistFilename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    broadcast = new Intent();
                    broadcast.setAction ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory (Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting, so a receiver that calls getCurrentPlaylist on
                    // PLAYLIST_LOADED gets this playlist.
                    Radio100052_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                    broadcastManager.sendBroadcast (broadcast);
                }
            }
            else
            {
                broadcast = new Intent();
                broadcast.setAction ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                // since loadPlaylist returns null for each of them.
                broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastManager.sendBroadcast (broadcast);
            }

            return;
        }
        else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.action.EXPAND".equals (action))
        {
            setStatus (PlaylistStatus.EXPANDING);
            // The expander reads only the id, name, folder, source and modes of this playlist; the
            // tracks come from the resource arrays.
            sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast (null, null);
                return;
            }

            playlistId = sourcePlaylist.id;

            // Each extra names a string-array resource; the four arrays are passed to expand
            // together.
            filesResId = intent.getIntExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra ("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra ("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra ("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            filename = intent.getStringExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
            // A null filename passes this check, because "".equals(null) is false; with
            // SAVE_AFTER_EXPANDING true, savePlaylist then rejects the null name and reports
            // ERROR_SAVING. An empty name skips saving entirely.
            saveAfterExpanding = !"".equals (filename)
                && intent.getBooleanExtra ("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

            if (cancelled)
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast (null, sourcePlaylist.id);
                playlist = null;
                return;
            }
            else
            if (sourcePlaylist == null)
            {
                playlist = null;
            }
            else
            {
                Resources resources = this.getResources();
                if (resources == null)
                {
                    playlist = null;
                }
                else
                {
                    // Kept in the field rather than a local so onStartCommand and onDestroy can
                    // cancel it while expand is running.
                    expander
                        = new Playlist.PlaylistExpander (sourcePlaylist.id,
                                                sourcePlaylist.name);
                    if (expander == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        String files[] = resources.getStringArray (filesResId);
                        String titles[] = resources.getStringArray (titlesResId);
                        String descriptions[] = resources.getStringArray (descriptionsResId);
                        String trackTypeNames[] = resources.getStringArray (trackTypesResId);
                        // Folder, source and the shuffle and repeat modes are copied so the
                        // expanded playlist keeps the settings of the one it replaces.
                        expander.folder = sourcePlaylist.folder;
                        expander.source = sourcePlaylist.source;

                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.repeatMode = sourcePlaylist.repeatMode;

                        playlist
                            = expander
                                .expand (files, titles, descriptions, trackTypeNames)
                                .build();
                    }
                }
            }

            // Tested before the null check on playlist, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if expand still returned a result.
            if (expander != null && expander.isCancelled())
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast (null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus (PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before the PLAYLIST_EXPANDED
                // broadcast goes out.
                AudioService.onPlaylistExpanded (playlist);
            }
            else
            {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast (null, playlistId);
                return;
            }

            if (playlist != null)
            {
                broadcast = new Intent();
                broadcast.setAction ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory (Intent.CATEGORY_DEFAULT);

                // Replaces the loaded playlist, so a later SAVE writes the expanded version.
                currentPlaylist = playlist;
                broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                broadcastManager.sendBroadcast (broadcast);
            }

            // Runs after the broadcast; status moves from EXPANDED to SAVING, then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
                savePlaylist (playlist, filename);
        }
        else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.action.SAVE".equals (action))
        {
            setStatus (PlaylistStatus.SAVING);

            filename = intent.getStringExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");

            // With no earlier LOAD or EXPAND, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist (currentPlaylist, filename);
            return ;

        }
        else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.action.CANCEL".equals (action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    // Returns null if cancelled, stale or not loaded.
    //
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        // Status on return: FRESH with a playlist; STALE, NOT_FOUND or ERROR_LOADING with null; or
        // still LOADING with null after a cancel, which the caller detects and reports.
        Playlist playlist;

        playlist = null;

        // Stored in the field so a CANCEL, or onDestroy, can mark this loader cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try
        {
            long fileTime, fileAge;
            // The clock is read before load, so the time spent reading the file does not count
            // toward the file's age.
            fileTime = System.currentTimeMillis();
            loader.load (this, filename);
            if (loader.isCancelled()
                || loader.hasFailed())
            {
                // A failure sets ERROR_LOADING here. A cancel is reported by the caller.
                if (!loader.isCancelled())
                    setStatus (PlaylistStatus.ERROR_LOADING);
                playlist = null;    // Cancelled or interrupted
            }
            else
            {
                // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                // fileTime, fileAge is 90000000 and the playlist is STALE. A timestamp after
                // fileTime gives a negative age and is also STALE. With maxAgeMillis 0 any age is
                // accepted.
                fileAge = fileTime - loader.timestamp;
                if (maxAgeMillis > 0L
                    && (fileAge < 0L
                        || fileAge > maxAgeMillis))
                {
                    setStatus (PlaylistStatus.STALE);
                    // Returns null, so the caller sends PLAYLIST_NOT_LOADED with STATUS STALE.
                    return playlist;
                }
                else
                    playlist = loader.getPlaylist (this);
                setStatus (PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before the caller stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded (playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
            setStatus (PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Null or empty arguments and
     * write failures both fall through to ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist (Playlist playlist,
            String   filename)
    {
        if (playlist != null
            && filename != null
            && !"".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);
            // Replaces the loader field, so while status is SAVING onDestroy leaves this save
            // running.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader == null)
                return;
            try
            {
                loader.save (this, filename);
                setStatus (PlaylistStatus.SAVED);
                sendSavedBroadcast (filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast (filename, null);
    }

    /**
     * Every status change goes both to the field and to preferences, so the getStatus helpers and
     * the STATUS extra of broadcasts agree.
     */
    private void setStatus (PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus ("STATUS", newStatus);
    }

    /**
     * Read and written without synchronization, so callers on other threads may briefly see the
     * previous playlist.
     */
    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status from any context, so activities can poll progress without binding
     * to the service; returns UNKNOWN if no status has been written yet.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status;

        SharedPreferences prefs;

        status = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences ("com.ixlevan.usarock.Radio100052.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
            && prefs.contains ("STATUS"))
        {
            // valueOf accepts only exact constant names, so the stored string must match a current
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf (prefs.getString (
                                    "STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The prefs name must match the one used in getStatus, or readers will find nothing and report
     * UNKNOWN.
     */
    private void saveStatus (String            key,
            PlaylistStatus status)
    {
        SharedPreferences prefs;

        prefs = getSharedPreferences ("com.ixlevan.usarock.Radio100052.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString (key, status.name());
        // commit writes synchronously, so the new status is on disk before any broadcast that
        // follows, and a receiver that calls getStatus sees it.
        editor.commit();
    }

    /**
     * These helpers derive from the persisted status, which stays at its last value after the
     * service stops.
     */
    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return (getStatus (contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD or an EXPAND has not yet reached a final status.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        status = getStatus (contextWrapper);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a SAVE or an EXPAND has not yet reached a final status; an EXPAND that saves
     * afterwards passes through both states.
     */
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        status = getStatus (contextWrapper);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    private void sendSavedBroadcast (String filename)
    {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (broadcast);
    }

    /**
     * Reads the current status field, so callers set the failure status before calling this; the
     * FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void sendErrorBroadcast (String filename,
                    String playlistId)
    {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra ("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast (broadcast);
    }
}
