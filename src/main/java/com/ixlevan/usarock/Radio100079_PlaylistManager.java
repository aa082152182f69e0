/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is kept in a volatile field
 * and also written to private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any context. A static loadedPlaylist links the actions: LOAD fills it,
 * EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out. A CANCEL intent
 * is caught in onStartCommand on the main thread, where it raises the cancelled flag and cancels
 * the current loader or expander, which the worker checks after each step.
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

public class Radio100079_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onDestroy and broadcastError; setStatus keeps it in
	 * step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by onStartCommand on a CANCEL; nothing here clears it, so it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the main thread marks it cancelled while the worker thread runs it;
	 * savePlaylist also replaces it with a save loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio100079_PlaylistManager() {
		// The name is given to the worker thread.
		super("Radio100079_PlaylistManager");
	}
	
	public static String getPackagePrefix() {
		return "com.ixlevan.usarock.Radio100079.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so a status left by a run that never
	 * finished keeps reporting true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * EXPANDING counts as saving as well as loading.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Field first, then a synchronous commit, so a broadcast sent right after carries the same
	 * status that getStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.ixlevan.usarock.Radio100079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled; only a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100079.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day (86,400,000 ms); createLoadIntent passes 0,
				// which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// Cancellation wins over any result, so a playlist that finished just before
				// CANCEL is dropped, and CANCELLED_LOADING replaces whatever loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status comes from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING or
					// CANCELLED_LOADING.
					broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				
				// Exit if nothing to expand
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;

				// Each id defaults to 0, so the caller must supply all four string-array ids or
				// getStringArray will fail.
				int filesRes = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeRes = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off. A null name still reads the flag, and if
				// the flag is true, savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes id and name, then copies folder, source, shuffle and
						// repeat modes; the four arrays are passed in files, titles, descriptions,
						// types order.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] trackFiles = resources.getStringArray(filesRes);
							String[] trackTitles = resources.getStringArray(titlesRes);
							String[] trackDescriptions = resources.getStringArray(descriptionsRes);
							String[] trackTypes = resources.getStringArray(trackTypeRes);
							
							expander.folder = playlist.folder;
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							
							expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand is only seen here, after expand returns, and
				// the expanded result is thrown away.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist before loadedPlaylist is replaced
					// and before receivers hear of it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs inside the same intent, so status moves EXPANDED, SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The STATUS extra is read from the current field, so callers set the status before calling;
	 * file name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.ERROR"); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					// A max age of 0 or less skips the check. Example: with 86,400,000 and a
					// timestamp 90,000,000 ms before now, the result is STALE. A timestamp in the
					// future (age below 0) is also STALE. In both cases null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this FRESH branch yields a non-null playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		return playlist;
	}
	
	/**
	 * Null playlist, null name or empty name skips the write and falls through to ERROR_SAVING; a
	 * successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a later CANCEL marks this save loader as
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(fileName);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so flags reach work already in
		// progress. The CANCEL intent still goes to super, and does nothing if it reaches
		// onHandleIntent.
		if (intent !=  null && "com.ixlevan.usarock.Radio100079.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usarock.Radio100079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so getStatus can rebuild it with valueOf.
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100079.PlaylistManager.action.LOAD", null, ctx, Radio100079_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
		// 0 disables the age check, so a saved playlist of any age loads as FRESH.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
}
