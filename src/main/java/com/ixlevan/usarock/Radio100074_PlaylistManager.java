/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to clients through local broadcasts. A load reads a saved playlist with
 * PlaylistLoader and rejects it when it is older than a maximum age. An expand builds a fuller
 * playlist from string-array resources with PlaylistExpander, and a save writes a playlist back
 * through PlaylistLoader. The static loadedPlaylist carries results between requests, so expand
 * and save act on whatever the last load or expand produced. Each status change is also written to
 * shared preferences, which lets the static query helpers report progress without reaching the
 * service, and cancel requests are acted on in onStartCommand on the main thread.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usarock.Playlist.PlaylistExpander;
import com.ixlevan.usarock.Playlist.PlaylistLoader;
import com.ixlevan.usarock.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100074_PlaylistManager extends IntentService
{
	// Messages received by the loader
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Each action is the prefix plus a suffix, e.g.
	 * "com.ixlevan.usarock.Radio100074.PlaylistManager.action.EXPAND".
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Handled in onStartCommand as soon as it arrives, because the worker thread would only reach
	 * it after the current request had finished.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Messages and data items used by the loader for interacting with clients
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME; an empty filename or a cancelled load goes to
	 * BROADCAST_ERROR instead.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for an empty filename, a cancellation, or a failed expand or save; EXTRA_STATUS holds
	 * the status at send time, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID is added only when
	 * non-null.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Various items used for exchanging data with clients
	// Some extras are shared by multiple operations
	public static final String EXTRA_FILENAME = "com.ixlevan.usarock.PlaylistManager.extra.FILENAME"; // Load, Expand, Save
	/**
	 * A value of zero or below disables the staleness check, and a missing extra defaults to one
	 * day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Load
	public static final String EXTRA_STATUS = "com.ixlevan.usarock.PlaylistManager.extra.STATUS"; // Load, Expand, Save
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID"; // Expand
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID"; // Expand
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Expand
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Expand
	/**
	 * Has no effect when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Expand
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.PlaylistManager.extra.PLAYLIST_ID"; // Load, Expand

	// Preferences file and key holding the manager status
	private static final String STATE_FILENAME = "com.ixlevan.usarock.Radio100074.PlaylistManager";
	/**
	 * setStatus stores the status enum name under this key, and readStatus parses it back with
	 * valueOf.
	 */
	private static final String STATE_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance: an IntentService stops itself once its queue is
	 * drained, yet an expand or save queued later still finds the playlist left by the last load
	 * or expand.
	 */
	private static Playlist loadedPlaylist = null;

	/*
	 * Status of the manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read or cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request; checked after loading and before expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Obtained in onCreate; every broadcast goes through it, so results are delivered only inside
	 * the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio100074_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Radio100074_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.ixlevan.usarock.Radio100074.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns an explicit intent aimed at this class; nothing is started here.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/*
		 * A max age of 0 disables the staleness check when loading.
		 */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Works from the persisted status, so it can answer when no service instance is running; a
	 * status stays LOADING in preferences until some later status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string must match a
	 * PlaylistStatus constant for valueOf to parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATE_FILENAME, 0);
		if (prefs != null && prefs.contains(STATE_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Also true during EXPANDING, because an expand ends in a save when EXTRA_SAVE_AFTER_EXPANDING
	 * is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before onHandleIntent runs, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// A missing or empty filename reports ERROR_LOADING at once without creating a
				// loader.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading because a cancel can arrive mid-load. loadPlaylist leaves
				// the status at LOADING for a cancelled loader, and this branch replaces it with
				// CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
								|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					/*
					 * Successfully loaded and built playlist.
					 */
					if (playlist != null)
					{
						/*
						 * Hand the result to the client on the standard
						 * broadcast channel.
						 */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getLoadedPlaylist see the
						// new playlist; loadPlaylist has already set the status to FRESH.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					/*
					 * No playlist loaded.
					 */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or from setLoadedPlaylist;
				// without one it reports ERROR_EXPANDING.
				final Playlist plist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (plist != null)
				{
					playlistId = plist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Each ID names a string-array resource, and 0 is what an absent extra yields.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test; in that case savePlaylist
				// reports ERROR_SAVING after the expansion.
				final boolean saveAfterExpanding = !"".equals(
					filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Catches a cancel that arrived before expansion started; the isCancelled check
				// after expanding covers a cancel that arrives during it.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plist.id);
					return;
				}
				else if (plist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						playlistExpander = new PlaylistExpander(plist.id, plist.name);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the folder, source and playback modes of
							// the loaded one.
							playlistExpander.folder = plist.folder;
							playlistExpander.source = plist.source;
							playlistExpander.shuffleMode = plist.shuffleMode;
							playlistExpander.repeatMode = plist.repeatMode;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
											.build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// EXPANDED is set before AudioService and broadcast receivers hear of the
					// result; a save that follows overwrites it with SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					/*
					 * Successfully built expanded playlist.
					 */
					if (expandedPlaylist != null)
					{
						/*
						 * Hand the result to the client on the standard
						 * broadcast channel.
						 */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a later save writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					/*
					 * Save the expanded playlist if the caller asked for it.
					 */
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					/*
					 * Failure. No expanded playlist was built.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so the flags reach a load or
			// expand already running on the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					/*
					 * Signal the loader to stop.
					 */
					playlistLoader.state = LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					/*
					 * Signal the expander to stop.
					 */
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels remaining work. The intent is still
				// passed to super.onStartCommand, so it is queued and then ignored by
				// onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is not marked cancelled; in any other status, a
		// pending or running loader is.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Deal with little action-verb-housekeeping tasks
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		// Kept in the field so a cancel from onStartCommand or onDestroy can reach the loader
		// during the load.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// yields NOT_FOUND rather than ERROR_LOADING.
			try
			{
				// Taken before loading, so the time spent reading does not count towards the age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = nowMillis - playlistLoader.timestamp;
					// With maxAge 86400000 (one day) and a timestamp 90000000 ms before now, age
					// exceeds maxAge and the result is STALE. A timestamp later than now gives a
					// negative age, which is also STALE, and a maxAge of 0 skips both tests.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						/*
						 * Stale saved data is not returned; the status
						 * tells the caller why.
						 */
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// No data file.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io)
			{
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and the NOT_LOADED broadcast, while the persisted copy
		// feeds the static query helpers.
		this.status = status;
		saveStatus(STATE_STATUS, status);
	}

	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences state = getSharedPreferences(STATE_FILENAME, 0);
		if (state != null)
		{
			SharedPreferences.Editor ed = state.edit();
			if (ed != null)
			{
				ed.putString(statusKey, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				ed.commit();
			}
		}
	}

	/*
	 * Utilities for simplifying out broadcast-intent code
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first for the right status to be
		// reported.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a missing filename ends as ERROR_SAVING without touching any file.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from an earlier load; onDestroy leaves this one alone while the
		// status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}

		try 
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException io) 
		{
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
