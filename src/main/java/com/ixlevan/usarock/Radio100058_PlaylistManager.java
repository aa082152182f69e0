package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests. IntentService runs onHandleIntent for one intent
 * at a time on a worker thread. Each status change is also written to shared preferences, so other
 * components can poll it with readStatus.
 */
public class Radio100058_PlaylistManager extends IntentService {

		private static final String PLAYLIST_MANAGER_PREF_NAME = "com.ixlevan.usarock.Radio100058.PlaylistManager";
		private static final String KEY_STATUS = "STATUS";

		static final String ACTION_LOAD = PLAYLIST_MANAGER_PREF_NAME + ".action.LOAD";
		static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREF_NAME + ".action.EXPAND";
		static final String ACTION_SAVE = PLAYLIST_MANAGER_PREF_NAME + ".action.SAVE";
		static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREF_NAME + ".action.CANCEL";

		static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME";
		static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS";
		static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID";
		static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID";
		static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID";
		static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/**
		 * Static, so the playlist outlives this service instance. It is replaced only after a
		 * successful load or expansion.
		 */
		private static Playlist currentPlaylist;	
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		/**
		 * Written from onStartCommand on the main thread and read on the worker thread. Nothing
		 * here clears it, so every later load or expand handled by the same instance is treated as
		 * cancelled.
		 */
		private volatile boolean cancelled;		
		private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
		/**
		 * Builds an Intent to load a Playlist from the specified file 
		 * to be used by the Radio100058_PlaylistManager
		 * 
		 * @param context the Context in which to perform the load
		 * @param filename the name of the file to load
		 * @return an Intent which may be passed as the param to context.startService()
		 */
		static Intent buildLoadIntent(final Context context, final String filename) {
			final Intent	load = new Intent(ACTION_LOAD, null, context, Radio100058_PlaylistManager.class);
				load.putExtra(EXTRA_FILENAME, filename);
				// A max age of 0 turns off the age check in loadPlaylistFile. Without this extra,
				// onHandleIntent falls back to one day.
				load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
			return load;
		}

		public Radio100058_PlaylistManager() {
			super("Radio100058_PlaylistManager");
		}
			
		/**
		 * Returns null when the file is missing, unreadable or too old, or when the loader was
		 * cancelled or failed. A cancel leaves the status unchanged.
		 */
		private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliseconds) {
			Playlist	result = null;
			loader = new Playlist.PlaylistLoader();
			
			if (loader != null) {
				try {
					final long loadStartTime = System.currentTimeMillis();
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Age of the stored playlist at load time. Example: with a one-day limit
						// of 86,400,000 ms, a timestamp 90,000,000 ms before the load start gives
						// STALE. A timestamp in the future gives a negative value, which is also
						// STALE.
						final long elapsed = (loadStartTime - loader.timestamp);
						if (maxAgeMilliseconds <= 0L || !(elapsed < 0L || elapsed > maxAgeMilliseconds)) {
							// FRESH is stored before AudioService is told about the new playlist.
							result = loader.getPlaylist(this); setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
						else setStatus(PlaylistStatus.STALE);
					}
					else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				catch(FileNotFoundException fnf) {
					// Must stay ahead of the IOException handler, since FileNotFoundException is a
					// subclass of it.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			return result;			
		}
		/**
		 * Gets the current status of the Radio100058_PlaylistManager, as read from the shared preferences of the current context.
		 * 
		 * @param ctx the Context in which to read shared preferences to determine the current status of the Radio100058_PlaylistManager
		 * @return the current status of the Radio100058_PlaylistManager
		 */
		static PlaylistStatus readStatus(final ContextWrapper ctx) {
			PlaylistStatus	result = PlaylistStatus.UNKNOWN;
			final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, 0);
				if (prefs != null && prefs.contains(KEY_STATUS)) {
					// The status is stored by enum name, so renaming a PlaylistStatus constant
					// makes valueOf throw IllegalArgumentException for a value saved earlier.
					result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
				}			
			return result;
		}
		/**
		 * Utility method to return the prefix of the Radio100058_PlaylistManager action and broadcast names
		 * 
		 * @return the Radio100058_PlaylistManager prefix value
		 */
		public static String getPrefix() { return PLAYLIST_MANAGER_PREF_NAME + "."; }
		/**
		 * Sets the playlist currently loaded by the Radio100058_PlaylistManager
		 * @param playlist the new current playlist
		 */
		static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

		/**
		 * A null playlist, a null or empty filename, or a write failure ends with ERROR_SAVING and
		 * an error broadcast. Success returns early with SAVED.
		 */
		private void savePlaylist(Playlist playlist, String filename) {

				if (playlist != null && filename != null && !"".equals(filename)) {
						// While the status is SAVING, onDestroy leaves the loader alone, so a
						// write in progress is not cut off.
						setStatus(PlaylistStatus.SAVING);
						loader = new Playlist.PlaylistLoader(playlist);
						if (loader != null) {
								try {
										loader.save(this, filename);
										setStatus(PlaylistStatus.SAVED);										
										broadcastPlaylistSaved(filename);
										return;
								}
								catch (IOException ioe) {
										ioe.printStackTrace();
								}
						}
				}

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);

				return;
		}
		
		private void setStatus(final PlaylistStatus statusToSet) {
			// The field feeds EXTRA_STATUS in broadcasts, and the preference value is what
			// readStatus sees.
			status = statusToSet;
			putStatus(KEY_STATUS, statusToSet);
		}
		
		private void broadcastPlaylistSaved(final String filename) {
			final Intent	i = new Intent();
				i.setAction(PLAYLIST_MANAGER_PREF_NAME + ".broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);				
			localBroadcastManager.sendBroadcast(i);
		}
		
		private void putStatus(final String key, final PlaylistStatus statusToSet) {
			final SharedPreferences	prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, 0);
			if (prefs != null) {				
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {				
					editor.putString(key, statusToSet.name());
					// commit writes synchronously, so readStatus sees the new status as soon as
					// this returns.
					editor.commit();
				}
			}
		}
	
		/**
		 * Reports the current status field, so callers set the status first.
		 */
		private void broadcastError(final String filename, final String playlistId) {
			final Intent	i = new Intent();
				i.setAction(PLAYLIST_MANAGER_PREF_NAME + ".broadcast.ERROR");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
				if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			localBroadcastManager.sendBroadcast(i);
		}
						
		/**
		 * Gets the Playlist currently loaded by the Radio100058_PlaylistManager
		 * @return the Playlist currently loaded by the Radio100058_PlaylistManager
		 */
		static Playlist getCurrentPlaylist() { return currentPlaylist; }
		/**
		 * Checks whether the Radio100058_PlaylistManager is expanding a Playlist.
		 * In most cases you can get a more refined status than this, from the Radio100058_PlaylistManager.readStatus() method.
		 * 
		 * @param ctx the Context to use to read the Radio100058_PlaylistManager status
		 * @return true if the Radio100058_PlaylistManager is expanding a Playlist; otherwise false
		 */
		static boolean isExpanding(final ContextWrapper ctx) { return (readStatus(ctx) == PlaylistStatus.EXPANDING); }
		/**
		 * Checks whether the Radio100058_PlaylistManager is loading or expanding a Playlist. 
		 * In most cases you can get a more refined status than this, from the Radio100058_PlaylistManager.readStatus() method.
		 * 
		 * @param ctx the Context to use to read the Radio100058_PlaylistManager status
		 * @return true if the Radio100058_PlaylistManager is loading or expanding a Playlist; otherwise false
		 */
		static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
			final PlaylistStatus status = readStatus(ctx);
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);			
		}		
		/**
		 * Checks whether the Radio100058_PlaylistManager is saving or expanding a Playlist.
		 * In most cases you can get a more refined status than this, from the Radio100058_PlaylistManager.readStatus() method.
		 * 
		 * @param ctx the Context to use to read the Radio100058_PlaylistManager status
		 * @return true if the Radio100058_PlaylistManager is saving or expanding a Playlist; otherwise false
		 */
		static boolean isSavingOrExpanding(final ContextWrapper ctx) {
			final PlaylistStatus status = readStatus(ctx);
			return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);			
		}
		
		@Override
		public void onCreate() {
				super.onCreate();
				// Every broadcast goes through this local manager, so it must be set before any
				// intent is handled.
				localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy() {

				// Work still pending or running when the service is destroyed is cancelled here,
				// except a loader that is writing.
				if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

				if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }

				super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
				if (intent != null) {
						final String action = intent.getAction();
						
						if (ACTION_LOAD.equals(action)) {
								setStatus(PlaylistStatus.LOADING);

								final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
									// A missing extra means a one-day limit. buildLoadIntent
									// always passes 0.
									final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
								if (filenameToLoad != null && !"".equals(filenameToLoad)) {
										final Playlist loaded = loadPlaylistFile(filenameToLoad, maxAgeMilliseconds);
										// Cancellation is checked after the load returns, so a
										// playlist read just before a cancel is dropped and
										// reported as CANCELLED_LOADING.
										if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
												if (loaded != null) {
														if (loaded != null) {
																final Intent ok = new Intent();
																	ok.setAction(PLAYLIST_MANAGER_PREF_NAME + ".broadcast.PLAYLIST_LOADED");
																	ok.addCategory(Intent.CATEGORY_DEFAULT);
																		// Set before broadcasting so receivers can fetch it
																		// through getCurrentPlaylist.
																		setCurrentPlaylist(loaded);
																		ok.putExtra(EXTRA_FILENAME, filenameToLoad);
																		ok.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
																localBroadcastManager.sendBroadcast(ok);
														}
														return;
														}

												// Not cancelled but nothing loaded. The status gives
												// the reason: STALE, NOT_FOUND or ERROR_LOADING.
												final Intent	error = new Intent();
													error.setAction(PLAYLIST_MANAGER_PREF_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
													error.addCategory(Intent.CATEGORY_DEFAULT);
														error.putExtra(EXTRA_STATUS, status.name());
														error.putExtra(EXTRA_FILENAME, filenameToLoad);
													localBroadcastManager.sendBroadcast(error);
												}
										else {
												setStatus(PlaylistStatus.CANCELLED_LOADING);
												broadcastError(filenameToLoad, null);
										}									
										}
								else {
										// Reached for a missing or empty filename.
										setStatus(PlaylistStatus.ERROR_LOADING);
										broadcastError(filenameToLoad, null);
									}
								}
						else if (ACTION_EXPAND.equals(action)) {
								setStatus(PlaylistStatus.EXPANDING);
								final Playlist		original = getCurrentPlaylist();	
								if (original == null) {
										setStatus(PlaylistStatus.ERROR_EXPANDING);
										broadcastError(null, null);
										return;
									}
								Playlist			result = null;
							final String id = original.id;
							// All four resource IDs are required, since the default 0 makes
							// getStringArray throw Resources.NotFoundException.
							final int firstTitlesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							final int	secondTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							final int	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							final String expandFilename = intent.getStringExtra(EXTRA_FILENAME);
							// A missing filename still passes this check, and savePlaylist then
							// reports ERROR_SAVING.
							final boolean	saveAfterExpanding = (!"".equals(expandFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
									
							if (cancelled) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, original.id);
									result = null;
									return;
								}
							else if (original != null) {
									final Resources	res = getResources();
									if (res != null) {
											// The expanded playlist keeps the id, title, creator,
											// annotation, image and info of the original.
											expander = new Playlist.PlaylistExpander(original.id, original.name);
											if (expander != null) {
													final String[] firstTitles = res.getStringArray(firstTitlesResId);
													final String[] secondTitles = res.getStringArray(secondTitlesResId);
													final String[] descriptions = res.getStringArray(descriptionsResId);
													final String[] trackTypes = res.getStringArray(trackTypesResId);
													expander.folder = original.folder;
														expander.source = original.source;
														expander.shuffleMode = original.shuffleMode;
														expander.repeatMode = original.repeatMode;
														result = expander.expand(firstTitles, secondTitles, descriptions, trackTypes).build();
												}
										}
								}

							// Cancellation during expansion wins over a built result, which is
							// then discarded.
							if (expander != null && expander.isCancelled()) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, id);
							}
							else if (result != null) {
									setStatus(PlaylistStatus.EXPANDED);
									AudioService.onPlaylistExpanded(result);
									if (result != null) {
											final Intent	ok = new Intent();
												ok.setAction(PLAYLIST_MANAGER_PREF_NAME + ".broadcast.PLAYLIST_EXPANDED");
												ok.addCategory(Intent.CATEGORY_DEFAULT);
												// Replaced before broadcasting so receivers get the
												// expanded playlist.
												setCurrentPlaylist(result);
												ok.putExtra(EXTRA_PLAYLIST_ID, result.id);
											localBroadcastManager.sendBroadcast(ok);
									}
						// Saving happens only after a successful, uncancelled expansion.
						if (saveAfterExpanding) savePlaylist(result, expandFilename);
							}
							else {
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									broadcastError(null, id);
							}
						}
						else if (ACTION_SAVE.equals(action)) {
							setStatus(PlaylistStatus.SAVING);
							savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
						}
						else if (ACTION_CANCEL.equals(action)) {							
								// cancellation is handled in onStartCommand
						}
				}
		}		

		@Override
		public int onStartCommand(final Intent intent, int flags, int startId) {

		  // Cancel is handled here on the main thread because IntentService queues intents, so in
		  // onHandleIntent it would only run after the current load or expansion finished. The
		  // intent is still passed on and reaches onHandleIntent, where it does nothing.
		  if (intent != null) {
			  final String action = intent.getAction();

			  if (Radio100058_PlaylistManager.ACTION_CANCEL.equals(action)) {
				 	cancelled = true;
				 	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 	if (expander != null) expander.cancel();
				    // Stops the service without waiting for queued intents. onDestroy then cancels
				    // any work still pending or running.
				    stopSelf();
			  }
		  }

		  return super.onStartCommand(intent, flags, startId);		
		}						
}
