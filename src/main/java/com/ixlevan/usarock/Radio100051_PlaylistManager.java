/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, driven by action
 * intents built from IS_PREFIX, and reports each outcome as a local broadcast. Each job moves a
 * PlaylistStatus through setStatus, which keeps it in a field and in private SharedPreferences, so
 * the static helpers can read it from other components. A loaded or expanded playlist is kept in a
 * static field, and EXPAND and SAVE work on that playlist, so they rely on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, setting flags the
 * worker checks between steps.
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

public class Radio100051_PlaylistManager extends IntentService {

	/**
	 * Names the SharedPreferences file and starts every action and broadcast string; extras use
	 * EXTRA_PREFIX instead, which is a different string.
	 */
	private static final String IS_PREFIX =
		"com.ixlevan.usarock.Radio100051.PlaylistManager";
	private static final String EXTRA_PREFIX =
		"com.ixlevan.usarock.PlaylistManager";
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread. cancelled is only ever set to
     * true, so after one CANCEL every later job in this service instance takes its cancelled
     * branch.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the result of one job is still there for the next intent and for callers outside
	 * the service; a successful EXPAND replaces it with the expanded list.
	 */
	private static Playlist currentPlaylist;
    
    public Radio100051_PlaylistManager() {
        super("Radio100051_PlaylistManager");
    }
    
    /**
     * Adds the trailing dot, so a receiver can append a suffix such as "broadcast.PLAYLIST_LOADED"
     * to get the exact action this service sends.
     */
    public static String getPrefix() {
        return IS_PREFIX + ".";
    }
    /**
     * Returns UNKNOWN when no status has been saved yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
        	IS_PREFIX, Context.MODE_PRIVATE
        );
        if (null != sharedPrefs && sharedPrefs.contains("STATUS")
        	) {
            String statusName = sharedPrefs.getString("STATUS",
            	PlaylistStatus.UNKNOWN.name()
            );
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Like the two checks below, this sees only the persisted status, so it reports the last job's
     * state even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean returnVal = false;

        if (PlaylistStatus.EXPANDING == readStatus(contextWrapper)) {
        	returnVal = true;
        }

        return returnVal;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean returnVal = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (PlaylistStatus.LOADING == status ||
        	PlaylistStatus.EXPANDING == status
        	) {
        	returnVal = true;
        }

        return returnVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean returnVal = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (PlaylistStatus.SAVING == status ||
        	PlaylistStatus.EXPANDING == status
        	) {
        	returnVal = true;
        }

        return returnVal;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age; an intent without this extra
	 * would get the 24-hour default in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(IS_PREFIX +
			".action.LOAD", null, context, Radio100051_PlaylistManager.class
		);
		intent.putExtra(EXTRA_PREFIX +
			".extra.FILENAME", filename
		);
		intent.putExtra(EXTRA_PREFIX +
			".extra.MAX_AGE_MILLISECS", 0L
		);
		return intent;
	}
    
    /**
     * The broadcast manager must exist before onHandleIntent runs, since every outcome path sends
     * through it.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager =
        	LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled unless a save is in progress, because
     * savePlaylist reuses the loader field for writing.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if ((loader.isPending()) || (loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // LOAD sets LOADING first; loadPlaylist then replaces it with FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, or leaves it when the loader was cancelled.
            if ((IS_PREFIX + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX +
                	".extra.FILENAME");
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                	EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 24L * 60L * 60L *
                	1000L
                );
                if ((null != filename) && (!"".equals(filename))) {
            		final Playlist playlist = loadPlaylist(filename,
            			maxAgeMillis);
                    // Any cancellation, whether from onStartCommand, the loader or an expander,
                    // takes priority over the result: it reports CANCELLED_LOADING even if a
                    // playlist was read.
                    if ((!cancelled) && ((null == loader) || (!loader.isCancelled())) &&
                    	((null == expander) || (!expander.isCancelled()))) {
                    	if (null != playlist) {
            				if (null != playlist) {
            					Intent broadcastIntent = new Intent();
            					broadcastIntent.setAction(IS_PREFIX +
            						".broadcast.PLAYLIST_LOADED");
            					broadcastIntent.addCategory(
            						Intent.CATEGORY_DEFAULT);
            	        		// The static playlist is replaced before the broadcast goes out,
            	        		// so a receiver calling getCurrentPlaylist gets the list named by
            	        		// PLAYLIST_ID.
            	        		Radio100051_PlaylistManager.setCurrentPlaylist(
            	        			playlist
            	        		);
            					broadcastIntent.putExtra(EXTRA_PREFIX +
            						".extra.FILENAME", filename);
            					broadcastIntent.putExtra(EXTRA_PREFIX +
            						".extra.PLAYLIST_ID",
            						playlist.id);
           						broadcastManager.sendBroadcast(
            						broadcastIntent);
            				}
                    	} else {
            				// A null result here means loadPlaylist rejected the file; the STATUS
            				// extra carries the reason it set, such as STALE or NOT_FOUND.
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(IS_PREFIX +
            					".broadcast.PLAYLIST_NOT_LOADED");
            				broadcastIntent.addCategory(
            					Intent.CATEGORY_DEFAULT);
            				broadcastIntent.putExtra(EXTRA_PREFIX +
            					".extra.STATUS", status.name());
            				broadcastIntent.putExtra(EXTRA_PREFIX +
            					".extra.FILENAME", filename);
            				broadcastManager.sendBroadcast(
            					broadcastIntent);
                    	}
                	} else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	sendErrorBroadcast(filename, null);
                	}
                } else {
                	// A missing or empty filename ends the job without creating a loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                }
            } else if ((IS_PREFIX + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
				Playlist finalPlaylist = null;
                String playlistId = null;
                if (null != playlist) {
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
                	playlistId = playlist.id;
                	filesResId = intent.getIntExtra(
                		EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
                	titlesResId = intent.getIntExtra(
                		EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
                	descriptionsResId = intent.getIntExtra(
                		EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
                	trackTypesResId = intent.getIntExtra(
                		EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
            		String savedPlaylistFilename = intent.getStringExtra(
            			EXTRA_PREFIX + ".extra.FILENAME");
            		boolean saveAfterExpanding = false;
            		// The flag is read only when the filename extra is not exactly empty; a
            		// missing filename still reads it, and savePlaylist then reports ERROR_SAVING.
            		if (!"".equals(savedPlaylistFilename)) {
            			saveAfterExpanding = intent.getBooleanExtra(
            				EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);
            		}
                	// A CANCEL that arrived before this point stops the job before any resources
                	// are read or an expander is created.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendErrorBroadcast(null, playlist.id);
                		return;
                	} else if (null != playlist) {
						Resources resources = getResources();
						if (null != resources) {
			                expander = new Playlist.PlaylistExpander(playlist.id,
			                	playlist.name);
			                if (null != expander) {
			                	files = resources.getStringArray(filesResId);
			                	titles = resources.getStringArray(titlesResId);
			                	descriptions = resources.getStringArray(
			                		descriptionsResId);
			                	trackTypes = resources.getStringArray(
			                		trackTypesResId);
				                // The expanded playlist keeps the folder, shuffle, source and
				                // repeat settings of the current one; only the track data comes
				                // from the four resource arrays.
				                expander.folder = playlist.folder;
				                expander.shuffleMode = playlist.shuffleMode;
				                expander.source = playlist.source;
				                expander.repeatMode = playlist.repeatMode;
			    				Playlist expandedPlaylist = expander.expand(
			    					files, titles, descriptions, trackTypes)
			    					.build();
			    				finalPlaylist = expandedPlaylist;
			    			} else {
			    				finalPlaylist = null;
			    			}
						} else {
							finalPlaylist = null;
						}
                	} else {
						finalPlaylist = null;
                	}
					// The expander is checked after expand returns because cancel() may run on the
					// main thread during expansion; a cancelled run is reported as such even when
					// build produced a playlist.
					if ((null != expander) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (null != finalPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(finalPlaylist);
						if (null != finalPlaylist) {
	        				Intent broadcastIntent = new Intent();
    	    				broadcastIntent.setAction(IS_PREFIX +
        	    				".broadcast.PLAYLIST_EXPANDED");
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				Radio100051_PlaylistManager.setCurrentPlaylist(
            	        		finalPlaylist
            	        	);
            				broadcastIntent.putExtra(EXTRA_PREFIX +
                		    	".extra.PLAYLIST_ID", finalPlaylist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
    	        		}
    	        		// A save then moves the status on to SAVING and SAVED or ERROR_SAVING, so
    	        		// EXPANDED stays the persisted status only until the save begins.
    	        		if (saveAfterExpanding) {
    	        			savePlaylist(finalPlaylist, savedPlaylistFilename);
            			}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                }
            } else if ((IS_PREFIX + ".action.SAVE").equals(action)) {
            	// SAVE writes whatever getCurrentPlaylist holds; with nothing stored, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_PREFIX +
            		".extra.FILENAME");
            	Playlist playlist = getCurrentPlaylist();
            	savePlaylist(playlist, filename);
            } else if ((IS_PREFIX + ".action.CANCEL").equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * CANCEL reaches a job that is still running. The CANCEL intent is still passed to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if ((IS_PREFIX + ".action.CANCEL").equals(action)) {
            	cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader or expander again if
                // either is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on any failure. The time is taken before load, so the time spent loading does
     * not count toward the age. A timestamp in the future gives a negative age and counts as
     * stale. Example: with a max age of 86,400,000 ms, a file written 90,000,000 ms ago is STALE.
     * A cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        // The new loader replaces the field at once, so a CANCEL arriving during load reaches this
        // loader rather than an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
        	PlaylistStatus returnStatus = PlaylistStatus.ERROR_LOADING;
	        try {
    	    	long now = System.currentTimeMillis();
        	    loader.load(this, filename);
				// A cancelled loader leaves a null playlist; onHandleIntent's cancel check then
				// sends the CANCELLED_LOADING error.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
    	    		long ageMillis = now - loader.timestamp;
    	    		if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) &&
    	    	    	(ageMillis <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                } else {
                	   	returnStatus = PlaylistStatus.STALE;
                	   	playlist = null;
                	   	setStatus(returnStatus);
	                }
				} else {
                   	playlist = null;
                   	if (loader.hasFailed()) {
                   		setStatus(PlaylistStatus.ERROR_LOADING);
                   	}
				}
			} catch (FileNotFoundException e) {
                returnStatus = PlaylistStatus.NOT_FOUND;
                playlist = null;
                setStatus(returnStatus);
			} catch (IOException e) {
                e.printStackTrace();
                returnStatus = PlaylistStatus.ERROR_LOADING;
                playlist = null;
                setStatus(returnStatus);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching the loader
	 * field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) ||
			("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
		} else {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a loader that is writing; onDestroy leaves it alone while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
            	try {
                	loader.save(
                		this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                sendPlaylistSaved(filename);
	                // Returning here skips the failure path below, which is reached only when save
	                // throws IOException.
	                return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
		}
	}

    /**
     * Memory and preferences are updated together: broadcasts read the field, while the static
     * helpers read the stored copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IS_PREFIX +
        	".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX +
        	".extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String prefName, PlaylistStatus statusToSave) {
        SharedPreferences sharedPrefs = getSharedPreferences(
        	IS_PREFIX, Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(prefName, statusToSave.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns and the next step runs.
                prefsEditor.commit();
            }
       	}
    }

    /**
     * Every failure path ends here. STATUS tells receivers which failure happened, and filename
     * and playlist id are added only when not null, so LOAD and SAVE errors carry a filename and
     * EXPAND errors a playlist id.
     */
    private void sendErrorBroadcast(String filename,
    	String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IS_PREFIX +
        	".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX +
        	".extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_PREFIX +
        		".extra.FILENAME", filename);
		}
		if (null != playlistId) {
        	broadcastIntent.putExtra(EXTRA_PREFIX +
        		".extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
	}
}
