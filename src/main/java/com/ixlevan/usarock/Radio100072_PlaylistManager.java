/*
 * Runs playlist work on a single background worker thread. Intents carrying a load, expand, save
 * or cancel action are handled one at a time by onHandleIntent, which reads and writes a Playlist
 * through Playlist.PlaylistLoader and Playlist.PlaylistExpander and reports each outcome as a
 * local broadcast. Every status change goes through setStatus, which keeps the status in a
 * volatile field and also commits it to shared preferences, so other components can query it
 * through the static helpers without binding to the service. The most recently loaded or expanded
 * playlist lives in a static field that expand and save read, so a load or a setLoadedPlaylist
 * call must come first. Cancellation arrives through onStartCommand on the main thread, so it can
 * flag work that the worker is still running.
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

public class Radio100072_PlaylistManager extends IntentService
{
    /**
     * Private shared preferences file in which the current PlaylistStatus name is kept under the
     * key "STATUS".
     */
    public final static String PREFERENCE_FILENAME = "com.ixlevan.usarock.Radio100072.PlaylistManager";

    public final static String ACTION_PREFIX = "com.ixlevan.usarock.Radio100072.PlaylistManager.";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is also intercepted earlier in
     * onStartCommand, where the real cancelling happens.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; the error and not-loaded
     * broadcasts also carry EXTRA_STATUS holding the status name.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix than the actions, so senders must use these constants
     * rather than building names from ACTION_PREFIX.
     */
    public final static String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    /**
     * The four resource extras are read as string-array resource ids and default to 0 when absent.
     */
    public final static String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later intent handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted; broadcastError and the not-loaded broadcast read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; expand and save read it, and
     * broadcastPlaylistLoaded, the expand path and setLoadedPlaylist replace it.
     */
    private static Playlist loadedPlaylist;

    public Radio100072_PlaylistManager()
    {
        // The name is given to the worker thread.
        super("Radio100072_PlaylistManager");
    }

    /**
     * Builds an explicit intent to this service; a max age of 0 means the stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
                new Intent(Radio100072_PlaylistManager.ACTION_LOAD, null, context, Radio100072_PlaylistManager.class);
        intent.putExtra(Radio100072_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio100072_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if it loaded and is fresh enough; otherwise returns null and
     * leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled loader returns
     * null without a status change, leaving onHandleIntent to report the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand and onDestroy can cancel this exact
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Read before loading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example with maxAge 86,400,000: a timestamp 3,600,000 ms before now gives
                    // age 3,600,000 and is fresh; one 90,000,000 ms old is stale.
                    long age = now - loader.timestamp;
                    // with a positive maximum age, a playlist dated in the future or older than the maximum is stale
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context whether or not the service runs;
     * gives UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILENAME,
                android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null  && sharedPreferences.contains("STATUS"))
        {
            String s = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio100072_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Saves through a loader wrapping the playlist; success sets SAVED and sends the saved
     * broadcast, while a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast whose filename may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees a SAVING status and lets this save finish.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Single path for status changes, keeping the field and the preferences in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILENAME,
                android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows, and a receiver calling getStatus sees it.
                edit.commit();
            }
        }
    }

    /**
     * Either identifier may be null; null ones are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status at this moment, so callers set the final status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, which keeps its last value even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, including after stopSelf from a cancel; an
     * in-flight load is marked cancelled by setting its state directly, while a save is left to
     * finish.
     */
    @Override
    public void onDestroy()
    {
        // don't cancel saving
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                Intent broadcastIntent;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent passes 0 to
                // skip the check.
                long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMills);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is still reported as CANCELLED_LOADING and is not stored.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell an old playlist from a missing one.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Snapshot of the shared playlist; without one, expansion is reported as
                // ERROR_EXPANDING with a null playlist id.
                Playlist basePlaylist = loadedPlaylist;
                String playlistId = null;
                if (basePlaylist != null)
                {
                    playlistId = basePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still yields true, since "".equals(null)
                    // is false; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // True only if a cancel arrived before this intent started.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null)
                            {
                                // Each id must name a string-array resource; an absent extra gives
                                // 0, for which getStringArray throws Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the base playlist's settings so the expanded playlist
                                // keeps them; id and name come through the constructor.
                                expander.folder = basePlaylist.folder;
                                expander.source = basePlaylist.source;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported before expanding
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the shared playlist is replaced and the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a following ACTION_SAVE writes
                            // the expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the expanded broadcast, so status
                        // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // really do nothing
            }
        }
    }

    /**
     * Stores the playlist before broadcasting, so receivers calling getLoadedPlaylist get this
     * one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already in
     * progress; the cancel intent is still queued afterward and handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf with no start id stops the service even with intents still queued;
            // onDestroy then cancels anything still running.
            stopSelf();
        }

        // Hands the intent to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
