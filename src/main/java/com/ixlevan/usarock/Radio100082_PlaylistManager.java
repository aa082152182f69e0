/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and keeps a single process-wide current playlist in a static field that LOAD and EXPAND
 * replace and that EXPAND and SAVE read. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences under "STATUS", so the static helpers can read progress
 * from any component without a reference to the service. Outcomes go out as local broadcasts whose
 * action and extra names share the prefix from getActionPrefix. CANCEL is acted on in
 * onStartCommand on the main thread, because a CANCEL intent queued behind a running job would
 * reach onHandleIntent only after that job ended; it flags the shared loader and expander fields
 * that the worker is using.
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

public class Radio100082_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared by every caller in the
     * process; it is replaced only after a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The expander, loader and cancelled fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written by setStatus; until the first write it is UNKNOWN,
     * which is also what getStatus returns when nothing has been stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio100082_PlaylistManager() {
        super("Radio100082_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than a live field, so the answer stays the same after the
     * service stops until the next setStatus call overwrites it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usarock.Radio100082.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return  currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent built without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100082.PlaylistManager.action.LOAD", null, context, Radio100082_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // playlists never go stale
        return intent;
    }

    public static String getActionPrefix() {
        return  "com.ixlevan.usarock.Radio100082.PlaylistManager.";
    }

    /**
     * Returns the built playlist only if the loader was neither cancelled nor failed and the data
     * is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
        // loader CANCELLED while load is still running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) try {
            // The time is taken before loading, so the age is measured from when the request
            // started rather than from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(!(loader.isCancelled() || loader.hasFailed())) {
                // Example: a timestamp 3,600,000 ms before now against a limit of 86,400,000
                // passes; a timestamp later than now gives a negative age, which counts as stale
                // unless the limit is 0 or less.
                long ageOfPlaylist = now - loader.timestamp;
                if(maxAgeMilliSecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMilliSecs)) {
                    Playlist result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the method returns; the caller replaces
                    // currentPlaylist afterwards and only if no cancellation was seen.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if(loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can run before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, since savePlaylist reuses the loader field; the
        // expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100082.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first so that each later branch overwrites it with the
                // outcome.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name is rejected before any loader is created, and the error
                // broadcast then carries no FILENAME extra.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation wins over a result: a playlist that loaded in full is still
                    // dropped if the flag or the loader was cancelled meanwhile. The expander
                    // check sees whichever expander an earlier EXPAND left in this instance.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            final Intent aIntent = new Intent();
                            aIntent.setAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
                            aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(aIntent);
                        }
                    } else {
                        final Intent aIntent = new Intent();
                        aIntent.setAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS holds whatever loadPlaylist left.
                        aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
                        aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(aIntent);
                    }
                }
            } else if("com.ixlevan.usarock.Radio100082.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a setCurrentPlaylist call during expansion
                // cannot change which playlist is expanded or whose id is reported.
                final Playlist toBeExpandedPlaylist = currentPlaylist;
                if(toBeExpandedPlaylist != null) {
                    final String playlistId = toBeExpandedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource-ID extras default to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, and nothing here
                    // catches it.
                    final int filesResID = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off here; a null name with the flag set
                    // reaches savePlaylist, which then reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived earlier stops expansion before any resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpandedPlaylist.id);
                        return;
                    } else if(toBeExpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before expanding so that
                            // CANCEL can reach it; folder, source, shuffle and repeat modes are
                            // copied from the snapshot so that only the tracks change.
                            expander = new Playlist.PlaylistExpander(toBeExpandedPlaylist.id, toBeExpandedPlaylist.name);
                            if(expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = toBeExpandedPlaylist.folder;
                                expander.source = toBeExpandedPlaylist.source;
                                expander.shuffleMode = toBeExpandedPlaylist.shuffleMode;
                                expander.repeatMode = toBeExpandedPlaylist.repeatMode;
                                Playlist ep;
                                // The four arrays are read from the resource IDs in the intent and
                                // passed together to expand before build.
                                ep = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                expandedPlaylist = ep;
                            }
                        }
                    }
                    // Checked after expand returns, because a CANCEL can flag the expander while
                    // expand is running.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and is
                        // notified before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            final Intent aIntent = new Intent();
                            aIntent.setAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been given the expanded
                            // playlist, and before the broadcast goes out.
                            currentPlaylist = expandedPlaylist;
                            aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(aIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist fails at once; the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.ixlevan.usarock.Radio100082.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing or empty
                // FILENAME extra ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME"));
            } else if("com.ixlevan.usarock.Radio100082.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued. The cancelled flag
        // is never cleared, so any LOAD or EXPAND that this same instance handles later also
        // reports cancellation. super still queues the CANCEL intent, and onHandleIntent ignores
        // it.
        if(intent != null && "com.ixlevan.usarock.Radio100082.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Overwrites the loader field; this is why onDestroy checks for SAVING before it marks the
        // loader cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so getStatus
     * called elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usarock.Radio100082.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent aIntent = new Intent();
        aIntent.setAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.PLAYLIST_SAVED");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(aIntent);
    }

    private void broadcastError(String fileName, String playListId) {
        final Intent aIntent = new Intent();
        aIntent.setAction("com.ixlevan.usarock.Radio100082.PlaylistManager.broadcast.ERROR");
        aIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, so every caller sets the failure status before
        // calling this.
        aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
        if(playListId != null) aIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playListId);
        localBroadcastManager.sendBroadcast(aIntent);
    }

}
