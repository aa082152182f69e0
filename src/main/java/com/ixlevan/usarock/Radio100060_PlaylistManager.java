/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, stores
 * each step's PlaylistStatus in a private SharedPreferences file under the key "STATUS", and
 * reports results through local broadcasts. Static helpers let other components build a load
 * intent, read the stored status from any context, and share the most recently loaded or expanded
 * playlist through a static field. A load reads a file with PlaylistLoader and checks its age
 * against a limit. An expand builds a new playlist from four string-array resources on top of the
 * current playlist, and can go on to save it. Cancel intents are handled in onStartCommand, as
 * soon as they arrive, by flagging the service and stopping the active loader or expander.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixlevan.usarock.Playlist.PlaylistExpander;
import com.ixlevan.usarock.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100060_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance within the process; set after a successful
	 * load or expand, and read by the expand and save actions as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status set; the error and not-loaded broadcasts send its name, so
	 * it must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
	 * and expander while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel intent in onStartCommand, and not reset within this
	 * instance.
	 */
	private volatile boolean cancelled;
	
  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
   * extra gets the one-day default (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(Radio100060_PlaylistManager.ACTION_LOAD, null,
    			context, Radio100060_PlaylistManager.class);
    	intent.putExtra(Radio100060_PlaylistManager.EXTRA_FILENAME, fileName);
    	intent.putExtra(Radio100060_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    	return intent;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(
          "com.ixlevan.usarock.Radio100060.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(someKey)) {
      status =
          PlaylistStatus.valueOf(
            prefs.getString(someKey, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Each of these predicates reads the stored status again, so callers see the latest committed
   * value written by the worker thread.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio100060_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio100060_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio100060_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

  public static String getPrefsName() {
    return "com.ixlevan.usarock.Radio100060.PlaylistManager.";
  }

	
	/**
	 * The system creates the service through this no-argument constructor; the name is passed to
	 * IntentService for its worker thread.
	 */
	public Radio100060_PlaylistManager() {
		super("Radio100060_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is missing or unreadable, the loader is cancelled or failed, or
	 * the file is older than maxAge. A cancelled loader leaves the status as the caller set it, and
	 * a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
        // The time is taken before the file is read, and the age is measured against the timestamp
        // the loader read from the file.
        long now = java.lang.System.currentTimeMillis();
				this.loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is 1000 and the
          // playlist is accepted; a timestamp later than now gives a negative age, which is
          // treated as stale.
          if (maxAge <= 0 || (age > -1l && age <= maxAge)) {
            playlist = loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // The playlist is too old.
            this.setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty fileName, skips straight to ERROR_SAVING and an error
	 * broadcast; an IOException while writing reaches the same path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy sees the saving loader, and it leaves that loader
      // alone while the status is SAVING.
      this.loader = new PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, fileName);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName, null);
  }

	/**
	 * Updates the field and the stored value together, so the static status checks agree with the
	 * service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(someKey, status);
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
	 */
	private void broadcastSaved(String fileName) {
  	Intent broadcast = new Intent();
  	broadcast.setAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_SAVED");
  	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  	broadcast.putExtra(EXTRA_FILENAME, fileName);
  	this.broadcastManager.sendBroadcast(broadcast);
	}
	

	/**
	 * commit writes synchronously and blocks, which is acceptable because the status writes come
	 * from onHandleIntent on the worker thread.
	 */
	private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
          "com.ixlevan.usarock.Radio100060.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
	}
	
	/**
	 * The status extra carries whatever status was set last, so callers set the specific error or
	 * cancel status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
  	Intent broadcast = new Intent();
  	broadcast.setAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.ERROR");
  	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  	broadcast.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", this.status.name());
  	if (fileName != null) {
  		broadcast.putExtra(EXTRA_FILENAME, fileName);
  	}
  	if (playlistId != null) {
  		broadcast.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  	}
  	this.broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any broadcast; onCreate runs before the first onHandleIntent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
  @Override
  public void onDestroy() {
    // A loader used for saving is not cancelled, so a write in progress is not marked CANCELLED
    // when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING && this.loader != null &&
        (this.loader.isPending() || this.loader.isRunning())) {
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null &&
        (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
	
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
        this.setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        Playlist playlist = null;
        if (fileName != null && !"".equals(fileName)) {
          playlist = loadPlaylist(fileName, maxAge);

          // Any of the three cancel signals wins, even if loadPlaylist returned a playlist before
          // the cancel arrived.
          if (this.cancelled ||
              (this.loader != null && this.loader.isCancelled()) ||
              (this.expander != null && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only on success and after AudioService has been
              // notified inside loadPlaylist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, fileName);
              broadcast.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // The status sent here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // A missing or empty file name is reported as a load error without reading anything.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The local copy shadows the static field, so the whole expand works on one snapshot even
        // if setCurrentPlaylist is called from another thread.
        Playlist currentPlaylist = Radio100060_PlaylistManager.currentPlaylist;
        final String currentPlaylistId =
            (currentPlaylist != null ? currentPlaylist.id : null);
        // A missing extra leaves the id at 0, and getStringArray throws
        // Resources.NotFoundException for an id it cannot find.
        final int filesResourceId =
            intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
        final int titlesResourceId =
            intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
        final int descriptionsResourceId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
        final int trackTypesResourceId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
        final String fileName =
            intent.getStringExtra(EXTRA_FILENAME);
        // A null fileName passes the empty check, so with the flag set savePlaylist is still
        // called and reports ERROR_SAVING.
        final boolean saveAfterExpanding =
            (!"".equals(fileName) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        // An early cancel is reported only when there is a current playlist; without one, control
        // falls through to ERROR_EXPANDING.
        if (this.cancelled && currentPlaylist != null) {
          playlist = null;
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, currentPlaylistId);
          return;
        } else if (currentPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.expander =
                new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (this.expander != null) {
              String[] files =
                  resources.getStringArray(filesResourceId);
              String[] titles = resources.getStringArray(titlesResourceId);
              String[] descriptions =
                  resources.getStringArray(descriptionsResourceId);
              String[] trackTypes =
                  resources.getStringArray(trackTypesResourceId);
              // The expanded playlist keeps the current playlist's folder, source, shuffle and
              // repeat settings by copying them onto the expander before building.
              this.expander.folder = currentPlaylist.folder;
              this.expander.source = currentPlaylist.source;
              this.expander.shuffleMode = currentPlaylist.shuffleMode;
              this.expander.repeatMode = currentPlaylist.repeatMode;
              playlist = expander.expand(files, titles, descriptions,
                  trackTypes).build();
            }
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        // Checked after expand returns, so a cancel arriving during expansion discards the built
        // playlist.
        if (this.expander != null && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, currentPlaylistId);
        } else if (playlist != null) {
          // EXPANDED is stored before the optional save, which then moves the status on to SAVING
          // and then SAVED or ERROR_SAVING.
          this.setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlevan.usarock.Radio100060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Radio100060_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra("com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, fileName);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, currentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves the shared playlist, which is null until a load or expand has succeeded in this
        // process, giving ERROR_SAVING in that case.
        this.setStatus(PlaylistStatus.SAVING);
        savePlaylist(Radio100060_PlaylistManager.currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker is
   * still busy; the intent is still passed to super and queued, and it does nothing when it
   * reaches onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  static final String ACTION_LOAD = 
      "com.ixlevan.usarock.Radio100060.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE = 
      "com.ixlevan.usarock.Radio100060.PlaylistManager.action.SAVE";
  static final String ACTION_EXPAND =
      "com.ixlevan.usarock.Radio100060.PlaylistManager.action.EXPAND";
  static final String ACTION_CANCEL =
      "com.ixlevan.usarock.Radio100060.PlaylistManager.action.CANCEL";
  static final String EXTRA_FILENAME =
      "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
	  static final String EXTRA_FILES_RESOURCE_ID =
      "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
	  static final String EXTRA_TITLES_RESOURCE_ID =
      "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
	  static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
      "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	  static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
      "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key of the status entry inside the preferences file used by getStatus and putStatus.
	 */
	final static String someKey = "STATUS";
	
  /**
   * When absent, onHandleIntent uses a default of one day in milliseconds.
   */
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
