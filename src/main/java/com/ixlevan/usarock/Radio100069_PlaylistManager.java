/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader and, if the file is fresh enough, makes it the shared current playlist.
 * An expand builds a longer playlist from that current playlist plus string-array resources and
 * can then save it. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can query progress through the static readStatus helpers. A
 * cancel request is handled on the main thread and flags the running loader or expander.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100069_PlaylistManager extends IntentService {
    private static final String prefsKeyPrefix = "com.ixlevan.usarock.Radio100069.PlaylistManager.";

    /**
     * Name of the preferences file that holds the last status under prefKeyStatus; writeStatusPref
     * writes it and readStatus reads it.
     */
    private static final String prefsName = "com.ixlevan.usarock.Radio100069.PlaylistManager";
    private static final String prefKeyStatus = "STATUS";

    private static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100069.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100069.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100069.PlaylistManager.action.SAVE";
    /**
     * Only onStartCommand reacts to this action; onHandleIntent has no branch for it.
     */
    private static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100069.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Maximum playlist age used when a load request gives none: one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance and can be read by other classes through
     * getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Holds either the loader from loadPlaylist or the saver from savePlaylist, whichever ran
     * last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel request and checked by the worker after a load or before
     * an expand.
     */
    private volatile boolean cancelled;

    public Radio100069_PlaylistManager() {
        super("Radio100069_PlaylistManager");
    }

    public static String getPrefsKeyPrefix() {
        return prefsKeyPrefix;
    }

    /**
     * Builds an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent call, since every broadcast path uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a loader or
        // expander that the worker thread is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued like any other and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the saver built in savePlaylist, so it is not cancelled
        // and the write can finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && 
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to
     *            {@link android.content.Context#startService(Intent)}. This may
     *            be null if the service is being restarted after its process
     *            has gone away; see
     *            {@link android.app.Service#onStartCommand} for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra gets the one-day default, while createLoadIntent passes
            // 0 to turn the check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // Fails before any loader is created, so the error broadcast carries only the status,
            // plus the filename when it is empty rather than null.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // The expander check can also match if an expander from an earlier expand request was
            // cancelled.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else {
                // Status is NOT_FOUND, STALE or ERROR_LOADING here. It is sent so receivers can
                // tell these apart.
                if (newPlaylist == null) {
                    // Status is whatever loadPlaylist set last, so receivers can tell a missing
                    // file from a stale or broken one.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        setCurrentPlaylist(newPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // An expand only works on a playlist already set by a load or an earlier expand.
            Playlist oldPlaylist = getCurrentPlaylist();
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            } else {
                String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                // All four IDs must be supplied; 0 is not a valid resource ID, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so with SAVE_AFTER_EXPANDING
                // true it reaches savePlaylist, which rejects it and sends ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander inherits the old playlist's id, name, folder, source,
                        // shuffle and repeat mode, so only the track list changes.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.folder = oldPlaylist.folder;
                            playlistExpander.source = oldPlaylist.source;
                            playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                            playlistExpander.repeatMode = oldPlaylist.repeatMode;
                            newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand() is seen here, and the partly built
                // playlist is dropped.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the current playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been told, then announced with
                            // the new playlist's id.
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so SAVED or ERROR_SAVING follows
                            // EXPANDED before the next queued request starts.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a missing filename sends savePlaylist to ERROR_SAVING.
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Loads the playlist from the given file, unless it is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the file's age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader reports an error without throwing, status becomes ERROR_LOADING
                // and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With now = 90,000,000 and timestamp = 10,000,000, elapsed is 80,000,000,
                    // which is within the one-day default, so the playlist is FRESH. A timestamp
                    // later than now gives a negative elapsed value and counts as STALE.
                    long elapsed = now - playlistLoader.timestamp;
                    if ((maxAge <= 0) || ((elapsed >= 0) && (elapsed <= maxAge))) {
                        newPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets only fresh playlists; a stale file is read but not
                        // returned.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers get the last state
     * even when no service instance exists. Returns UNKNOWN if the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        if (prefs != null) {
            if (prefs.contains(prefKeyStatus)) {
                String statusString = prefs.getString(prefKeyStatus, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for any string that is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, since an expand also produces a new current playlist.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand can end in savePlaylist when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and the preference together, so onDestroy, sendErrorBroadcast and the
     * readStatus helpers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(prefKeyStatus, newStatus);
    }

    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell cancelled, missing and failed cases apart;
     * filename and playlist id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the write and falls through to
        // ERROR_SAVING.
        boolean isValid = (playlist != null) && (filename != null) 
                && !"".equals(filename);
        if (isValid) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so onDestroy sees a SAVING status and leaves this saver
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws IOException, but not after a successful
        // save, which returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
}
