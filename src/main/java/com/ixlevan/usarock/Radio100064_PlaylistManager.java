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
 * <p>
 * This service is started to load, expand and save playlists outside of the UI
 * thread.
 * 
 */
public class Radio100064_PlaylistManager extends IntentService {

	static final String PREFS_NAME = "com.ixlevan.usarock.Radio100064.PlaylistManager";
	static final String PREF_KEY_STATUS = "STATUS";
	static final String ACTION_PREFIX = "com.ixlevan.usarock.Radio100064.PlaylistManager.";

	// Define action types which are used in the intents from the UI activity
	// (outgoing to this receiver):
	/**
	 * Intent action which indicates that a radio station playlist should be
	 * loaded.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Intent action which indicates that the loaded radio station playlist
	 * should be expanded
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Intent action which indicates that the loaded radio station playlist
	 * should be saved
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Intent action which indicates that active processing of radio station
	 * playlist load, save or expand should be cancelled
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Define action types which are used in the broadcast intents
	// (incoming to the UI activities)
	/**
	 * Broadcast intent which indicates that the playlist specified in the
	 * intent data was successfully <I>loaded</I>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast intent which indicates that the playlist specified in the
	 * intent data was <I>not</I> successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast intent which indicates that the playlist specified in the
	 * intent data was successfully <I>saved</I>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast intent which indicates that the playlist specified in the
	 * intent data was successfully <I>expanded</I>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast intent which indicates that an error occurred during processing
	 * of an ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intent
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	// Keys for extra data in the intents
	/**
	 * the fully qualified path and filename of the radio station playlist file
	 * to load or save
	 */
	public static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
	/**
	 * the maximum age of a radio station playlist file in milliseconds
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * integer of the resource id of a text array of file paths and names of
	 * newly expanded radio station playlist tracks
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * integer of the resource id of a text array of titles of newly expanded
	 * radio station playlist tracks
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * integer of the resource id of a text array of descriptions of newly
	 * expanded radio station playlist tracks
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * integer of the resource id of a text array of track types of newly
	 * expanded radio station playlist tracks
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * boolean where true indicates to automatically save the newly expanded
	 * radio station playlist to a file and false no automatic saving
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcast intent extras
	/**
	 * string which identifies a radio station playlist object
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * indicates the status of playlist processing
	 */
	public static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";

	// flag indicates that active processing should be cancelled
	private volatile boolean cancelled;

	// the last status set by this service; it is also written to shared
	// prefs so that it can be read outside of the worker thread
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the currently loaded playlist
	private static Playlist loadedPlaylist;

	// the latest loader
	private volatile Playlist.PlaylistLoader loader;

	// the latest expander
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio100064_PlaylistManager() {
		super("Radio100064_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist with the specified filename
	 * 
	 * @param filename
	 *            the fully qualified path and filename of the playlist
	 * @return the created load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Defines the explicit intent
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio100064_PlaylistManager.class);

		// Adds the filename to the explicit intent's data
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		// Adds the max age to the explicit intent's data indicating to not care
		// about how fresh/stale the playlist is
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * load the playlist from the given file
	 * 
	 * @param filename
	 *            the fully qualifed path and filename of the playlist file
	 * @param maxAge
	 *            the max age in milliseconds to allow for loading the full
	 *            playlist. if a playlist is older than maxAge,
	 *            {@link PlaylistStatus#STALE} will be set and null returned to
	 *            indicate to the caller that the playlist is too old to load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// The loader is kept in a field so onStartCommand and onDestroy can cancel it from outside
		// the worker thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// set this prior to loading
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// the loader was cancelled or failed
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// the timestamp is set by the loader when reading the
					// header
					long age = now - loader.timestamp;
					// The age check only runs when maxAge is positive, so 0 (as sent by
					// createLoadIntent) loads a playlist of any age. With maxAge 86400000 and an
					// age of 90000000 the playlist is stale. A negative age, meaning a header
					// timestamp later than now, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// the playlist is too old -- do not load, just return a
						// null
						playlist = null;
						// loadPlaylist then returns null, and onHandleIntent sends
						// BROADCAST_PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);

						// broadcast receivers expect status to have been set
						// first
						setStatus(PlaylistStatus.FRESH);

						// hand the playlist over to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one or a missing file would be reported as ERROR_LOADING
				// instead of NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the status of the PlaylistManager IntentService directly from shared
	 * prefs so that it can be used across thread boundaries
	 * 
	 * @param from
	 *            a valid context for getting shared prefs
	 * @return an enum indicating the status
	 */
	static PlaylistStatus readStatus(ContextWrapper from) {
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = from.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not an enum constant.
			// Renaming a PlaylistStatus constant breaks reading a status written under the old
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The field is static, so the playlist is shared between the worker thread, the UI thread and
	 * later service instances.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * save the playlist to a file
	 * 
	 * @param playlist
	 *            the playlist object to save
	 * @param filename
	 *            the fully qualified path and filename of the playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// playlist can be null -- loadedPlaylist is static and is written to by
		// the IntentService and read by the UI thread
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the load loader in the field. Cancel and destroy now act on the save
			// loader, and onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// SAVED is stored before the broadcast, so a receiver calling readStatus already
				// sees it.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write; all of these
		// report ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status of this IntentService
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the status extra of broadcasts. The prefs copy is what readStatus and
		// the is... helpers see from other threads.
		writeStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Fire a broadcast intent to indicate that a playlist was saved
	 * 
	 * @param filename
	 *            fully qualified path and filename of the save playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Create a new Intent object
		Intent localIntent = new Intent();

		// Sets the action and category to match an incoming Intent
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast the Intent
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Write the status so that it can readable by any thread
	 * 
	 * @param key
	 *            the key for the pref
	 * @param value
	 *            the value of the pref
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			// make sure you commit
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows. With apply, readers could still see the old status.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast intent to indicate some error has occurred. Intents
	 * are received by the UI thread and used to update the UI (progress) or
	 * show dialogs. The current status is embedded in the intent.
	 * 
	 * @param filename
	 *            the filename to embed in the intent ("extra" map)
	 * @param playlistId
	 *            the id of the playlist to embed in the intent ("extra" map)
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create a new Intent object
		Intent localIntent = new Intent();

		// Sets the action and category to match an incoming Intent
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is embedded as it is now, so callers must call setStatus before
		// broadcastError.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the Intent
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * get the currently loaded playlist (without blocking the UI thread).
	 * Receiver will have received a {@link #BROADCAST_PLAYLIST_LOADED} or a
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} prior to calling this
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates if {@link #ACTION_EXPAND} processing is occurring
	 * 
	 * @param from
	 *            a valid context to obtain the state of this IntentService
	 * @return true {@link #ACTION_EXPAND} processing is occurring
	 */
	static boolean isExpanding(ContextWrapper from) {
		return readStatus(from) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} processing
	 * is occurring
	 * 
	 * @param from
	 *            a valid context to obtain the state of this IntentService
	 * @return true if {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} processing
	 *         is occurring
	 */
	static boolean isLoadingOrExpanding(ContextWrapper from) {
		PlaylistStatus status = readStatus(from);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if {@link #ACTION_SAVE} or {@link #ACTION_EXPAND} processing
	 * is occurring
	 * 
	 * @param from
	 *            a valid context to obtain the state of this IntentService
	 * @return true if {@link #ACTION_SAVE} or {@link #ACTION_EXPAND} processing
	 *         is occurring
	 */
	static boolean isSavingOrExpanding(ContextWrapper from) {
		PlaylistStatus status = readStatus(from);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the incoming intent. When this method returns, IntentService stops the
	 * service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the limit is one day (86400000 ms). createLoadIntent
				// always sends 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel sources wins over the load result. The broadcast is
					// then CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The NOT_LOADED intent carries the status (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why no playlist came back.
						Intent notLoadedIntent = new Intent();

						// Sets the action and category to match an incoming
						// intent
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Put output in the Intent
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast the Intent
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
							// Create a new Intent object
							Intent loadedIntent = new Intent();

							// Sets the action and category to match an incoming
							// intent
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// loadedPlaylist is assigned before the broadcast, so a receiver
							// calling getLoadedPlaylist gets this playlist.
							loadedPlaylist = playlist;

							// Put the filename and playlist id in the Intent
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							// Broadcast the Intent
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// expand the currently loaded radio playlist
				final Playlist oldPlaylist = loadedPlaylist;

				// Expanding needs a playlist already loaded; without one nothing is built and
				// ERROR_EXPANDING is reported.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldPlaylistId = oldPlaylist.id;

					Playlist expandedPlaylist = null;

					// Each resource id is 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename. A null filename passes this check,
					// but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while tracks are being added.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.name);

							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// copy data from the playlist
								expander.folder = oldPlaylist.folder;
								expander.source = oldPlaylist.source;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;

								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives while building wins over a built playlist, and the
					// playlist is not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Create a new Intent object
							Intent expandedIntent = new Intent();

							// Sets the action and category to match the
							// incoming Intent
							expandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Same ordering as for loading: loadedPlaylist must hold the expanded
							// playlist before receivers of the broadcast ask for it.
							loadedPlaylist = expandedPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							// Broadcast the intent
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents
	 * are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent. onStartCommand runs as each intent
		// arrives, while onHandleIntent works through the queue one intent at a time, so a cancel
		// handled there would only run after the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// stop any pending I/O in the loader if it happens to still be
			// around
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// forcefully stop this service
			this.stopSelf();
		}
		// The super call is still needed: it queues the intent for onHandleIntent, where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// called when the service is first created
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// called when the service is destroyed
	@Override
	public void onDestroy() {
		// triggers the loader to stop (assuming it hasn't already finished),
		// unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// Only a loader that is still starting or running is marked cancelled. A save in
			// progress is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
