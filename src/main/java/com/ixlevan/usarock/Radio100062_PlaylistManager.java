/*
 * Runs playlist loading, expanding and saving as queued IntentService work, one intent at a time
 * on a worker thread. Each step records a PlaylistStatus both in an instance field and in private
 * SharedPreferences, so the static helpers can report progress without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE intents read, so a
 * playlist must be loaded or set before those actions do anything useful. CANCEL is acted on in
 * onStartCommand, which runs apart from the worker thread and can flag the loader and expander
 * mid-task.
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

public class Radio100062_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it and broadcastError
     * copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel whatever loader or expander the
     * worker thread is using; a save also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Radio100062_PlaylistManager() {
        super("Radio100062_PlaylistManager");
    }

    // Builds an intent that asks this service to load the given playlist file.
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit component class means only this service receives the intent, and the action
        // string selects the LOAD branch of onHandleIntent.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100062.PlaylistManager.action.LOAD", null, context, Radio100062_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio100062_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component; if
     * the key was never written, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usarock.Radio100062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Radio100062_PlaylistManager.currentPlaylist;
    }

    /**
     * Every action and broadcast string used here starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usarock.Radio100062.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These predicates read the persisted status, so they report the last state any instance of
     * this service wrote.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; receivers must register with the same
        // LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not flagged as
        // cancelled; a pending or running load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMilliSecs;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100062.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;
                // Status is set before the filename check, so an empty filename moves it from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default age limit is 86,400,000 ms, that is 24
                // hours; newLoadIntent always passes 0 instead.
                maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three cancellations discards the result: the service flag, a cancelled
                // loader, or an expander still held from an earlier EXPAND in this instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent notifyIntent = null;

                        if (playlist != null) {
                            notifyIntent = new Intent();
                            notifyIntent.setAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notifyIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist changes only when a load succeeds; a failed or
                            // stale load leaves the previous one in place.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
                            notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notifyIntent.addCategory("android.intent.category.DEFAULT");
                        // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
                        notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(notifyIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist left; with none, it ends in
                // ERROR_EXPANDING with no id.
                playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids default to 0 and go straight to getStringArray, so a caller
                    // must supply each of them.
                    final int filesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        // Nothing is expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving
                            // meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // Track data bundled as string array resources.
                                String[] localFiles = resources.getStringArray(filesResId);
                                String[] localTitles = resources.getStringArray(titlesResId);
                                String[] localDescriptions = resources.getStringArray(descriptionsResId);
                                String[] localTrackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the folder, source, shuffle and
                                // repeat settings of the playlist it grows from.
                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                expandedPlaylist = expander.expand(localFiles, localTitles, localDescriptions, localTrackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns because onStartCommand can cancel the expander
                    // while expand runs on the worker thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Order: status becomes EXPANDED, AudioService gets the new playlist, then
                        // the broadcast goes out, and only then may the save change the status to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(notifyIntent);
                        }

                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.action.SAVE".equals(action)) {
                Playlist playlist = null;

                // savePlaylist sets SAVING again and reports SAVED or ERROR_SAVING; a missing
                // current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ixlevan.usarock.Radio100062.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so CANCEL takes effect while the worker thread is
        // still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel the playlist manager service.
            if ("com.ixlevan.usarock.Radio100062.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from the time the load started, not from when it finished.
                long originalMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load that has not failed returns null and leaves the status at
                // LOADING; the caller's cancel check then sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Reject playlists older than the requested maximum age.
                    long ageMilliSecs = originalMilliSecs - loader.timestamp;

                    // Example: start 1,000,000, loader.timestamp 900,000, age 100,000, limit
                    // 86,400,000, so the playlist is accepted; a timestamp of 1,200,000 gives age
                    // -200,000, which counts as STALE.
                    if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename is reported as ERROR_SAVING with no
        // write attempt.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and later cancel checks see this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change updates both copies; the instance field is read by broadcastError and
     * onDestroy, the stored copy by the static getters.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usarock.Radio100062.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.PLAYLIST_SAVED");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.ixlevan.usarock.Radio100062.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        // Carries the status current when called, so each caller sets the failure status first.
        notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            notifyIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // The filename and playlist id extras appear only when non-null, so receivers must allow
        // for either one missing.
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
}
