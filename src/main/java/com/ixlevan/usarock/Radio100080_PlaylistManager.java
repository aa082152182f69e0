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
 * Intents run one at a time on a worker thread. CANCEL is acted on in onStartCommand so it can
 * reach work already running. Status is saved to preferences so the static checks below can read
 * it from any component.
 */
public class Radio100080_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy change these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;			// reference to the currently running loader
	
	// reference to the currently running expander
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so every later intent handled by this instance takes the cancelled
	 * path.
	 */
	private volatile boolean cancelled;				// if this service is cancelled
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager;	// for sending local broadcast messages to the app
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ixlevan.usarock.Radio100080.PlaylistManager.";
	private static final String SAVE_FILE_PREF_KEY = "com.ixlevan.usarock.Radio100080.PlaylistManager";
	
	// Prefix of the extras carried by the Intents of this service
	private static final String PLAYLIST_EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager.extra.";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Currently loaded playlist, may be null
	private static Playlist currentPlaylist;
	
	public Radio100080_PlaylistManager() {
		super("Radio100080_PlaylistManager");
	}
	
	/**
	 * Create an explicit Intent for the LOAD action.
	 * @param context the calling context
	 * @param filename the filename to load the playlist from
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This literal must stay equal to PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD", or
		// onHandleIntent ignores the intent.
		final Intent intent = new Intent("com.ixlevan.usarock.Radio100080.PlaylistManager.action.LOAD", null, context,
				Radio100080_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", filename);
		// 0 means no age limit. Without this extra, onHandleIntent falls back to a one-day limit.
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file. If the playlist is too old a null will be returned.
	 * It sets the playlist status and passes a loaded playlist on to the AudioService.
	 * @param filename the filename to load from
	 * @param maxAgeMs the maximum age of the file in milliseconds, unless 0 for no limit
	 * @return the loaded playlist or null if none loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		// initialize a loader
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null)
			return playlist;
		
		// attempt to load the playlist
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		try {
			// check if the playlist was saved too long ago
			final long currentTimeMs = System.currentTimeMillis();
			loader.load(this, filename);
			// load the playlist
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// If loader.open returns cancelled, playlist stays null and status stays LOADING;
				// if it failed, status becomes ERROR_LOADING.
				final long playlistAgeMs = currentTimeMs - loader.timestamp;
				// A negative age, meaning the file was saved in the future, counts as stale.
				// Example: saved 90,000,000 ms ago with the default 86,400,000 gives STALE.
				if ((maxAgeMs <= 0) || ((playlistAgeMs >= 0) && (playlistAgeMs <= maxAgeMs))) {
					// load our playlist and set it to new
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// schedule expansion
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// File cannot be found
			status = PlaylistStatus.NOT_FOUND;
			// setStatus updates the field. The local named status only passes the value along.
			setStatus(status);
		} catch (IOException e) {
			// Unable to load playlist
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Load the status from the preferences.
	 * @param context the calling context
	 * @return loaded status
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		final SharedPreferences settings = context.getSharedPreferences(SAVE_FILE_PREF_KEY, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the action prefix that each action in this class uses.
	 * @return the playlist manager action prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist so any future expansions are called on that playlist.
	 * @param playlist the new full playlist, which may be null
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// set the current playlist
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist to the file specified by filename. If the playlist or the
	 * filename is missing, or an error occurs during the save, an error is broadcast. Otherwise,
	 * a broadcast is sent to notify the app that the playlist has been saved.
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Check that parameters are valid, saving error if they aren't
		if (playlist == null || filename == null || "".equals(filename)) {
			// Status is set before broadcastError because that method puts the status field into
			// the broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// save the current loaded playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Unable to save the playlist, saving error
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status and saves it to the preferences for the loadStatus function.
	 * @param status the status to save.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisted so isExpanding, isLoadingOrExpanding and isSavingOrExpanding see the change.
		saveStatusPref("STATUS", status);
	}

	/**
	 * Checks if the playlist is expanding.
	 * @param context the calling context
	 * @return true if the playlist is expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is loading or expanding.
	 * @param context the calling context
	 * @return true if the playlist is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcasts that the full playlist has finished saving.
	 * @param filename the filename of the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Checks if a playlist is in the midst of saving or expanding.
	 * @param context the calling context
	 * @return true if a playlist is in the midst of saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves the status to preferences.
	 * @param key the playlist key to save to.
	 * @param status the status to save.
	 */
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(SAVE_FILE_PREF_KEY, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the next step. Its
				// result is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current error and optionally the filename and playlist ID.
	 * @param filename the filename if applicable or null to ignore
	 * @param playlistId the playlist ID if applicable or null to ignore
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// initialize the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// cancel the loader or expander if still running
		// Note, no cancelling while saving
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent == null)
			return;
		final String action = intent.getAction();
		
		if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD").equals(action)) {
			// Set first so isLoadingOrExpanding reports true for the whole load, including the
			// early error return.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME");
			// 86400000 ms = 24 × 60 × 60 × 1000, one day. It is used only when the extra is
			// missing.
			final long playlistExpirationAgeMs = intent.getLongExtra(PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
			
			// check that filename is valid
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load the playlist
			final Playlist playlist = loadPlaylist(filename, playlistExpirationAgeMs);
			
			// notify the receiver that the loading is done
			if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
				if (playlist != null) {
					// notify that the playlist was loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a successful, uncancelled load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// notify that the playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(PLAYLIST_EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// cancelled loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			
			// expand the current playlist
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String firstPlaylistId = sourcePlaylist.id;
			
			// All four ids are required. A missing extra gives 0, which is not a valid resource
			// id, so getStringArray throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME");
			// An empty filename turns saving off. A null filename still uses the extra, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (("".equals(filename) ? false : 
					intent.getBooleanExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)));
			
			if (cancelled) {
				// cancelled expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				firstPlaylistId = sourcePlaylist.id;
				broadcastError(null, firstPlaylistId);
				return;
			} else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// expand the playlist with the specified features
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.folder = sourcePlaylist.folder;
						expander.source = sourcePlaylist.source;
						expander.shuffleMode = sourcePlaylist.shuffleMode;
						expander.repeatMode = sourcePlaylist.repeatMode;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			} 
			// notify the receiver that the expansion is done, depending
			// on if the expansion was successful
			if ((expander != null) && expander.isCancelled()) {
				// cancelled expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, firstPlaylistId);
			} else {
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist and runs before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					// notify that the playlist was expanded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, a SAVE intent writes the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs in the same intent, so status goes EXPANDED, then SAVING, then
						// SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, firstPlaylistId);
				}
			}
		} else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME");
			
			// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, filename);
		} else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// no other action to take
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued. CANCEL is still passed to super, so it
	 * also reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancels the playlist loader or expander on the CANCEL action
		if (intent != null) {
			if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				// cancel loading or expanding and exit service
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
