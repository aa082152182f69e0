/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a status in memory and in SharedPreferences
 * through setStatus, so other components can poll it with readStatus and the is* helpers, and each
 * outcome is sent as a local broadcast whose action is getActionPrefix() plus a broadcast name.
 * The static currentPlaylist carries a loaded playlist into later EXPAND and SAVE requests, so
 * those need a prior successful LOAD, EXPAND or setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread: it sets the cancelled flag and cancels the live loader or
 * expander, and onHandleIntent checks these after loading or expanding.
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

public class Radio100063_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; written by a successful LOAD or EXPAND and
     * by setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander fields keep the latest worker objects so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel work running on the worker thread;
     * volatile makes the worker's assignments visible there.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written only in onStartCommand for CANCEL and never reset, so every later LOAD or EXPAND
     * handled by this same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Radio100063_PlaylistManager() {
        super("Radio100063_PlaylistManager");
        // Only the field is set here; nothing is stored until the first setStatus, so readStatus
        // keeps returning whatever was stored before.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The action string equals getActionPrefix() + "action.LOAD", which is what onHandleIntent
     * matches.
     */
    static Intent createLoadIntent(Context cw, String filename) {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100063.PlaylistManager.action.LOAD", null, cw, Radio100063_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 makes the loader skip the age check
        // and just load the file contents.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * @param filename  The name of a file with a playlist
     * @param maxAgeMillis  The maximum acceptable age of the playlist
     *                      data in the given file in milliseconds
     *                      (a maximum age of 0 or less disables the
     *                      age check)
     * @return The playlist in the given file, if the file was
     *          successfully loaded and the data were not too old, or
     *          null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load is stored as ERROR_LOADING; a cancelled one is left for the caller
                // to mark as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Worked example: with maxAgeMillis 86400000 and a timestamp two days before now,
                // the age is 172800000, which is over the limit, so the status becomes STALE and
                // null is returned.
                long fileAgeMillis = now -
                        loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale, but
                // only when a positive maximum age was given.
                if ((maxAgeMillis > 0) &&
                    ((fileAgeMillis < 0) ||
                     (fileAgeMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is stored and AudioService is given the playlist before onHandleIntent
                // sets currentPlaylist and broadcasts PLAYLIST_LOADED.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException x) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException x) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                x.printStackTrace();
            }
            // Both exception paths end here; the stored status then becomes the STATUS extra of
            // the PLAYLIST_NOT_LOADED broadcast.
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Reads only the stored value, so it works from any context without a running service; UNKNOWN
     * is returned when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text is not an enum constant name, and saveStatus always writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.ixlevan.usarock.Radio100063.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) &&
            (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Used for action names only. The extra keys use the separate
     * "com.ixlevan.usarock.PlaylistManager.extra." prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usarock.Radio100063.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE works on without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null playlist or a null or empty filename skips straight to the error path, so the
        // ERROR broadcast may carry no FILENAME extra.
        if ((playlist != null) && (filename != null) &&
            (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException x) {
                // After an IOException control falls out of the if block to the ERROR_SAVING path
                // below.
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is stored at once with a synchronous commit, so the static query
     * methods, which read only the stored value, see it when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Like every broadcast helper here, this uses broadcastManager, which onCreate sets before any
     * intent is handled.
     */
    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(
                getActionPrefix() +
                "broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlevan.usarock.Radio100063.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Synchronous commit.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers call setStatus before this, as each
     * call site here does.
     */
    private void broadcastError(String filename, String id) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(
                getActionPrefix() +
                "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            resultIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * The is* helpers compare only the stored status; the in-memory field of a running instance is
     * not consulted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While the status is SAVING the loader is left running so a save in progress is not cut
        // short; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
		    if ((loader != null) &&
		    	((loader.isPending()) ||
		    	 (loader.isRunning()))) {
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
        }
        if ((expander != null) &&
        	((expander.isPending()) ||
        	 (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap within an instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // One if statement for every action that this service gets.
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, one day (24 × 60 × 60 × 1000);
                // createLoadIntent always sends 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(
                        "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename gives ERROR_LOADING with an ERROR broadcast and no load
                // attempt.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);
                    // The cancel flag, a cancelled loader, or a cancelled expander still held from
                    // an earlier EXPAND each count as cancellation and take priority over a loaded
                    // playlist.
                    if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        (((expander != null) &&
                          (expander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a notification that this playlist was
                            // loaded.  Also broadcast the name of the file
                            // from which the playlist was loaded and the
                            // playlist ID encoded in that file.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(
                                    getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(
                                    "com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);

                            resultIntent.putExtra(
                                    "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancellation; the STATUS
                        // extra then holds what loadPlaylist stored, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(
                                "com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra(
                                "com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; with none, the else branch at the
                // end reports ERROR_EXPANDING with no playlist ID.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String id = sourcePlaylist.id;
                    // A missing resource ID extra gives 0, which is not a valid resource ID, so
                    // the later getStringArray call would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving can still be
                    // requested and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) &&
                            intent.getBooleanExtra(
                            "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    // A cancel already received stops the request before any expanding work, with
                    // CANCELLED_EXPANDING and the source playlist ID in the ERROR broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's ID and name and copies its
                            // source, folder, shuffle and repeat modes; the four resource arrays
                            // supply the entries that expand adds.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.source = sourcePlaylist.source;
                                playlistExpander.folder = sourcePlaylist.folder;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else playlist = null;
                    }
                    else {
                        playlist = null;
                    }
                    // An expander cancelled during expand wins over any playlist it returned.
                    if ((expander != null) &&
                        (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }

                    else if (playlist != null) {
                        // AudioService and the PLAYLIST_EXPANDED broadcast both get the expanded
                        // playlist, which also replaces currentPlaylist so a later SAVE or EXPAND
                        // uses it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast a notification that this playlist was
                        // expanded.  Also broadcast the playlist ID.
                        if (playlist != null) {
                            Intent resultIntent =
                                    new Intent();
                            resultIntent.setAction(
                                    getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(
                                    "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving runs after the expanded broadcast and overwrites the EXPANDED
                        // status with SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                        "com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here for this action.
                // The work it intends to do is
                // performed in onStartCommand().
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * at once instead of waiting behind queued work; stopSelf leads to onDestroy, which also
	 * cancels a pending or running expander or loader.
	 */
	@Override public int onStartCommand (Intent intent, int flags, int startId){
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
