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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving Playlists off the main thread.
 */
public class Radio100075_PlaylistManager extends IntentService {

	/**
	 * Actions are matched with equals() in onHandleIntent; CANCEL is also caught in onStartCommand
	 * so it acts before queued intents run.
	 */
	static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100075.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100075.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100075.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100075.PlaylistManager.action.CANCEL";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PLAYLIST_MANAGER_PREFS = "com.ixlevan.usarock.Radio100075.PlaylistManager";
	static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Used as the max age only when a LOAD intent
	 * carries no EXTRA_MAX_AGE.
	 */
	static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives this service instance. A LOAD or EXPAND sets it, and EXPAND and SAVE
	 * read it, so EXPAND needs an earlier LOAD in the same process.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	// in-memory copy of the status, set by setStatus
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. It is set once and never reset here, so later LOAD or EXPAND intents
	 * on this instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio100075_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio100075_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the playlist from the given file.
	 *
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio100075_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// an age of 0 always loads
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist from the given file and sets the status.
	 * Returns null if the playlist is stale, the loader was cancelled or finished, or an error occurred.
	 *
	 * @param filename  as the name of the file to load
	 * @param maxAge    in millisecs to use a playlist before it counts as stale; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before loading so onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before load(), so the age counts from when the load started. A loadedAt
				// later than now gives a negative age, which counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure is stored as ERROR_LOADING. A cancel returns without setting a status,
				// and the caller then sees it.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				// Example: maxAge 86,400,000 and loadedAt 25 h before now gives an age of
				// 90,000,000, so the playlist is STALE.
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException notFound) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after one of the two exceptions.
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status stored in SharedPreferences. Returns {@code PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_KEY)) {
			String name = prefs.getString(PLAYLIST_STATUS_PREF_KEY, readStatus.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			readStatus = PlaylistStatus.valueOf(name);
		}
		return readStatus;
	}

	/**
	 * Returns the name of this pref file followed by a dot.
	 */
	public static String getPrefsName() {
		// Gives "com.ixlevan.usarock.Radio100075.PlaylistManager." with the trailing dot.
		return PLAYLIST_MANAGER_PREFS + '.';
	}

	/**
	 * Replaces the shared loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio100075_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the playlist to the given filename, broadcasting the saved filename or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) error = true;
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so onDestroy treats this save as the running task.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast the saved filename
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		// Reached only on failure, so the error broadcast carries ERROR_SAVING. A null or empty
		// filename skips SAVING entirely.
		if (error) setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and stores it in SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcasts read it. The stored copy is what the static
		// is* checks read.
		this.status = status;
		writeStatus(PLAYLIST_STATUS_PREF_KEY, status);
	}

	/**
	 * Broadcasts the filename that the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the status to SharedPreferences in the PLAYLIST_MANAGER_PREFS.
	 */
	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit() writes synchronously on the worker thread, so the stored status is
				// current once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current PlaylistStatus and, when given, the filename and the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at call time, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These read the stored status, not a live instance. A process that dies mid-operation can
		// leave LOADING, EXPANDING or SAVING stored.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts from this service go through this manager, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is not cancelled
		if (status != PlaylistStatus.SAVING) {
			// The state is set directly. A loader that is neither loading nor saving is left as it
			// is.
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * handle any of this class's ACTION_* intents in a worker thread
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs one intent at a time on its worker thread, so LOAD, EXPAND and SAVE
		// never overlap here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// loads the playlist from a file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MILLISECS);
				Playlist playlist = null;
				// The filename is checked before loadPlaylist. A null filename is left out of the
				// error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a CANCEL is still discarded. An expander left from an earlier EXPAND also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getLoadedPlaylist get
							// this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// status was set in the loadPlaylist method
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedSongs = getLoadedPlaylist();
				String unexpandedSongsId = null;
				if (unexpandedSongs != null) unexpandedSongsId = unexpandedSongs.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedSongs = null;
				// An id of 0 is never a valid resource, and getStringArray throws
				// Resources.NotFoundException for it, so callers must pass all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedSongs.id);
					return;
				} else if (unexpandedSongs != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before building so a CANCEL can reach it.
						expander = new Playlist.PlaylistExpander(unexpandedSongs.id, unexpandedSongs.name);
						if (expander != null) {
							String[] songFiles = res.getStringArray(filesResId);
							String[] songTitles = res.getStringArray(titlesResId);
							String[] songDescriptions = res.getStringArray(descriptionsResId);
							String[] songTypes = res.getStringArray(trackTypesResId);
							expander.folder = unexpandedSongs.folder;
							expander.source = unexpandedSongs.source;
							expander.shuffleMode = unexpandedSongs.shuffleMode;
							expander.repeatMode = unexpandedSongs.repeatMode;
							expandedSongs = expander.expand(songFiles, songTitles, songDescriptions, songTypes).build();
						}
					}
				}
				// Checked before the result, so a cancelled build counts as cancelled even if it
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedSongsId);
				} else if (expandedSongs != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// passes the expanded playlist to the service
					AudioService.onPlaylistExpanded(expandedSongs);
					if (expandedSongs != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a later SAVE writes the expanded one.
						loadedPlaylist = expandedSongs;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedSongs.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedSongs, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedSongsId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// saves the loaded playlist to the given filename
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment. Null gives ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// does nothing, cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can cancel an intent
		// already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf() with no start id stops the service even while intents are still queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
