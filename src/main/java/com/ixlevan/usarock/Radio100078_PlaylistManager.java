/*
 * Runs playlist work (loading from a file, expanding with string-array resources, and saving) one
 * intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can query progress through the static getStatus helpers even
 * when the service is not running. The playlist produced by a load or an expansion is kept in a
 * static field that the expand and save actions read, so one of those must have set it first.
 * Cancel requests bypass the queue: onStartCommand sets flags on the main thread and the worker
 * checks them after each long step.
 */
package com.ixlevan.usarock;

import static com.ixlevan.usarock.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usarock.Playlist.PlaylistExpander;
import com.ixlevan.usarock.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100078_PlaylistManager extends IntentService {
	/**
	 * Namespaces the action and broadcast names and, with the trailing dot removed, names the
	 * preferences file; the extras below use a fixed prefix that does not include the Radio100078
	 * part, so senders should use these constants rather than building names from getPrefix.
	 */
	public static String getPrefix() {
		return "com.ixlevan.usarock.Radio100078.PlaylistManager.";
	}

	public static final String
		// Actions that the PlaylistManager can be requested to perform
		ACTION_LOAD = getPrefix() + "action.LOAD",
		ACTION_SAVE = getPrefix() + "action.SAVE",
		ACTION_EXPAND = getPrefix() + "action.EXPAND",
		ACTION_CANCEL = getPrefix() + "action.CANCEL",
		
		// Broadcasts that the PlaylistManager sends out
		BROADCAST_ERROR = getPrefix() + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
		
		// Extras that an activity may pass to the PlaylistManager
		EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
		EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		
		// Extras that the PlaylistManager may pass to an activity
		EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
	
	/**
	 * Strips the trailing dot from the prefix, giving
	 * "com.ixlevan.usarock.Radio100078.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = getPrefix().substring(0, getPrefix().lastIndexOf('.'));

	/**
	 * Volatile because onStartCommand and onDestroy read or write these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request; it stays set for the rest of this service
	 * instance, so later queued intents in the same instance see it too.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives the service instance and is shared with every caller in the process;
     * sendLoadedBroadcast and sendExpandedBroadcast replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the persisted value rather than the instance field, so it works with no running
     * service; it returns UNKNOWN when the key is absent, and Enum.valueOf throws if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if ((null != settings) && settings.contains("STATUS")) {
    		String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }

    /**
     * These helpers each call getStatus, so every check reads shared preferences again.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == SAVING) || (status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == EXPANDING);
    }

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100078_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Radio100078_PlaylistManager() {
		super("Radio100078_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
	 * load or expansion already running on the worker; the cancel intent is still queued
	 * afterwards and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// special case: handle any 'cancel' requests as soon as they
		// come in
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	    		if (null != loader) loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    		if (null != expander) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// if we have a loader or expander that is loading or expanding, cancel
		// the corresponding operation
	    if ((status != SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
	    	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if ((null != expander) && (expander.isPending() || expander.isRunning())) {
	    	expander.cancel();
	    }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		
		final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// default maximum age: one day
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	Playlist playlist = null;
    		if ((fileName == null) || "".equals(fileName)) {
    			setStatus(ERROR_LOADING);
    			sendErrorBroadcast(fileName, null);
    			return;
    		}
        	playlist = loadPlaylist(fileName, maxAgeMillis);
			// Any of the three cancel signals wins over the load result: the playlist is not
			// stored in loadedPlaylist and CANCELLED_LOADING is reported through the error
			// broadcast.
			if (cancelled || (((null != loader) && loader.isCancelled())) || ((null != expander) && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				sendErrorBroadcast(fileName, null);
				return;
			}
        	if (null != playlist) {
        		if (null != playlist) {
        			sendLoadedBroadcast(fileName, playlist);
                }
        	} else {
        		// The broadcast carries the status loadPlaylist left behind, such as STALE,
        		// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
        		sendNotLoadedBroadcast(fileName);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
        	if (null == loadedPlaylist) {
    			setStatus(ERROR_EXPANDING);
    			sendErrorBroadcast(null, null);
    			return;
        	}
        	final String playlistId = loadedPlaylist.id;
        	// Each id is passed straight to getStringArray, so callers must supply all four; 0 is
        	// the default when an extra is missing.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
        	          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
        	          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
        	          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the extra is true and the name is not the empty string; a null name
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false
			);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylist.id);
				return;
			} else if (null != loadedPlaylist) {
				Resources res = getResources();
				if (null != res) {
					// Stored in the field before expand runs, so a cancel arriving on the main
					// thread can reach it; the copied folder, source, shuffle and repeat settings
					// carry over from the loaded playlist.
					expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (null != expander) {
	        			final String files[] = res.getStringArray(filesResId), 
	        				titles[] = res.getStringArray(titlesResId), 
	        				descriptions[] = res.getStringArray(descriptionsResId),
	        				trackTypes[] = res.getStringArray(trackTypesResId);
	        			expander.folder = loadedPlaylist.folder;
	        			expander.source = loadedPlaylist.source;
	        			expander.shuffleMode = loadedPlaylist.shuffleMode;
	        			expander.repeatMode = loadedPlaylist.repeatMode;
	        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, because a cancel may arrive while it is running; the
			// id captured before expanding is reported.
			if ((null != expander) && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
        	if (null != playlist) {
        		setStatus(EXPANDED);
        		// This runs before sendExpandedBroadcast replaces loadedPlaylist, so it is passed
        		// the expanded playlist directly.
        		AudioService.onPlaylistExpanded(playlist);
        		if (null != playlist) {
        			sendExpandedBroadcast(playlist);
                }
        		// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
        		// ERROR_SAVING.
        		if (saveAfterExpanding) {
        			savePlaylist(playlist, fileName);
        		}
        	} else {
    			setStatus(ERROR_EXPANDING);
    			sendErrorBroadcast(null, playlistId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
        	// ERROR_SAVING.
        	savePlaylist(loadedPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
        	// special case: no need to do anything here, because requests for
        	// 'cancel' are handled immediately by 'onStartCommand' above
        }
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
	 * On cancel the status stays LOADING; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load so the age is measured from the start of this request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(ERROR_LOADING);
					return playlist;
				}
				// With the one-day default, a timestamp 1,000 ms before now gives age 1,000 and
				// the playlist is fresh; a timestamp after now gives a negative age, which counts
				// as stale.
				long age = now - loader.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
            }
        }
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist and a null or empty name both end with ERROR_SAVING and an error
    	// broadcast that carries the name when it is non-null.
    	if (null == playlist) {
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
    		return;
    	}
		if ((fileName == null) || "".equals(fileName)) {
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		setStatus(SAVING);
		// Replaces the loader field, so the field no longer points at any earlier load.
		loader = new PlaylistLoader(playlist);
		if (null == loader) return;
		try {
			loader.save(this, fileName);
			setStatus(SAVED);
			// The SAVED broadcast goes out only after save returns without an IOException.
			sendSavedBroadcast(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	private void sendLoadedBroadcast(String fileName, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendNotLoadedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This replaces the playlist that was expanded with the expanded result, so a later save
		// or expand uses the expanded one.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status always goes in; the file name and playlist id are added only when non-null,
		// so receivers must allow for either one being missing.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) intent.putExtra(EXTRA_FILENAME, fileName);
		if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and onDestroy, and the persisted copy feeds getStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (null == settings) return;
		SharedPreferences.Editor editor = settings.edit();
		if (null == editor) return;
		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so getStatus sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}
}
