/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * all on the single worker thread of an IntentService. Callers send intents with the ACTION_*
 * constants, and onHandleIntent dispatches them. Progress is tracked in a PlaylistStatus that
 * setStatus mirrors into SharedPreferences, so the static helpers such as readStatus can query it
 * without a service instance. Results go out as local broadcasts. The loaded or expanded playlist
 * lives in a static field, so EXPAND and SAVE need an earlier successful LOAD or a call to
 * setCurrentPlaylist. ACTION_CANCEL is handled on the main thread in onStartCommand, which sets
 * volatile flags that the worker checks.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread, reporting the results through local broadcasts.
 */
public class Radio100077_PlaylistManager extends IntentService {

	// Actions: //////////////////////////////////////////////////////////////////////

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Broadcasts:
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS with the reason the file was not used, for example NOT_FOUND, STALE or
	 * ERROR_LOADING, plus EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Always carries EXTRA_STATUS; the filename and playlist id extras are added only when they
	 * are non-null.
	 */
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Extra parameters:
	public static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less disables the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent defaults to MILLISECS_PER_DAY.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";

	// Other constants:
	public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	// Constant prefix. ex: "com.ixlevan.usarock.Radio100077.PlaylistManager."
	public static String getPrefix() {
		// This is a static method so the static constant initializers above can call it;
		// readStatus and putStatus strip the trailing dot to name the preferences file.
		return "com.ixlevan.usarock.Radio100077.PlaylistManager.";
	}

	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; the worker tests it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onDestroy reads it on the main thread to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Note: also saved in SharedPreferences.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The playlist most recently loaded or expanded by this service.
	 */
	private static Playlist currentPlaylist;

	public Radio100077_PlaylistManager() {
		super("Radio100077_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the age check, so any file is accepted however
		// old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio100077_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness or I/O error, and sets the matching status
	 * in each case except cancellation, for which the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field before loading starts so that onStartCommand can mark it cancelled
		// while the load is in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is captured before loading, so the time spent loading does not count toward
			// the file's age.
			final long now = System.currentTimeMillis();

			// Load the playlist:
			loader.load(this, filename);
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Reject files older than maxAgeMillis (or dated in the future):
			long age = now - loader.timestamp;
			// Example: now=1,000,000 and timestamp=900,000 give age=100,000, which is fresh under
			// a one-day limit; timestamp=1,100,000 gives age=-100,000, which counts as STALE.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Create the playlist:
			final Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, but the static current playlist is set only by the caller
			// in onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Returns the last PlaylistStatus set for this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Stays UNKNOWN when the key has never been written; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The prefix minus its trailing dot names the preferences file, here
		// "com.ixlevan.usarock.Radio100077.PlaylistManager"; putStatus uses the same name.
		SharedPreferences pf = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (pf != null) {
			if (pf.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pf.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio100077_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the given playlist under the provided file name.
	 *
	 * @param playlist
	 * @param filename should be valid (not null, not empty...)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported as ERROR_SAVING with no playlist id; for example, ACTION_SAVE
		// with no current playlist ends here.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field, but onDestroy leaves the loader alone while the status is
		// SAVING, so a save is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Persists the PlaylistManager status values.
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so a following broadcastError puts the new status
		// into EXTRA_STATUS.
		this.status = status;
		// Also always save this here:
		putStatus("STATUS", status);
	}

	// Store a status value in SharedPreferences under the PlaylistManager prefix.
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences pf = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (pf != null) {
			SharedPreferences.Editor edit = pf.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// afterwards and static readers see it.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any ContextWrapper even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is running while the status is SAVING is left to finish its save;
		// otherwise a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader!= null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Service request will be processed at a time, in order,
	 * on a single dedicated background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An explicit 0 from createLoadIntent disables the age check; a missing extra falls
			// back to one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MILLISECS_PER_DAY);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			final Playlist p = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, because a cancelled loader also
			// returns null, and this way a cancelled load sends BROADCAST_ERROR instead of
			// NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				// Loading was cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			if (p == null) {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(loadedIntent);
				return;
			}
			if (p != null) {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				setCurrentPlaylist(p);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				localBroadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			String playlistId = currentPlaylist.id;
			// The resource ids default to 0, and getStringArray(0) throws
			// Resources.NotFoundException, so callers must supply all four ids.
			int  filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off, but a null filename passes this test and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist p = null;
			// The cancel flag is tested before any resources are read or an expander is built.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				final Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
						currentPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(trackTypesResId);
						// Folder, source, shuffle mode and repeat mode are copied so the expanded
						// playlist keeps the current playlist's settings.
						expander.folder = currentPlaylist.folder;
						expander.source = currentPlaylist.source;
						expander.shuffleMode = currentPlaylist.shuffleMode;
						expander.repeatMode = currentPlaylist.repeatMode;
						p = expander.expand(files, titles, descs, types).build();
					}
				}
			}

			// Check if the expansion was cancelled:
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}
			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist; p becomes current
				// only below.
				AudioService.onPlaylistExpanded(p);
				if (p != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(p);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers get that first and then a SAVED
				// or ERROR broadcast.
				if (saveAfterExpanding)
					savePlaylist(p, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist, whether it came from a load, an expansion or
			// setCurrentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect at once
		// instead of waiting behind queued work.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Stop the expander, before it's complete.
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
