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
 * 	This class loads, expands and saves the playlist in the background. Its status is kept
 * 	in preferences and reported to the UI through local broadcasts.
 */
public class Radio100054_PlaylistManager extends IntentService {

	// Intent extras for the PlaylistManager
    public static final String FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of 86400000 ms (24 hours) when absent; 0 or a negative value turns the
     * staleness check in loadPlaylist off.
     */
    public static final String MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATUS_EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";

	// Intent information types that PlaylistManager can perform
	public static final String LOAD_PLAYLIST = "com.ixlevan.usarock.Radio100054.PlaylistManager.action.LOAD";
	public static final String EXPAND_PLAYLIST = "com.ixlevan.usarock.Radio100054.PlaylistManager.action.EXPAND";
	public static final String SAVE_PLAYLIST = "com.ixlevan.usarock.Radio100054.PlaylistManager.action.SAVE";

	private static final String PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100054.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100054.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.ixlevan.usarock.Radio100054.PlaylistManager.broadcast.ERROR";

	/**
	 * Key of the status entry inside the preferences file named by getPackagePrefix().
	 */
	private static final String STATUS = "STATUS";

	// Other intent info
    public static final String CANCEL = "com.ixlevan.usarock.Radio100054.PlaylistManager.action.CANCEL";

	/**
	 * Static so the loaded playlist outlives each service instance and is visible to the static
	 * accessors; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	// Used to notify the UI of items of interest.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// This PlaylistManager is a singleton, so this static code
	// doesn't do anything except return the status stored in
	// preferences -- i.e. the status last used by this singleton.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing was stored yet; a stored value must be a PlaylistStatus
		// name, since valueOf throws for any other string.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(getPackagePrefix(), MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				String statusString = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * 	Creates an intent for this service for the given filename
	 *
	 * 	@param context
	 * 		The context that will create the intent
	 * 	@param filename
	 * 		The filename that identifies the playlist the new intent needs to load
	 * 	@return
	 * 		the new Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_PLAYLIST, null, context, Radio100054_PlaylistManager.class);
		loadIntent.putExtra(FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load from this intent accepts a cached
		// playlist of any age.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// This PlaylistManager is a singleton, so this static code
	// doesn't do anything except return the status stored in
	// preferences -- i.e. the status last used by this singleton.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// This PlaylistManager is a singleton, so this static code
	// doesn't do anything except return the status stored in
	// preferences -- i.e. the status last used by this singleton.
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// This PlaylistManager is a singleton, so this static code
	// doesn't do anything except return the status stored in
	// preferences -- i.e. the status last used by this singleton.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// The name of the preferences file where the status of this
	// singleton Playlist Manager is stored.
	public static String getPackagePrefix() {
		// The trailing dot is part of the preferences file name; changing it loses the stored
		// status.
		return "com.ixlevan.usarock.Radio100054.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Create a default constructor to use just the superclass's behavior.
	public Radio100054_PlaylistManager() {
		super("Radio100054_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra, a playlist older than 24 hours is rejected as STALE.
				long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				// The error broadcast carries no FILENAME extra when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after loading, so a playlist that did load is discarded and the status
				// becomes CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
                // STATUS_EXTRA holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
			} else if (EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Kept apart because currentPlaylist is replaced on success; the error broadcasts
				// below use this id.
				String loadedPlaylistId = "";
				if (currentPlaylist != null) {
					loadedPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag; savePlaylist then ends with
                    // ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so a CANCEL arriving on the
                            // main thread can stop this expander.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Station fields are copied from the current playlist before
                                // expand().
                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions,trackTypes)
                                        .build();
                            }
                        }
                    }
					// A cancelled expander wins over any result it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // Data included with the broadcast includes only
                            // the ID of the expanded playlist.
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the broadcast, so the status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
				} else {
					// Expanding needs a loaded playlist; this error carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// Nothing to do here currently. 
				// Just to elaborate on this: The work to communicate
				// cancellation is actually done by the object overriding
				// onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			if (CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Stop loading and/or expanding if in process.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued;
				// onDestroy then cancels running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

	@Override
	public void onDestroy() {
		// Stop loading and/or expanding if in process.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The field and the preference are updated together; the static queries only see the
	 * preference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference(STATUS, status);
	}

	/**
	 * 	Saves the status of the PlaylistManager singleton to preferences,
	 * 	so that the static status queries can read it.
	 */
	private void saveStatusPreference(String statusName, PlaylistStatus newStatus) {
		final String PREFS_NAME = getPackagePrefix();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusName, newStatus.name());
				// commit() writes synchronously, so the new status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load; onDestroy spares it only while the status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Only IOException is turned into ERROR_SAVING; other exceptions propagate.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers set the status before broadcasting.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns null when cancelled, on loader error, when stale, or when the file is missing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before reading so read time does not count toward the age. Example: a
			// timestamp 90000000 ms old fails an 86400000 ms limit; one 1000 ms ahead gives age
			// -1000 and also fails.
			final long millisecondsBeforeReadingPlaylist = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// A positive maximum age rejects playlists older than that age
			// or with a timestamp in the future.
			final long ageInMilliseconds = millisecondsBeforeReadingPlaylist - playlistLoader.timestamp;
			final boolean playlistIsStale = ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeMilliseconds));
			// Only a positive limit rejects; with 0 a playlist of any age, even future-dated, is
			// accepted.
			if (maxAgeMilliseconds > 0) {
				if (playlistIsStale) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH); // The playlist loaded from the cached file could have expired, but at least there IS a playlist.
			// AudioService is told before the caller checks for cancellation.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
}
