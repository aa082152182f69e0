/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and through a status kept in shared
 * preferences. A load reads a file through a PlaylistLoader and keeps the result in the static
 * currentPlaylist. Expand and save act on that static instance, so a load or a setCurrentPlaylist
 * call must come first. A cancel intent is caught on the main thread in onStartCommand, which sets
 * the volatile fields that the worker checks between steps.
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

public class Radio100076_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file that holds the status under the key STATUS, so readStatus can answer
	 * for other components without binding to the service.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100076.PlaylistManager";
	private static final String KEY_PREFIX = PREFS_NAME + ".";
	
	// action constants
	private static final String ACTION_PREFIX = "com.ixlevan.usarock.Radio100076.PlaylistManager.action.";
	
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "LOAD";
	
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "EXPAND";
	
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "SAVE";
	
	protected static final String ACTION_CANCEL = 
		ACTION_PREFIX + "CANCEL";
	
	// extra constants
	private static final String EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "FILENAME";	 

	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID"; 
	
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	// broadcast constants

	private static final String BROADCAST_PREFIX = "com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue
	 * drains; it holds the last loaded or expanded playlist for later EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
	 * copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and on every save, so it refers to whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Radio100076_PlaylistManager() {
	    super("Radio100076_PlaylistManager");
	}
	
	/** 
	 * Creates an intent that asks this service to load the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename ) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100076_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// a max age of zero disables the staleness check
		long maxAgeMillis = 0;
		// This extra must be written explicitly, because onHandleIntent falls back to 86400000 ms
		// when it is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		
		return intent;
	}
	
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
            	// for the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	if ( (filename == null) || "".equals(filename) ) {
            		// filename is required
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		// The status must be set before this call, because broadcastError copies the
            		// status field into EXTRA_STATUS.
            		broadcastError(filename, null);
            		return;
            	}

            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	
            	// load was cancelled, don't broadcast the playlist
            	if (cancelled || ( (loader != null) && loader.isCancelled() ) 
            			|| ( (expander != null) && expander.isCancelled() ) ) {
            		// Three things lead here: a cancel seen by onStartCommand, a cancelled loader,
            		// or a cancelled expander left from an earlier EXPAND in this instance. Each
            		// of them wins even when loadPlaylist returned a playlist, and loadPlaylist
            		// leaves the status untouched on cancel, so it is set here.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	if (playlist != null) {
            		if (playlist != null) {
            			final Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			currentPlaylist = playlist; // recall last loaded
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			// Receivers get only the id; the playlist itself stays in currentPlaylist
            			// and is readable through getCurrentPlaylist.
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcaster.sendBroadcast(broadcastIntent);
            		}
            	} else {
            		// not loaded, notify UI
            		final Intent broadcastIntent = new Intent();
        			// Example: a file older than maxAgeMillis arrives here with EXTRA_STATUS set
        			// to STALE, and a missing file arrives with NOT_FOUND.
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status carries the reason that loadPlaylist() recorded.
        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcaster.sendBroadcast(broadcastIntent);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Read once into a local, so the whole expansion works on one instance even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            	    String playlistId = playlist.id;
            	    // Each resource id defaults to 0 when absent, and getStringArray cannot
            	    // resolve 0, so callers must supply all four arrays.
            	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	    String filename = intent.getStringExtra(EXTRA_FILENAME);
            	    // Saving needs both the flag and a filename that is not empty; savePlaylist
            	    // still rejects a null name and reports ERROR_SAVING.
            	    boolean saveAfterExpanding = !"".equals(filename)
            	    	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	    String[] files;
            	    String[] titles;
            	    String[] descriptions;
            	    String[] trackTypes;
                
            	    Resources resources;
            	    Playlist expanded;
                
            	    expanded = null;
            	    // Before work starts, only the flag set by onStartCommand is checked; the
            	    // expander's own cancel state is checked after expansion.
            	    if (cancelled) {
            	    	// expand was cancelled
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
            	    } else if (playlist != null) {
            	    	resources = getResources();
            	    	if (resources != null) {
            	    		expanded = null;
                		
            	    		// expander starts from the id and name of the current playlist
            	    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            	    		
            	    		if (expander != null) {
            	    			files = resources.getStringArray(filesResId);
            	    			titles = resources.getStringArray(titlesResId);
            	    			descriptions = resources.getStringArray(descriptionsResId);
            	    			trackTypes = resources.getStringArray(trackTypesResId);
                        
            	    			// copy existing playlist properties to expander
            	    			expander.folder = playlist.folder;
            	    			expander.source = playlist.source;
            	    			expander.shuffleMode = playlist.shuffleMode;
            	    			expander.repeatMode = playlist.repeatMode;

            	    			// expand with arrays derived from strings-file resources
            	    			expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            	    		}
            	    	}
            	    }
            	    
                	// expand was cancelled, don't broadcast the playlist
            	    if ( (expander != null) && expander.isCancelled() ) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
            	    }
            	    
            	    // Order matters: AudioService hears of the expanded playlist before
            	    // currentPlaylist is swapped and the UI is told, and the save runs last, so
            	    // its SAVING and SAVED statuses replace EXPANDED.
            	    if (expanded != null) {
            	    	setStatus(PlaylistStatus.EXPANDED);
            	    	AudioService.onPlaylistExpanded(expanded);
                	
                		if (expanded != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = expanded; // use new instance after expansion
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                			broadcaster.sendBroadcast(broadcastIntent);
                		}
                		
                		// save if requested
                		if (saveAfterExpanding) {
                			savePlaylist(expanded, filename);
                		}
                	} else {
                		// Reached when no expanded playlist was built, for example when
                		// getResources returned null.
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	} else {
            		// No playlist has been loaded or set, so there is nothing to expand and no id
            		// to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds now, which may be the loaded or the
            	// expanded instance; a null playlist or filename ends in ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// getInstance needs a usable context, which a Service has only from onCreate on.
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a load or
    	// expand already running on the worker instead of waiting behind it.
    	if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// stopSelf leads to onDestroy; the intent still goes on to super below, where the
    		// worker's CANCEL branch ignores it.
    		stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress is not cut off;
		// otherwise only a pending or running loader is cancelled.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) ) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}

		super.onDestroy();
	}
    
	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. The status
	 * records which case applied, except for cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file age does not include how long the
				// read took.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// if cancelled or failed, don't do processing; a failure is recorded as an error
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// a positive max age rejects files that are too old
				long fileAgeMillis = nowMillis - loader.timestamp;
				// Example: with maxAgeMillis 86400000, a file stamped 90000000 ms ago gives
				// fileAgeMillis 90000000 and is STALE. A timestamp in the future gives a negative
				// age and is STALE too. With maxAgeMillis 0, every file is accepted.
				if ( (maxAgeMillis > 0) &&
					((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis)) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of a fresh playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * These checks read the stored status, so they reflect the last value written even after the
	 * service instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A status that was never written gives UNKNOWN; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if ( (shared != null) && shared.contains("STATUS") ) {
			status = 
				PlaylistStatus.valueOf(shared.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio100076_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
	    			loader.save(this, filename);
					// update status for successful save and notify UI
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
	    		} catch (IOException e) {
					e.printStackTrace();
				}
	    	} else {
				return;
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are written together, so broadcasts and readStatus callers see
	 * the same value; commit writes before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences shared = getSharedPreferences(PREFS_NAME, 0);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or id is left out rather than added as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
