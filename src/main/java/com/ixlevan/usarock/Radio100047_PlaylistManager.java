/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A cancel request is acted on in onStartCommand on
 * the main thread: it sets flags on the running loader or expander, which the worker checks once
 * the current step returns. Every status change is written both to a volatile field and to
 * SharedPreferences, so the static helpers can read progress from any component. The playlist last
 * loaded or expanded lives in a static field; the save and expand actions both start from it.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 * 
 * @see android.app.IntentService
 */
public class Radio100047_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expand, and it is read by the save and expand actions.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker. savePlaylist also reassigns it, so it can hold either a
	 * reading loader or a writing one.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
	private LocalBroadcastManager broadcaster;
	
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * this instance also report cancellation.
     */
    private volatile boolean cancelled; 

	
	// Intent actions
	// ===========================================================================

	public static String getActionPrefix() { 
		return "com.ixlevan.usarock.Radio100047.PlaylistManager.";
	}
	
	/**
	 * These fields are built by a method call, so they are not compile-time constants and are set
	 * in textual order; ACTION_PREFIX must stay above the ACTION_ fields, or they would be built
	 * from null.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
			
	// Broadcast actions
	// ===========================================================================

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Expands to the action prefix followed by "broadcast.PLAYLIST_LOADED", so receivers must
     * register the full string.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

                
	// Intent extra property names
	// ===========================================================================

	private static final String EXTRA_PREFIX = "com.ixlevan.usarock.PlaylistManager.extra.";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 
    
    /**
     * Limit in milliseconds on how old a stored playlist may be. When the extra is absent,
     * onHandleIntent uses 86400000, which is 24 hours; 0 turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
    
    /**
     * This and the next three extras are resource ids of string arrays, read only by the expand
     * action.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; 

    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 

    /**
     * Holds a PlaylistStatus constant's name(), not the enum itself.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	
    // SharedPreferences string values
    // ===========================================================================

    private static final String PREFS_NAME = "com.ixlevan.usarock.Radio100047.PlaylistManager";

    /**
     * Key under which the current status is stored so that others can see it.
     */
    private static final String PREF_STATUS = "STATUS";
    
	/**
	 * Reads the persisted status rather than the instance field, so it works without a reference
	 * to the service. It returns UNKNOWN when nothing has been stored yet. valueOf throws if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static helpers;
	 * both must change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

    // Static accessor methods
    // ===========================================================================

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because the expand action can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

    // ===========================================================================
	
	public Radio100047_PlaylistManager() {
        super("Radio100047_PlaylistManager");
    }

	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio100047_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	@Override
	public void onCreate() {
    	super.onCreate();
        // Created here, before any intent is handled; every notify path and broadcast relies on it
        // being non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left alone, because the loader field also holds the writer during
	 * a save. The loader is cancelled by setting its state directly, while the expander has a
	 * cancel() method.
	 */
	@Override
	public void onDestroy() {
		// Interrupt the loader if we're still loading
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || 
			 loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
			(expander.isPending() || 
			 expander.isRunning())) 
		{
			expander.cancel();
		}
    	super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	} else {
	    	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {    	    	
	        	// LOADING
	    		setStatus(PlaylistStatus.LOADING);
 	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default applies only to intents built without the extra; createLoadIntent
	        	// always puts 0, which disables the age check.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	// The error broadcast then carries ERROR_LOADING and, because notifyError skips
	        	// null values, no filename when it was null.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		notifyError(filename, null);
	        		return;
	        	}
	        	Playlist playlist = loadPlaylist(filename, maxAge);
                // expander may still hold the one from an earlier expand intent handled by this
                // instance, so its cancelled state also makes this load report cancellation.
                if (cancelled || 
                		(loader != null && loader.isCancelled()) || 
                		(expander != null && expander.isCancelled()))
                {
                	// Overwrites whatever status loadPlaylist set, even a successful FRESH.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    	notifyError(filename, null);
    		        return;
                } else {
                	if (playlist != null) {
                		if (playlist != null) {
                			// Notify listeners that the playlist was loaded
                			Intent broadcast = new Intent();
                			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         		            broadcaster.sendBroadcast(broadcast);                            
                		}
                	} else {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
     		            broadcaster.sendBroadcast(broadcast);
                	}
    		        return;
                }
	        } else if (ACTION_EXPAND.equals(action)) {    	
	        	// EXPANDING
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = null;
	    		// The expand action works only on the playlist already held in the static field,
	    		// so a load must have succeeded first.
	    		Playlist original = currentPlaylist;
	    		String playlistId = original != null ? original.id : null;
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename passes this test, because "".equals(null) is false; savePlaylist
	    		// then rejects it and the expand ends with ERROR_SAVING.
	    		boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            if (original == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	notifyError(null, null);
			        return;
	            } else if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	notifyError(null, original.id);
			        return;
	            } else {
	                Resources res = getResources();
	                if (res != null) {
	                    // A fresh expander each time, with folder, source, shuffle and repeat
	                    // modes copied from the original before expand() runs.
	                    expander = new Playlist.PlaylistExpander(original.id, original.name);
			    		if (expander != null) {
			    			// Each of the four ids must name a string array. A missing extra
			    			// defaults to 0, which no resource has, so getStringArray throws
			    			// Resources.NotFoundException.
			    			String[] files = res.getStringArray(filesResId);
			    			String[] titles = res.getStringArray(titlesResId);
			    			String[] descriptions = res.getStringArray(descriptionsResId);
			    			String[] trackTypes = res.getStringArray(trackTypesResId);
			    		    expander.folder = original.folder;
			    		    expander.source = original.source;
			    		    expander.shuffleMode = original.shuffleMode;
			    		    expander.repeatMode = original.repeatMode;
			    		    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			    		}
	                }
	            }
	            // A cancel that reached onStartCommand while expand() ran is seen here, after the
	            // expansion returns.
	            if ((expander != null && expander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	notifyError(null, playlistId);
			        return;
	            } else {
	            	// Announce the expanded playlist and optionally save it to disk
	            	if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);

	            		// Receives the expanded playlist. currentPlaylist still points to the
	            		// original until the assignment below.
	            		AudioService.onPlaylistExpanded(playlist);

	            		if (playlist != null) {
    		                // Notify listeners that the playlist was expanded
    		                Intent broadcast = new Intent();
    		                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		                currentPlaylist = playlist;
    		                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	 		            broadcaster.sendBroadcast(broadcast);
    		            }
	 		            // savePlaylist moves the status on through SAVING to SAVED or
	 		            // ERROR_SAVING, so EXPANDED is not the final status when saving is
	 		            // requested.
	 		            if (save) {
				        	savePlaylist(playlist, filename);
				        }
	    		    } else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	notifyError(null, playlistId);
				    }
		            return;
	            }
	        } else if (ACTION_SAVE.equals(action)) {    	
	        	// SAVING
	    		setStatus(PlaylistStatus.SAVING);
	    		// When no playlist is held, savePlaylist ends with ERROR_SAVING.
	    		Playlist playlist = currentPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	           	savePlaylist(playlist, filename);
		        return;
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	    		return;
	        } 
	    }
    }

	/**
	 * Returns the playlist only when it is read and fresh enough; otherwise it returns null with
	 * the reason left in status. For example, with expire 86400000 and a file stamped 25 hours
	 * before the start, the age is 90000000, so the status is STALE. A stamp in the future gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long expire) {
		Playlist playlist = null;
		// Stored in the field so a cancel from onStartCommand or onDestroy can reach it during
		// load().
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {  
	        	long loadStartedMillisecs = System.currentTimeMillis();
			    // FileNotFoundException is a subclass of IOException, so it must be caught first
			    // to give NOT_FOUND rather than ERROR_LOADING.
			    loader.load(this, filename);
			    if (loader.isCancelled() ||
				    loader.hasFailed()) 
			    {
				    playlist = null;
				    setStatus(PlaylistStatus.ERROR_LOADING);
			    } else {
		    	    long age = loadStartedMillisecs - loader.timestamp;
		    	    if (expire > 0 && (age < 0 || age > expire)) {
		    	    	setStatus(PlaylistStatus.STALE);
		    	    } else {
		    	    	playlist = loader.getPlaylist(this);
		    	    	setStatus(PlaylistStatus.FRESH);
		    	    	// AudioService hears about the playlist before onHandleIntent stores it in
		    	    	// currentPlaylist.
		    	    	AudioService.onPlaylistLoaded(playlist);
		    	    }
			    }
	        } catch (FileNotFoundException e) {
	        	playlist = null;
		        setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
	        	e.printStackTrace();
	        	playlist = null;
		        setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}

	
	/**
	 * Every path except the early return after a successful save ends in ERROR_SAVING and an error
	 * broadcast. This covers a null playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		        try {  
				    loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        notifySaved(filename);
			        return;
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		notifyError(filename, null);
	}
	
    private void notifySaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the status at the time of the call, which tells receivers which step
     * failed or was cancelled; null filename or id extras are left out.
     */
    private void notifyError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Runs on the main thread as each start arrives, before the intent is queued, so a cancel acts
	 * at once instead of waiting behind the request in progress. The cancel intent is still passed
	 * to super and queued, and onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio100047_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Interrupt the loader if we're still loading
	            if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	    		if (expander != null) {
                	expander.cancel();
	            }
	    		// stopSelf() without a start id asks the service to stop regardless of other
	    		// queued starts.
	    		stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
