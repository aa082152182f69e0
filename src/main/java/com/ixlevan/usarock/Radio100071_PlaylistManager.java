/*
 * Runs playlist loading, expansion into tracks, and saving as queued background work, and reports
 * each outcome as a local broadcast. onHandleIntent handles one action intent at a time on a
 * worker thread. Each step writes its status both to a field and to private shared preferences, so
 * static helpers such as getStatus and isLoading can read progress from any context. The loaded or
 * expanded playlist lives in a static field that callers read through getCurrentPlaylist, and
 * AudioService is told when a load or expansion succeeds. A CANCEL intent is caught in
 * onStartCommand, before the intent is queued, and flags the running loader or expander;
 * onHandleIntent checks those flags once the work returns.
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

public class Radio100071_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name. It is volatile because onDestroy reads it on the main thread while the worker
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced for every load and every save; onStartCommand and onDestroy change its state from
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND that this instance
     * handles later also ends as cancelled.
     */
    private volatile boolean cancelled;
    
	/**
	 * Names the shared-preferences file that holds the persisted status under the key STATUS.
	 */
	private final static String PREFIX = "com.ixlevan.usarock.Radio"+"100071"+".PlaylistManager"; 
	private final static String DOT_PREFIX = PREFIX+".";
	/**
	 * Actions are this prefix plus .LOAD, .EXPAND, .SAVE or .CANCEL; broadcast actions are
	 * BROADCAST_PREFIX plus .PLAYLIST_LOADED, .PLAYLIST_NOT_LOADED, .PLAYLIST_EXPANDED,
	 * .PLAYLIST_SAVED or .ERROR.
	 */
	private final static String ACTION_PREFIX = "com.ixlevan.usarock"+".Radio"+"100071"+".PlaylistManager.action";
	private final static String BROADCAST_PREFIX = "com.ixlevan.usarock"+".Radio"+"100071"+".PlaylistManager.broadcast";
    
	
	public Radio100071_PlaylistManager() 
	{
		super("Radio100071_PlaylistManager");
	}

	public static String getPrefsName()
	{
		// Returns PREFIX with a trailing dot; getStatus and putStatus open the file named by
		// PREFIX without the dot.
		return DOT_PREFIX;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last write even after the service has
	 * stopped.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also true while EXPANDING, because an expansion can end by saving.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// During a save the loader is left alone, so the save is not marked cancelled; otherwise a
		// pending or running load is marked CANCELLED. An active expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) 
        {
            // if loading, set state to cancelled
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
            }
	    } 
	    if ((expander != null) && (expander.isPending() || expander.isRunning()))
	    {
	        expander.cancel();
	     }

	    super.onDestroy();
	}
	
	/**
	 * Static so any component can query it; when the file has no STATUS entry the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(PREFIX, 
	        Context.MODE_PRIVATE);
	    if ((settings != null) && (settings.contains("STATUS"))) 
	    {
	        status = PlaylistStatus.valueOf(settings.getString("STATUS", 
	            PlaylistStatus.UNKNOWN.name()));
	    }
	    return (status);
	}

	/**
	 * The field and the persisted copy are always updated together, field first.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
	    status = newStatus;
	    putStatus("STATUS", newStatus);
	}

	 private void putStatus(String key, PlaylistStatus newStatus)
	 {
	     SharedPreferences settings = getSharedPreferences(PREFIX, 0);
	     if (settings != null) 
	     {
	         SharedPreferences.Editor prefsEditor = settings.edit();
	         if (prefsEditor != null) 
	         {
	             prefsEditor.putString(key, newStatus.name());
	             // commit writes before it returns, so a getStatus call made after setStatus
	             // returns sees the new value.
	             prefsEditor.commit();
	         }
	     }
	}

	 /**
	  * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	  * whatever its timestamp.
	  */
	 static Intent createLoadIntent(Context context, String filePath)
	 {
		 Intent intent = new Intent(ACTION_PREFIX+".LOAD", null, context, Radio100071_PlaylistManager.class);
		 intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filePath);
		 intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		 return (intent);
	 }
	 
	 @Override
	    protected void onHandleIntent(Intent intent) 
	    {
	        if (intent == null) 
	        {
	            return;
	        }
	        Playlist playlist = null;
	        String action = intent.getAction();
	        if ((ACTION_PREFIX+".LOAD").equals(action)) 
	        {
	            setStatus(PlaylistStatus.LOADING);
	            String filePath = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
	            // Used only when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
	            long maxAgeMillis = intent.getLongExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
	            if ((filePath == null)||("".equals(filePath))) 
	            {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filePath, null);
	                return;
	            } 
	            else 
	            {
	                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
	                // ERROR_LOADING, or it leaves LOADING when the loader was cancelled.
	                playlist = loadPlaylist(filePath, maxAgeMillis);
	            }
	            // A cancelled loader or expander ends the load as cancelled.
	            if (this.cancelled || 
	                ((this.loader != null) && (this.loader.isCancelled())) || 
	                ((this.expander != null) && (this.expander.isCancelled()))) 
	            {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filePath, null);
	                return;
	            }
	            if (playlist != null) 
	            {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PREFIX+".PLAYLIST_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Replaced before the broadcast is sent, so receivers that call
	                // getCurrentPlaylist get the new playlist.
	                currentPlaylist = playlist;
	                broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filePath);
	                broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            } 
	            else 
	            {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
	                // ERROR_LOADING.
	                broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
	                broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filePath);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        } 
	        else if ((ACTION_PREFIX+".EXPAND").equals(action)) 
	        {
	            setStatus(PlaylistStatus.EXPANDING);
	            // This local shadows the static field of the same name.
	            Playlist currentPlaylist = getCurrentPlaylist();
	            if (currentPlaylist != null) 
	            {
	                String playlistId = currentPlaylist.id;
	                // Each ID must name a string-array resource, and the default of 0 names none.
	                int filesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filePath = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
	                // "".equals(null) is false, so a null path with the flag set still gives save
	                // true; savePlaylist then rejects the path and reports ERROR_SAVING.
	                boolean save = ((!"".equals(filePath))&&(intent.getBooleanExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
	                Playlist expandedPlaylist = null;
	                if (!this.cancelled)
	                {
		                if (currentPlaylist != null) 
		                {
		                    Resources resources = getResources();
		                    if (resources != null) 
		                    {
		                    	// Takes the id and name from the current playlist, and the next
		                    	// lines copy its folder, source, shuffle mode and repeat mode, so
		                    	// the expanded playlist keeps those settings.
		                    	this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		                        if (this.expander != null) 
		                        {
		                            String[] files = resources.getStringArray(filesResId);
		                            String[] titles = resources.getStringArray(titlesResId);
		                            String[] descriptions = resources.getStringArray(descriptionsResId);
		                            String[] trackTypes = resources.getStringArray(trackTypesResId);
		                            expander.folder = currentPlaylist.folder;
		                            expander.source = currentPlaylist.source;
		                            expander.shuffleMode = currentPlaylist.shuffleMode;
		                            expander.repeatMode = currentPlaylist.repeatMode;
		                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		                        }
		                    }
		                } 
	                }
	                else
	                {
		                // Cancelled before expansion began.
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id);
	                    return;
	                }
	                // Cancelled while expand was running; the playlist id captured earlier
	                // identifies it in the error.
	                if ((this.expander != null) && (this.expander.isCancelled()))
	                {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	                if (expandedPlaylist != null) 
	                {
		                setStatus(PlaylistStatus.EXPANDED);
	                    // This is given the expanded playlist. The static field
	                    // is replaced two lines later.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PREFIX+".PLAYLIST_EXPANDED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    Radio100071_PlaylistManager.currentPlaylist = expandedPlaylist;
	                    broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                    // Saving changes the status from EXPANDED to SAVING, then to SAVED or
	                    // ERROR_SAVING, and sends its own broadcast.
	                    if (save) 
	                    {
	                    	savePlaylist(expandedPlaylist, filePath);
	                    }
	                } 
	                else 
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	            } 
	            else 
	            {
	            	// With no loaded playlist there is nothing to expand, so the error carries
	            	// neither a file nor an id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
	        } 
	        else if ((ACTION_PREFIX+".SAVE").equals(action)) 
	        {
	        	setStatus(PlaylistStatus.SAVING);
	            String filePath = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
	            Playlist toSave = getCurrentPlaylist();
	            // A null current playlist or an empty path makes savePlaylist report ERROR_SAVING.
	            savePlaylist(toSave, filePath);
	        } 
	        else if ((ACTION_PREFIX+".CANCEL").equals(action)) 
	        {
	            // cancelling is handled in onStartCommand
	        }
	    }
	 
	 /**
	  * Returns the playlist only when it loaded and is fresh; in every other case it returns null
	  * and the status records why.
	  */
	 private Playlist loadPlaylist(String filePath, long maxAgeMillis) 
	 {
		 Playlist playlist = null;
	     this.loader = new Playlist.PlaylistLoader();
	     if (this.loader != null) 
	     {
	         PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
	         try 
	         {
	             // Taken before the read, so the time spent loading does not count toward the
	             // playlist's age.
	             long nowMillis = System.currentTimeMillis();
	             loader.load(this, filePath);
	             // A cancelled loader returns null and leaves the status at LOADING; a failed one
	             // sets ERROR_LOADING.
	             if ((!loader.isCancelled())&&(!loader.hasFailed())) 
	             {
	                // Example: now = 100,000,000 and timestamp = 10,000,000 give an age of
	                // 90,000,000, more than 86,400,000, so the result is STALE. A timestamp later
	                // than now gives a negative age, which is also STALE.
	                long ageMillis = nowMillis - loader.timestamp;
	                if ((maxAgeMillis > 0)&&
	                    ((ageMillis < 0) || (ageMillis > maxAgeMillis))) 
	                {
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else 
	                {
	                    playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	           }
	         } 
	             else if (loader.hasFailed()) 
	             {
	                 setStatus(PlaylistStatus.ERROR_LOADING);
	             }
         } catch (FileNotFoundException ex) 
         {
        	 // Caught ahead of IOException because it is a subclass of it; a missing file maps to
        	 // NOT_FOUND.
        	 loadStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException ex) 
         {
             ex.printStackTrace();
             loadStatus = PlaylistStatus.ERROR_LOADING;
         }
	     // UNKNOWN means no exception was caught, so the status set inside the try stays.
	     if (loadStatus != PlaylistStatus.UNKNOWN) 
	     {
	         setStatus(loadStatus);
	         }
	     }
	     return(playlist);	
	 }

	 private void savePlaylist(Playlist playlist, String filePath) 
	 {
		 // A null playlist, a null path or an empty path skips straight to ERROR_SAVING below.
		 if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) 
		 {
			 setStatus(PlaylistStatus.SAVING);
			 // Replaces this.loader after SAVING is set, so onDestroy leaves this loader alone.
			 this.loader = new Playlist.PlaylistLoader(playlist);
			 if (this.loader == null) 
			 {
				 return;
			 }
			 try 
			 {
				 loader.save(this, filePath);
				 setStatus(PlaylistStatus.SAVED);
				 broadcastPlaylistSaved(filePath);
				 // Returning here skips the error report that follows.
				 return;
			 } 
			 catch (IOException ex)
			 {
				 ex.printStackTrace();
			 }
		 }
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filePath, null);
	 }

	 private void broadcastError(String filePath, String playlistId) 
	 {
		 Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction(BROADCAST_PREFIX+".ERROR");
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 // The status name lets receivers tell which step failed, for example NOT_FOUND against
		 // CANCELLED_LOADING.
		 broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", status.name());
		 if (filePath != null) 
		 {
			 broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filePath);
		 }
		 if (playlistId != null) 
		 {
			 broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		 }
		 broadcastManager.sendBroadcast(broadcastIntent);
	 }	
	 
	 private void broadcastPlaylistSaved(String filePath) 
	 {
		 Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction(BROADCAST_PREFIX+".PLAYLIST_SAVED");
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 broadcastIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filePath);
		 broadcastManager.sendBroadcast(broadcastIntent);
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) 
	 {
	     if (intent != null) 
	     {
	         String action = intent.getAction();
	         // This runs on the main thread while onHandleIntent may be busy on the worker, so
	         // setting the flags here reaches work already in progress. The CANCEL intent is still
	         // queued by super and does nothing in onHandleIntent.
	         if ((ACTION_PREFIX+".CANCEL").equals(action)) 
	         {
	             this.cancelled = true;
	             if (this.loader != null) 
	             {
	                  this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	             }
	             if (this.expander != null) 
	             {
	                 this.expander.cancel();;
	             }
	             // Stopping the service leads to onDestroy, which cancels the loader and expander
	             // again.
	             stopSelf();
	         }
	     }
	     // Queues the intent for onHandleIntent, after the cancel flags are already set.
	     return super.onStartCommand(intent, flags, startId);
	 }
	 
 }
