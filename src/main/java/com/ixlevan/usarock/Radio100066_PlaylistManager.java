/*
 * An IntentService that loads, expands and saves playlists on its worker thread, picking the job
 * by intent action in onHandleIntent, while a cancel request is caught earlier in onStartCommand
 * on the main thread. Each step records a PlaylistStatus both in a volatile field and, through
 * setStatus, in shared preferences under "STATUS", so other components can poll progress with the
 * static readStatus helpers. The playlist being worked on lives in a static field shared across
 * service instances: a successful load or expand replaces it, and expand and save read it, so a
 * load or setCurrentPlaylist call must come before either. Outcomes go out as local broadcasts
 * carrying file name, playlist id and status extras, and successful loads and expansions also
 * notify AudioService directly.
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

public class Radio100066_PlaylistManager extends IntentService {
	
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy run on the main
	 * thread and cancel it while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread after a load or
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last status persisted; broadcastError and the not-loaded broadcast copy it into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances; written on a successful load or expand and by setCurrentPlaylist,
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
    public Radio100066_PlaylistManager() {
    	super("Radio100066_PlaylistManager");
    }          

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra gets the one-day default applied in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
			"com.ixlevan.usarock.Radio100066.PlaylistManager.action.LOAD",
			null, context,
			com.ixlevan.usarock.Radio100066_PlaylistManager.class);
		intent.putExtra(
			"com.ixlevan.usarock.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra(
			"com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L); // no maximum
		return intent;
	}
	
	/**
	 * These checks read the persisted status rather than an instance field, so they work without a
	 * reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads playlist status from shared preferences.
	 * @param context  context to access preferences with
	 * @return playlist status, or UNKNOWN if not available
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// UNKNOWN when the file has no STATUS entry; valueOf throws IllegalArgumentException if
		// the stored string is not a constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences(
				"com.ixlevan.usarock.Radio100066.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getPrefsPrefix() {
		
		// The preference file name used by readStatus and saveStatus, plus a trailing dot.
		return "com.ixlevan.usarock.Radio100066.PlaylistManager.";
	}
	
	static void  setCurrentPlaylist(Playlist currentPlaylist) {
		
		Radio100066_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Internal: loads a playlist from a specified file name.
	 * @param fileName  name of file to load
	 * @param maxAgeMillis  maximum allowed age in milliseconds 
	 * @return loaded playlist or null if can't be loaded
	 */
	private Playlist loadPlaylist(
		String fileName,
		long maxAgeMillis)
	{
		// Load playlist file
		Playlist result = null;
		// Stored in the field before loading starts so a cancel arriving mid-load can reach it.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Age is measured from just before the load. Example: max age 86400000 and a file
				// timestamp 90000000 ms earlier gives age 90000000, which exceeds the limit, so
				// STALE is set and null returned.
				long timeBefore = System.currentTimeMillis();
				this.loader.load(
					this,
					fileName);
				// On cancel the result stays null and the status is left as the caller set it. A
				// failure sets ERROR_LOADING.
				if (!this.loader.isCancelled() &&
						!this.loader.hasFailed()) {
					// Got it.
					
					// Check maximum age
					long ageMillis = timeBefore -
						loader.timestamp;
					// A max age of zero or less skips the check; a negative age, meaning the
					// timestamp is later than timeBefore, also counts as stale.
					if (maxAgeMillis > 0) {
						
						// Need to know age and compare
						if ((ageMillis < 0) ||
								(ageMillis > maxAgeMillis)) {
							
							// Stale
							setStatus(
								PlaylistStatus.STALE);
							return result;
						}
					}

					// Not stale; fetch the loaded playlist from the loader
					result = this.loader.getPlaylist(this);
					// FRESH is persisted before AudioService is told, so anything it triggers
					// already sees the new status.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else if (this.loader.hasFailed()) {
					setStatus(
						PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(
					PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(
					PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void savePlaylist(
		Playlist playlist,
		String fileName)
	{
		// An empty or null file name or a null playlist is rejected before any file access, with
		// the failure broadcast.
		if ((playlist == null) ||
				(fileName == null) ||
				("".equals(fileName))) {
			setStatus(
				PlaylistStatus.ERROR_SAVING);
			broadcastError(
				fileName,
				null); // no id
		}
		else {
			setStatus(
				PlaylistStatus.SAVING);
			// Replaces the field; together with the SAVING status, this keeps onDestroy from
			// cancelling an in-progress save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(
						this,
						fileName);
					// SAVED is only reached when save returns without throwing.
					setStatus(
						PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(
						PlaylistStatus.ERROR_SAVING);
					broadcastError(
						fileName,
						null); // no id
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus(
			"STATUS",
			status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(
			"com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(
			Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
			fileName);
		// broadcaster is assigned in onCreate, so every broadcast helper relies on onCreate having
		// run.
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs =
			getSharedPreferences(
				"com.ixlevan.usarock.Radio100066.PlaylistManager",
				0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(
		String fileName,
		String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(
			"com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.ERROR");
		intent.addCategory(
			Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.ixlevan.usarock.PlaylistManager.extra.STATUS",
			this.status.name());
		if (fileName != null) {
			intent.putExtra(
				"com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
				fileName);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return Radio100066_PlaylistManager.currentPlaylist;
	}
	
    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		
		// Pending or running loads are cancelled when the service is destroyed, except while
		// saving so a write is not cut short.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) &&
				((this.loader.isPending() ||
				(this.loader.isRunning())))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) &&
				(this.expander.isPending() ||
				(this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100066.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so pollers see the load even before the file name is
				// checked.
				setStatus(PlaylistStatus.LOADING);
				String loadFileName =
					intent.getStringExtra(
						"com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age defaults to 86400000 ms, one day.
				long maxAgeMillis =
					intent.getLongExtra(
						"com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist loadPlaylist = null;
				if ((loadFileName == null) ||
						("".equals(loadFileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
						loadFileName,
						null); // no id
				}
				else {
					loadPlaylist = loadPlaylist(
						loadFileName,
						maxAgeMillis);
					// Cancellation wins over the result: even if a playlist came back, a set flag
					// or a cancelled loader or expander yields CANCELLED_LOADING.
					if ((this.cancelled) ||
							((this.loader != null) &&
							(this.loader.isCancelled())) ||
							((this.expander != null) &&
							(this.expander.isCancelled()))) {
						setStatus(
							PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
							loadFileName,
							null); // no id
					}
					else if (loadPlaylist != null) {
						
						// Load OK.
						if (loadPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(
								"com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// Updated before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = loadPlaylist;
							resultIntent.putExtra(
								"com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
								loadFileName);
							resultIntent.putExtra(
								"com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
								loadPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
					}
					else {
						
						// Playlist not OK
						Intent resultIntent = new Intent();
						resultIntent.setAction(
							"com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.STATUS",
							this.status.name());
						resultIntent.putExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
							loadFileName);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
			}
			else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.action.EXPAND".equals(action)) {
				
				// Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field for the rest of the branch.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// The four resource ids default to 0 when absent and are passed straight to
					// getStringArray.
					int filesResId =
						intent.getIntExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId =
						intent.getIntExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId =
						intent.getIntExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId =
						intent.getIntExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String saveFileName =
						intent.getStringExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, in which case savePlaylist later reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(saveFileName)) &&
						(intent.getBooleanExtra(
							"com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)); // default: don't save
				
					// Successfully expand playlist?
					if (this.cancelled) {
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null, // no fileName
							currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						
						// Build the expanded playlist from resource arrays
						Resources res = getResources();
						if (res != null) {
							
							// Get expander
							this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.name);
							if (this.expander != null) {
														
								// Get strings for files, titles, descriptions and track types
								String[] fileNames = res.getStringArray(
									filesResId);
								String[] titles = res.getStringArray(
									titlesResId);
								String[] descriptions = res.getStringArray(
									descriptionsResId);
								String[] trackTypes = res.getStringArray(
									trackTypesResId);
								this.expander.folder = currentPlaylist.folder;
								this.expander.source = currentPlaylist.source;
								this.expander.shuffleMode = currentPlaylist.shuffleMode;
								this.expander.repeatMode = currentPlaylist.repeatMode;
								expandedPlaylist = this.expander.expand(
									fileNames,
									titles,
									descriptions,
									trackTypes).build();
							}
						}
					}
					// Checked after expansion because cancel may arrive from the main thread while
					// expand is running.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null, // no file name
							currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						
						setStatus(
							PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; the static field is
						// replaced just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							
							Intent resultIntent = new Intent();
							resultIntent.setAction(
								"com.ixlevan.usarock.Radio100066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The static playlist becomes the expanded one, so a later SAVE
							// without an expand stores this version.
							Radio100066_PlaylistManager.currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(
								"com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						// Saving runs in the same intent, so status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							// Save expanded playlist
							savePlaylist(
								expandedPlaylist,
								saveFileName);
						}
					}
					else {
						
						// Failed
						setStatus(
							PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
							null, // no file name
							currentPlaylistId);
					}
				}
				else {
					
					// No loaded playlist to expand
					setStatus(
						PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null, // no file name
						null); // no id
				}
			}
			else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.action.SAVE".equals(action)) {

				// Save playlist to file
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; null there leads to ERROR_SAVING.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(
						"com.ixlevan.usarock.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ixlevan.usarock.Radio100066.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread as soon as the intent arrives, unlike
		// onHandleIntent which waits its turn, so this is where a running job can be interrupted.
		// stopSelf then ends the service, and the intent is still passed to super, which queues it
		// for the empty CANCEL branch.
		if ((intent != null) &&
				("com.ixlevan.usarock.Radio100066.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			
			// Cancel load and/or expand
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
