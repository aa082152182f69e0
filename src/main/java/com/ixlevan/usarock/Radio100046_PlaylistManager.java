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
 * An {@link IntentService} subclass for loading, expanding and saving
 * the current playlist in a background thread.
 * 
 * The volatile variables and object references are used to allow a cancel
 * request to reach a running task.
 */
public class Radio100046_PlaylistManager extends IntentService {

	// Constants
	/** Common prefix for playlist manager actions*/
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX = 
			"com.ixlevan.usarock.Radio100046.PlaylistManager.";
	// Task actions
    /** Load a new playlist*/
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    /** Expand the currently-loaded playlist*/
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    /** Save the currently-loaded playlist*/
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    /** Cancel a pending (loading, expanding or saving) task*/
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    // Task broadcast actions
    /** Completed playlist load*/
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Completed playlist expansion*/
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Completed playlist save*/
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Error loading/expanding/saving a playlist*/
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    /** Error loading a playlist (playlist may not exist)*/
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Task extras
    /** Playlist file name*/
    public static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
    /** Playlist id*/
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
    /** Whether or not to save the playlist after expanding*/
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** 
     * Maximum age of the playlist to load from the playlist file in milliseconds. If the age
     * of the playlist exceeds this value, it will not be loaded. A value of 0 means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Status of the playlist manager*/
    public static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
    // Playlist resources
    /** Resource id for the playlist files array*/
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
    /** Resource id for the playlist titles array*/
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource id for the playlist descriptions array*/
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource id for the playlist track types array*/
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** Name of SharedPreference file to store status of the PlaylistManager*/
    public static final String PREF_NAME = "com.ixlevan.usarock.Radio100046.PlaylistManager";
    /** Name of status in preference file*/
    public static final String PREF_STATUS = "STATUS";
    
    /** Default maximum age of playlist when loading from file*/
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	
    // Objects
    private LocalBroadcastManager broadcastManager;
    
    /**
     * loader is reused for saving as well as loading, so a cancel also reaches a save in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so once set every later load or
     * expand on this instance reports as cancelled.
     */
    private volatile boolean cancelled;                     // Short circuit flag
    
    /**
     * Mirrors the value last persisted by setStatus; broadcasts report this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Playlist singleton
    private static Playlist currentPlaylist;                 // Desired playlist (may not be current until task is completed)

	/**
	 * Creates an IntentService. Invoked by the subclass's constructor.
	 */
	public Radio100046_PlaylistManager() {
		// Names the single worker thread that runs onHandleIntent one intent at a time.
		super("Radio100046_PlaylistManager");
	}

    /**
     * @param context
     * @param filename Playlist file to load
     * @return Intent that loads the playlist without a maximum age
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Radio100046_PlaylistManager.class);
        
        // Playlist file to load
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // No maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Loads and returns a playlist from an existing playlist file or null if something
     * went wrong. Status is updated accordingly.
     * 
     * @param filename
     * @param maxAge Maximum age in milliseconds allowed for a saved playlist
     * @return Playlist or null if something went wrong or the task was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) { // Realistically, this will never happen but let's play it safe
            try {
                // Time is taken before the file is read so the load duration does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel no status is set here, so it stays LOADING, and a failure sets
                // ERROR_LOADING; the caller then chooses between CANCELLED_LOADING and the
                // not-loaded broadcast.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Do not load playlist if it is too old
                    long age = now - loader.timestamp;
                    // 0 disables the check, and a negative age (saved time later than now) also
                    // counts as stale. Example: maxAge 86,400,000 (one day) and a file saved 25
                    // hours earlier gives an age of 90,000,000, so STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) { 
                        // Playlist has reached maximum age and will not be loaded
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                	// Built only after the age check, so a stale file never replaces anything.
                	Playlist playlist = loader.getPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
						
                	// Notify UI
                	AudioService.onPlaylistLoaded(playlist);
			
                	return playlist;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException e) {
                // Playlist could not be read
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                // Kept apart from FileNotFoundException so receivers can tell a missing file from
                // a read error by status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            } 
        }
        return null;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. The stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise, so renaming a constant
     * breaks reading values already stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String strStatus = preferences.getString(PREF_STATUS, 
                        status.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }
    
    public static String getActionPrefix() { return PLAYLIST_MANAGER_ACTION_PREFIX; }
    
	static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * @param context
     * @return True if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context
     * @return True if playlist is being loaded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return True if playlist is being saved
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Broadcasts stay inside this app's process; receivers must register with the same
    	// LocalBroadcastManager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING the loader is left alone, so destroying the service does not cut off a save;
     * ACTION_CANCEL still cancels it.
     */
    @Override
    public void onDestroy() {
        
        // Stop loading
        if (status != PlaylistStatus.SAVING && 
                loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();
        }

        super.onDestroy();
    }

	/**
	 * @see IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoading reports true for the whole load, including the time
				// spent reading the file.
				setStatus(PlaylistStatus.LOADING);
				
				// Load context
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0 for no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Make sure we have something to load
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three counts: the cancel flag, or a cancelled state set on the
					// loader or expander from the main thread.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist is not "cancelled loading"
						if (playlist != null) {
		                    // Broadcast playlist is available
			 				if (playlist != null) {
			                    Intent broadcast = new Intent();
			                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Replaced before broadcasting so receivers calling
			                    // getCurrentPlaylist see the new playlist.
			                    currentPlaylist = playlist;                 // Make desired playlist current
			                    broadcast.putExtra(EXTRA_FILENAME, filename);
			                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    				broadcastManager.sendBroadcast(broadcast);
			   				}
						} else {
							// Broadcast a playlist wasn't loaded
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Carries the status left by loadPlaylist (STALE, NOT_FOUND or
		                    // ERROR_LOADING) so receivers can tell why.
		                    broadcast.putExtra(EXTRA_STATUS, status.name());
		                    broadcast.putExtra(EXTRA_FILENAME, filename);
		    				broadcastManager.sendBroadcast(broadcast);
		    				return;        		// Already broadcast that playlist was not loaded
						}
					}
				} else {
					// Null and empty file names both end up here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// We copy the current desired playlist because it might change from under us.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	Playlist newPlaylist = null;
                	// Kept so the error broadcasts below still carry the id if currentPlaylist
                	// changes.
                	String playlistId = playlist.id;

                	// Expand context 
            		int filesResId = 
            				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = 
            				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = 
            				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = 
            				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename =
    						intent.getStringExtra(EXTRA_FILENAME);
    				// Only an empty name is excluded here; a missing name reaches savePlaylist,
    				// which then reports ERROR_SAVING.
    				boolean saveAfterExpanding = 
    						!"".equals(filename) && // Make sure we have a file name to save to
    						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				
                    // Check once more before doing something really processor intensive
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
                    } else {
                        // Expand playlist so it is ready to go when it is played
        		    	Resources resources =
        		    			playlist != null ? getResources() : null;
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                
                                // Extract resources
        				    	String[] files =
        		    				resources.getStringArray(filesResId);
        				    	String[] titles = 
        		    				resources.getStringArray(titlesResId);
        				    	String[] descriptions = 
        		    				resources.getStringArray(descriptionsResId);
        				    	String[] trackTypes = 
        		    				resources.getStringArray(trackTypesResId);
        				    	
                                // Expand playlist
                                expander.folder = playlist.folder;
        		    			expander.source = playlist.source;
        		    			expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode =
        		    					playlist.repeatMode;
        
                                newPlaylist =
                                		expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked first, so a result is never published once the
                    // expander was cancelled.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation was already reported before expanding
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        				
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                    	// Notify UI
                       	AudioService.onPlaylistExpanded(newPlaylist);
                       	
    					if (newPlaylist != null) {
    	                    // Broadcast expanded playlist is available
    	                    Intent broadcast = new Intent();
    	                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	                    // Replaced before the broadcast, as after loading.
    	                    currentPlaylist = newPlaylist;                 // Make desired playlist current
    	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	    				broadcastManager.sendBroadcast(broadcast);
    	   				}
                 	   	
                       	// Save immediately if requested
                        if (saveAfterExpanding) {
                        	// savePlaylist moves the status on to SAVING and then SAVED or
                        	// ERROR_SAVING, so EXPANDED does not remain the stored status.
                        	savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
                }
    				
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
                // An unset currentPlaylist or file name leads to ERROR_SAVING in savePlaylist.
                Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
		
		    // Save playlist
		    try {
		        // Saving goes through the loader field so a cancel from onStartCommand reaches it
		        // too.
		        loader = new Playlist.PlaylistLoader(playlist);
		        if (loader != null) {
			        loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	            
					// Broadcast saved playlist is available
					broadcastPlaylistSaved(filename);
		        }
				
		    } catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_SAVING);

		        // Failed to save playlist; broadcast file name so receivers know and exit
				broadcastError(filename, null);
		    }
		} else {
	        setStatus(PlaylistStatus.ERROR_SAVING);

	        // Failed to save playlist; broadcast file name so receivers know and exit
			broadcastError(filename, null);
		}
	}

    /**
     * Set status in memory and disk
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Persisted as well so the static isLoading, isExpanding and isSaving can answer without a
        // running service.
        this.status = status;
        
        // Remember this status
        saveStatus(PREF_STATUS, status);
    }

	/**
	 * @param filename Name of the saved playlist file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Save status to shared preferences
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the following broadcast goes out.
                editor.commit();
            }
        }
    }

	/**
	 * Broadcasts the current status as an error.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports this.status, so callers set the status before broadcasting.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must handle a missing file name or playlist id.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get request
		if (intent != null) {
            // Runs on the main thread while onHandleIntent may be busy on the worker thread; a
            // cancel handled only in onHandleIntent would wait behind the running task.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	
            	cancelled = true;

                // Interrupt loading/saving
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
                // Interrupt expanding
            	if (expander != null) {
    	            expander.cancel();
            	}
                // stopSelf without a start id stops the service even if other intents were started
                // after this one.
                stopSelf();
            } 
		}
		// super queues every intent, including the cancel, for onHandleIntent, where the cancel
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
