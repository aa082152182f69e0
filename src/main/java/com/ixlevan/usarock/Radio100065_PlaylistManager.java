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
 * Intents are handled one at a time on a single worker thread. Status is written to shared
 * preferences so readStatus() can see it from outside the service, even after it is destroyed.
 * currentPlaylist is static, so it outlives the service instance.
 */
public class Radio100065_PlaylistManager extends IntentService {

	// The current playlist, the playlist we are currently working with
	private static Playlist currentPlaylist;

	// Our loader for the current playlist
	private volatile Playlist.PlaylistLoader loader;

	// Our playlist expander for the current playlist
	private volatile Playlist.PlaylistExpander expander;

	// Are we cancelling?
	private volatile boolean cancelled;

	// Broadcasts our results within the app
	private LocalBroadcastManager broadcaster;

	// The current status of the current playlist 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio100065_PlaylistManager() {
		// The name is only used for the worker thread.
		super("Radio100065_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist given its filename, with no limit
	 * on the age of the playlist.
	 * 
	 * @param filename Filename of the playlist
	 */
	static Intent createLoadIntent (Context context, String filename) {
		final Intent result = new Intent("com.ixlevan.usarock.Radio100065.PlaylistManager.action.LOAD", null, context, Radio100065_PlaylistManager.class);

		result.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
		// Passing 0 turns the age check off. Without this extra, onHandleIntent falls back to a
		// one-day limit (86400000 ms).
		result.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}

	/**
	 * Loads a playlist from a filesystem file.<BR>
	 * <BR>
	 * <I>This method blocks the calling thread. Do so in another thread or an IntentService..</I>
	 * 
	 * @param filename Filename of the file with the playlist
	 * @param maxAgeMillis Maximum age of the playlist, or 0 for no limit
	 * @return A non-expanded playlist
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load starts, and age is measured from that moment.
				long now = System.currentTimeMillis();

				// Load the playlist
				loader.load(this, filename);

				// A cancelled load returns null and leaves the status at whatever the caller set
				// (LOADING from onHandleIntent). A failed load sets ERROR_LOADING.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					// Calculate the age of the playlist
					long age = now - loader.timestamp;
					boolean tooOld = false;

					// Is the playlist not too old?
					if (maxAgeMillis > 0L) {
						// A negative age (loadedAtMillis later than now) also counts as too old.
						// For example, with maxAgeMillis 86400000 and age 90000000, the result is
						// STALE and null is returned.
						if (age < 0L || age > maxAgeMillis)
							tooOld = true;
					}

					// Not too old?
					if (tooOld == false) {
						// Turn the loaded data into a playlist
						result = loader.getPlaylist(this);

						// It went ok
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist is reported here. A stale one returns null and
						// AudioService is not told.
						AudioService.onPlaylistLoaded(result);
					}

					else {
						// The playlist was too old, but it went ok
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException notFound) {
				// FileNotFoundException extends IOException, so it must be caught first or it
				// would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on stale, not found, load error, cancel or loader failure.
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.ixlevan.usarock.Radio100065.PlaylistManager", Context.MODE_PRIVATE);

		// Read the stored status, if there is one
		if (preferences != null) {
			// Stored values are always written with name() in storeStatus, so they map back
			// through valueOf.
			if (preferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPreferencesName() {
		return "com.ixlevan.usarock.Radio100065.PlaylistManager.";
	}

	/**
	 * @return The current play list
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Is the playlist manager expanding a playlist?
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, not the field, so it reflects the last value written by
		// any service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist manager loading or expanding a playlist?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
	}

	/**
	 * Is the playlist manager saving or expanding a playlist?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist A fresh new playlist to use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves away a playlist to the filesystem.
	 * 
	 * @param playlist Playlist to save
	 * @param filename Filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Did we NOT get a playlist or a filename? Can't do anything without them.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Assigned without persisting. The check at the end of this method persists it and
			// broadcasts the error.
			status = PlaylistStatus.ERROR_SAVING;
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Create a playlist loader for a playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				// Save the playlist
				loader.save(this, filename);

				// Yay. No error.
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} 
			catch (IOException err) {
				err.printStackTrace();

				// As above, the final check stores and broadcasts this status.
				status = PlaylistStatus.ERROR_SAVING;
			}
		}

		// Did we have an error?
		if (status != PlaylistStatus.SAVED) {
			// Reached for both ERROR_SAVING paths. broadcastError reads the status field, so the
			// field must be set before this call.
			setStatus(status);

			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status, then writes it out to persistent storage
	 * so that it is accessible from the outside world even after we
	 * are closed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written synchronously by storeStatus, so readers see the new status before any broadcast
		// that follows.
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		// Tell the activity its playlist was saved
		intent.setAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes a status value to persistent storage with the associated key.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.ixlevan.usarock.Radio100065.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());

				// commit() blocks until the write finishes. That is fine here because callers run
				// on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		// Tell the activity what went wrong
		intent.setAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This uses the status field, so callers set the error status before calling.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create our broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running. Otherwise a running or pending loader is marked
		// cancelled so its load can stop.
		if (status != PlaylistStatus.SAVING && 
				(loader != null && (loader.isRunning() || loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Should we load a playlist?
			if ("com.ixlevan.usarock.Radio100065.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first, so isLoadingOrExpanding() reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				// Get parameters
				String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
				// The default is one day when the extra is absent. createLoadIntent always passes
				// 0, meaning no limit.
				long maxAgeMillis = intent.getLongExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Did we NOT get a filename? Can't do anything if we don't have one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					// It went wrong
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist (filename, maxAgeMillis);

				// Did we get cancelled, or are we being cancelled?
				// Or maybe the currently assigned loader is being cancelled?
				if (cancelled == true || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

					// The cancelled flag is set from onStartCommand on the main thread while this
					// runs on the worker thread, which is why the fields are volatile.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					// It went wrong (there's an argument to be made that cancelling
					// isn't really 'wrong', but let's simply and say that it was)
					return;
				}

				// A playlist was loaded, so it did not go wrong
				if (playlist != null) {
					// Broadcast that the playlist was loaded
					if (playlist != null) {
						final Intent localIntent = new Intent();

						// Tell the activity it has a playlist for it 
						localIntent.setAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// This service determines the current playlist, not the caller
						currentPlaylist = playlist;

						localIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}

					// Done
					return;
				}
				else {
					final Intent localIntent = new Intent();

					// Tell the activity the playlist was not loaded
					localIntent.setAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status here is STALE, NOT_FOUND or ERROR_LOADING, including after a
					// loader failure.
					localIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);

					broadcaster.sendBroadcast(localIntent);
				}				
			}

			else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.action.EXPAND".equals(action)) {
				// The expanded playlist
				Playlist playlist = null;

				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Let's work with the current playlist
				Playlist temp = currentPlaylist;

				// Is there NOT a current playlist? Nothing to expand then.
				if (temp == null) {
					// There is no playlist, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(/* filename */ null, /* playlistId */ null);

					return;
				}

				// Hold on to this before we crash
				String playlistId = temp.id;

				// The StringArray resource ids
				int filesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
				// All four extras must name existing string-array resources, because each id is
				// passed to getStringArray.
				int titlesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// Where to save the playlist
				String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");

				// See if we are supposed to save after expanding
				boolean saveAfterExpanding = false;
				// A null filename still reads the flag. savePlaylist then reports ERROR_SAVING for
				// it. Only an empty filename turns saving off.
				if ("".equals(filename) == false)
					saveAfterExpanding = intent.getBooleanExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Did our owner tell us to stop?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(/* filename */ null, playlistId);

					return;
				}

				// Is there actually a playlist to expand?
				else if (temp != null) {
					Resources resources = getResources();

					// Build a playlist expander
					if (resources != null) {
						// The expander starts from the current playlist's id and base URL. Its
						// directories are copied in below.
						expander = new Playlist.PlaylistExpander(temp.id, temp.name);

						if (expander != null) {
							// Read the string arrays
							String [] files		  	   = resources.getStringArray(filesResId);
							String [] titles 	  	   = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes 	   = resources.getStringArray(trackTypesResId);

							// Apply the previous directories
							expander.folder = temp.folder;
							expander.source = temp.source;
							expander.shuffleMode = temp.shuffleMode;
							expander.repeatMode = temp.repeatMode;

							// Expand the playlist with new separate string array resources
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Did we get cancelled, or are we being cancelled?
				// Or maybe the currently assigned expander is being cancelled?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(/* filename */ null, playlistId);

					// It went wrong (there's an argument to be made that cancelling
					// isn't really 'wrong', but let's simply and say that it was)
					return;
				}

				// A playlist was expanded
				if (playlist != null) {
					// Say it worked
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist, which also becomes
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast that the playlist was expanded
					if (playlist != null) {
						final Intent localIntent = new Intent();

						// Tell the activity it has a playlist for it 
						localIntent.setAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// This service determines the current playlist, not the caller
						currentPlaylist = playlist;

						localIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}

					// This runs after EXPANDED is stored and broadcast. The status then moves on
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}

				// A playlist was NOT expanded
				else {
					// Say it did not work
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(/* filename */ null, playlistId);
				}
			}

			else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}

			else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancels all activity when a cancel intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ixlevan.usarock.Radio100065.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread as soon as the intent arrives, rather than waiting
				// behind queued work. The flag is never reset, so later intents to this instance
				// also see it.
				cancelled = true;
				
				// Interrupt a current loader
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Interrupt a current expander
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}

		// The CANCEL intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
