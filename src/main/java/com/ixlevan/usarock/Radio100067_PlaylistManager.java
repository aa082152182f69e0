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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio100067_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must be volatile. Nothing in this class resets it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean mCancelled;

	/**
	 * Replaced on every load and save. A CANCEL marks whichever loader is current at that moment.
	 */
	private volatile Playlist.PlaylistLoader mLoader;

	private volatile Playlist.PlaylistExpander mExpander;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty. EXPAND and
	 * SAVE work on whatever this holds, and every instance shares it.
	 */
	private static Playlist mPlaylist;

	/**
	 * Mirrors the persisted status. Always change it through setStatus so the two stay in step.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/******************************** Constructor ********************************/
	public Radio100067_PlaylistManager() {
		super("Radio100067_PlaylistManager");
	}

	/**
	 * Loads and parses a playlist file.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 *            maximum age of the playlist file in milliseconds. If it
	 *            exceeds this value, the status is set to STALE and no
	 *            playlist is returned. If set to 0 (or a negative number), the
	 *            age is not checked.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				// The clock is read before loading, so the file age is measured from the start of
				// the request, not from its end.
				long timeNow = System.currentTimeMillis();
				mLoader.load(this, filename);
				// On cancel or loader error this returns null without setting a status. The caller
				// works out what to report.
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					long fileAge = timeNow - mLoader.timestamp;
					// A negative age (file dated in the future) counts as stale. Example:
					// maxAgeMillis 86,400,000 (24 h) and a file 25 h old gives fileAge 90,000,000,
					// so the result is STALE. A maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name fails before any file work. The error broadcast then carries no
		// filename extra when the name is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader != null) {
				try {
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Used to update the status of the class as well as the persistent
	 * shared preference for status.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preference are written together. Static readers such as isExpanding
		// see only the preference.
		mStatus = newStatus;
		putStatus(PLAYLIST_MANAGER_STATUS_PREF_KEY, newStatus);
	}

	// Local broadcaster
	private LocalBroadcastManager mLocalBroadcaster;

	/**
	 * Broadcasts that a playlist has been loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the id travels in the intent. Receivers get the playlist itself from
		// getCurrentPlaylist, so it is stored before sending.
		mPlaylist = playlist;
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_KEY, filename);
		intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_KEY, playlist.id);
		mLocalBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a playlist has been expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// After this, a later SAVE writes the expanded playlist, not the source.
		mPlaylist = playlist;
		intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_KEY, playlist.id);
		mLocalBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_KEY, filename);
		mLocalBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that the playlist is not loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_STATUS_KEY, mStatus.name());
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_KEY, filename);
		mLocalBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that an error occurred, along with the current status name.
	 * 
	 * @param filename
	 * @param playlistId 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_STATUS_KEY, mStatus.name());
		// Null values are left out, so receivers must treat these extras as optional.
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_KEY, playlistId);
		}
		mLocalBroadcaster.sendBroadcast(intent);
	}

	/**************************** Public "getters" ********************************/

	/**
	 * Returns the name of the prefix for broadcasts.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Returns whether we are expanding the playlist.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works without a live service instance. The value is
		// the last one written and survives process restarts.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether we are loading or expanding the playlist.
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether we are saving or expanding.
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	/******************************** Lifecycle methods ********************************/

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so an in-progress write is not cut
		// short.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs immediately on the main thread.
			// onHandleIntent would only see it after the current request finishes. The intent is
			// still queued by super, and there it is a no-op.
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE requests on the worker thread. Only
	 * one Intent is processed at a time.
	 * 
	 * @param intent
	 *            The value passed to Context.startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// Set before validation so isLoadingOrExpanding reports true for the whole
				// request, including failures.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_KEY);
				// Without the extra, the age limit is 24 h. createLoadIntent always passes 0,
				// which disables the check.
				long maxAgeMillis = intent.getLongExtra(
						PLAYLIST_MANAGER_MAX_AGE_MILLISECS_KEY,
						PLAYLIST_MANAGER_MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
				else {
				    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				    // A cancel of an earlier expander also counts, because mExpander is not
				    // cleared between requests.
				    if (mCancelled
				            || (mLoader != null && mLoader.isCancelled())
				            || (mExpander != null && mExpander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
				    }
				    else if (playlist != null) {
				        broadcastPlaylistLoaded(playlist, filename);
				    }
				    else {
				        if (mStatus == PlaylistStatus.LOADING) {
				            setStatus(PlaylistStatus.ERROR_LOADING);
				        }
				        broadcastPlaylistNotLoaded(filename);
				    }
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so setCurrentPlaylist from another thread cannot swap the
				// source mid-expansion.
				Playlist source = mPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String sourcePlaylistId = source.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_KEY);
					boolean saveAfterExpanding = false;
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING after the expansion succeeds.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								PLAYLIST_MANAGER_SAVE_AFTER_EXPANSION_KEY, false);
					}
					Playlist playlist = null;
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							mExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if (mExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								mExpander.folder = source.folder;
								mExpander.source = source.source;
								mExpander.shuffleMode = source.shuffleMode;
								mExpander.repeatMode = source.repeatMode;
								playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and mPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// The status then moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_KEY);
				// Saves whatever mPlaylist holds now. If it is null, the result is ERROR_SAVING.
				savePlaylist(mPlaylist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * All action and broadcast names are built from this prefix. Receivers register against these
	 * constants, so senders and filters must use the same values.
	 */
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ixlevan.usarock.Radio100067.PlaylistManager."; //$NON-NLS-1$

	// Prefix of the extras passed in intents
	static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager."; //$NON-NLS-1$

	// Name of the shared preferences holding the status
	static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.ixlevan.usarock.Radio100067.PlaylistManager"; //$NON-NLS-1$

	/**
	 * Key under which setStatus stores the enum's name(). readStatus turns it back with valueOf.
	 */
	static final String PLAYLIST_MANAGER_STATUS_PREF_KEY = "STATUS"; //$NON-NLS-1$

	/********************************************* Actions *****************************************/

	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "action.LOAD"; //$NON-NLS-1$

	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "action.EXPAND"; //$NON-NLS-1$

	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "action.SAVE"; //$NON-NLS-1$

	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "action.CANCEL"; //$NON-NLS-1$

	/******************************************* Broadcasts ****************************************/

	// Broadcast that playlist was loaded
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

	// Broadcast that playlist is not loaded
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

	// Broadcast that playlist was expanded
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

	// Broadcast that playlist was saved
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	// Broadcast that we encountered an error
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "broadcast.ERROR"; //$NON-NLS-1$

	/********************************* Extras passed in intents **********************************/

	// Filename of the playlist that was parsed or to save
	public static final String PLAYLIST_MANAGER_FILENAME_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.FILENAME"; //$NON-NLS-1$

	// Maximum file age in milliseconds for a read
	public static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	// 24 hours in milliseconds
	public static final long PLAYLIST_MANAGER_MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

	// Resource ID for the files string array for PlaylistExpander
	public static final String PLAYLIST_MANAGER_FILES_RES_ID_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.FILES_RES_ID"; //$NON-NLS-1$

	// Resource ID for the track titles string array for PlaylistExpander
	public static final String PLAYLIST_MANAGER_TITLES_RES_ID_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.TITLES_RES_ID"; //$NON-NLS-1$

	// Resource ID for the descriptions string array for PlaylistExpander
	public static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

	// Array(string) resource ID for the track types for PlaylistExpander
	public static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	// Whether to save after expanding a playlist
	public static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANSION_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	// Status of PlaylistManager indicating why we could not load the playlist
	public static final String PLAYLIST_MANAGER_STATUS_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.STATUS"; //$NON-NLS-1$

	// Playlist ID
	public static final String PLAYLIST_MANAGER_PLAYLIST_ID_KEY = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**************************************** Factory methods ******************************/

	/**
	 * Creates an intent for loading the playlist on a background thread.
	 * A maximum age of 0 disables the age check.
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
				context,
				Radio100067_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME_KEY, filename);
		loadIntent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_KEY,
				0L);
		return loadIntent;
	}

	/*********************************** Static methods *******************/

	// Get the status of the PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Used when the key has never been written. The getString default below is never reached,
		// because contains is checked first.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS_PREF_KEY)) {
			String statusName = preferences.getString(PLAYLIST_MANAGER_STATUS_PREF_KEY, 
					PlaylistStatus.UNKNOWN.name());
			// A stored name that no longer matches a constant, for example after a rename, makes
			// valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
     * Saves the playlist status name under the given key.
     */
    private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously on the calling thread, so the status is on disk
    			// before the next step runs. Its result is ignored.
    			editor.commit();
    		}
    	}
    }

}
