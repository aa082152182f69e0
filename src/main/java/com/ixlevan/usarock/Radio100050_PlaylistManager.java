/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing a single static playlist that each step reads or replaces. A load reads a file, checks
 * its age and hands a fresh result to AudioService and a loaded broadcast. An expand builds a
 * fuller playlist from four string-array resources plus the loaded playlist's settings, and can
 * then save it. A save writes the loaded playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and in shared preferences, so other components can poll readStatus; cancel
 * intents are intercepted in onStartCommand and flag the current loader or expander.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usarock.Playlist.PlaylistExpander;
import com.ixlevan.usarock.Playlist.PlaylistLoader;
import com.ixlevan.usarock.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Radio100050_PlaylistManager extends IntentService {
	/**
	 * Action strings choose the branch in onHandleIntent; only the load action has a factory
	 * method here, and cancel is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.ixlevan.usarock.Radio100050.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixlevan.usarock.Radio100050.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixlevan.usarock.Radio100050.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlevan.usarock.Radio100050.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions go out through LocalBroadcastManager with the default category; receivers
	 * read the filename, playlist id or status name from the extras below.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys; a missing resource-id extra comes back as 0 in the expand branch.
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding the last status under _KEY_STATUS; getPrefix builds a key prefix
	 * from the same name.
	 */
	private static final String _PREFS = "com.ixlevan.usarock.Radio100050.PlaylistManager";
	private static final String _KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds the most recent loader or expander, which may already have
	 * finished.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * Once a cancel intent sets this it stays true for this service instance, and both the load
	 * and expand branches check it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance; it is the input for expand and save, and is
	 * replaced by each successful load or expand or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	public Radio100050_PlaylistManager() {
		super("Radio100050_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without checking
	 * its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist; without this extra
		// onHandleIntent would use one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100050_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file; the
	 * status tells which, except for a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Assigned to the field rather than a local so onStartCommand can mark it cancelled
		// mid-load.
		store = new PlaylistLoader();
		if (store != null) {
			try {
				long loadStart = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// Age is measured from when this load started. Example: with maxAge 86400000
					// and a timestamp 90000000 ms before loadStart, the age exceeds the limit, so
					// the status becomes STALE and null is returned; a negative age is also stale
					// unless maxAge is 0 or less.
					long playlistAge = loadStart - store.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return result;

	}

	/**
	 * Reads the persisted status, so it works from any context while the service is stopped;
	 * UNKNOWN when nothing is stored, and valueOf throws for a stored name that is not a
	 * PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the preferences name followed by a dot.
	 */
	public static String getPrefix() {
		return _PREFS + ".";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio100050_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing; an IOException also falls
	 * through, since only success returns early, and both end in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
			if (store == null) return;

			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status, used in broadcast extras, and the persisted one read by
	 * readStatus in step; commit writes synchronously, so the value is stored when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever setStatus stored last, so callers set the status first; an
	 * expand failure, for example, sends ERROR_EXPANDING with the playlist id and no filename.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every handler and broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is validated, so an empty filename moves straight from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename;
				final long maxAgeMillis;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after the load returns so a cancel that arrived during the load wins
				// over its result; the expander check also sees an expansion cancelled earlier in
				// this instance.
				if (cancelled ||
						(store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so receivers calling
							// getLoadedPlaylist get the new one.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}

					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the playlist from an earlier load; when there is none, the
				// final else reports ERROR_EXPANDING with no ids.
				Playlist unexpandedPlaylist = loadedPlaylist;
				String origPlaylistID = null;
				if (unexpandedPlaylist != null) {
					final int filesID;
					final int titlesID;
					final int descriptionsID;
					final int trackTypesID;
					final String filename;
					final boolean saveAfterExpand;
					origPlaylistID = unexpandedPlaylist.id;
					filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpand = ("".equals(filename) ? false : intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {

							// The new expander copies id, name, folder, source and the shuffle and
							// repeat modes from the loaded playlist, and is stored in the field so
							// a cancel can reach it.
							expander = new PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {
								expander.folder = unexpandedPlaylist.folder;
								expander.source = unexpandedPlaylist.source;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;

								// All four ids must name string-array resources; 0 from a missing
								// extra is never a valid resource id.
								String[] files = res.getStringArray(filesID);
								String[] titles = res.getStringArray(titlesID);
								String[] descriptions = res
										.getStringArray(descriptionsID);
								String[] trackTypes = res
										.getStringArray(trackTypesID);
								PlaylistExpander expanded = expander.expand(files,
										titles, descriptions, trackTypes);
								expandedPlaylist = expanded
										.build();
							}
						}
					}

					// A cancel during expansion wins, so a cancelled expansion neither replaces
					// loadedPlaylist nor saves.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the static copy is
							// replaced and the broadcast sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistID);
						}


						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs on the same worker thread, so its SAVING and SAVED
						// statuses follow EXPANDED before the next queued intent starts.
						if (expandedPlaylist != null && saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, which skips its own SAVING when the
				// filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, whereas
			// onHandleIntent would see the cancel only after the current work finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued through super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled on destroy unless the status is SAVING, leaving
		// a save to finish its write; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING &&
				store != null && (store.isPending() || store.isRunning())) {
			store.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

}
