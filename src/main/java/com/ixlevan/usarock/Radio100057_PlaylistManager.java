/*
 * Runs playlist commands one at a time on a background worker thread: load a playlist file, expand
 * the last loaded playlist from string-array resources, save it, or cancel the current work.
 * Results are not carried in intents. The playlist is kept in a static field, and broadcasts carry
 * only the filename, the playlist id or a status name; receivers read the playlist through
 * getLastLoadedPlaylist. Every status change is written to a preference file, so the static status
 * queries work without a service instance. Expand and save both act on the static playlist, so a
 * load (or expand) must come first. Cancel is handled on the main thread in onStartCommand by
 * flagging the running loader or expander.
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

public class Radio100057_PlaylistManager extends IntentService {

	/**
	 * Shared start of the action names and the error broadcast, and the value returned by
	 * getActionPrefix. The extra names use a different prefix that lacks the "Radio100057." part.
	 */
	private static final String PREFIX =
		"com.ixlevan.usarock.Radio100057.PlaylistManager.";

	// Broadcast a playlist object after loading it (to be used in the UI or by
	// the audio service).
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries only the expanded playlist's id; the playlist itself is read from
	 * getLastLoadedPlaylist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast a playlist filename after saving a playlist object.
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when loading ends without a playlist and without a cancel. It carries the status that
	 * loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ixlevan.usarock.Radio100057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Obtained in onCreate and used from the worker thread for every broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a service instance: a later expand or save started in a new instance
	 * still finds the playlist. It is written after a successful load and after a successful
	 * expansion.
	 */
	private static Playlist lastLoadedPlaylist;

	/**
	 * Written on the main thread and read on the worker thread. Once true it stays true for this
	 * instance, so any load or expand still queued behind the cancel reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status last passed to setStatus. Its name goes into error and
	 * not-loaded broadcasts, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the current load or save, replaced on each call. onStartCommand and onDestroy mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Holds only the STATUS key, which getStatus reads and saveStatus writes.
	 */
	private static final String PREFERENCE_FILE =
		"com.ixlevan.usarock.Radio100057.PlaylistManager";

	/* commands and intent extras */
	private static final String ACTION_PREFIX = PREFIX + "action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String EXTRA_PREFIX =
		"com.ixlevan.usarock.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "FILENAME";
	/**
	 * Zero turns the age check off. When the extra is absent, onHandleIntent uses one day instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Receivers get the playlist itself from getLastLoadedPlaylist.
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * These four ids name string-array resources for expansion. Each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// preference key of the stored status
	private static final String STATUS = "STATUS";

	/**
	 * Also carries the filename or playlist id when one is known.
	 */
	private static final String BROADCAST_ERROR = 
		PREFIX + "broadcast.ERROR";

	/**
	 * Sets the maximum age to 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, 
			Radio100057_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns UNKNOWN until a status has been stored. Stored values always come from name(), so
	 * valueOf maps them back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS))
		{
			String name = settings.getString(STATUS,
				PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	/**
	 * Returns PREFIX, not ACTION_PREFIX, so the value lacks the "action." part.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}

	static void setLastLoadedPlaylist(
		final Playlist playlist)
	{
		lastLoadedPlaylist = playlist;
	}

	static Playlist getLastLoadedPlaylist()
	{
		return lastLoadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The default constructor for the IntentService class must be called from
	 * a constructor within the subclass using super. The default constructor
	 * takes a string that is used as the name of the worker thread.
	 */
	public Radio100057_PlaylistManager()
	{
		super("Radio100057_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed here because the worker thread broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left alone; otherwise a running or pending load is stopped
		// by setting its state directly.
		if(status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if(playlistFile.isRunning() || playlistFile.isPending())
			{
				playlistFile.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel a running expansion
		if(playlistBuilder != null && (playlistBuilder.isRunning()
			|| playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent has no action, so there is nothing to do.
		if(intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// The status is set before the filename check, so an empty name moves it from LOADING
			// to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 hours
			long oneDay = 1000 * 60 * 60 * 24;
			final long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, oneDay);

			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// The checks run after loadPlaylist returns, so a cancel from any source outranks a
			// loaded playlist.
			if(cancelled ||
				playlistFile != null && playlistFile.isCancelled() ||
				playlistBuilder != null && playlistBuilder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
			}
			else if (loadedPlaylist != null)
			{
				// The playlist itself is not put in the intent; receivers
				// get it from getLastLoadedPlaylist.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before sendBroadcast so receivers calling getLastLoadedPlaylist see the
				// new playlist.
				lastLoadedPlaylist = loadedPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID,
					loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			// Copied into a local so later writes to the static field do not change the source
			// mid-expansion.
			final Playlist unexpandedPlaylist = lastLoadedPlaylist;
			if(unexpandedPlaylist != null)
			{
				playlistId = unexpandedPlaylist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}

			final int expFiles =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int expTitles =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int expDescs =
				intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int expTracktypes =
				intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveAs =
				intent.getStringExtra(EXTRA_FILENAME);
			// Example: with saveAs "" no save happens. With saveAs null and the flag true,
			// savePlaylist later sets ERROR_SAVING and sends an error.
			final boolean saveAfterExpanding = "".equals(saveAs) ? false :
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Covers a cancel that arrived before any expander was created.
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, unexpandedPlaylist.id);
				return;
			}
			else if(unexpandedPlaylist != null)
			{
				Resources res = getResources();
				if(res != null)
				{
					playlistBuilder = new Playlist.PlaylistExpander(
						unexpandedPlaylist.id,
						unexpandedPlaylist.name);
					if(playlistBuilder != null)
					{
						// An absent id gives 0, for which getStringArray throws
						// Resources.NotFoundException, so all four ids must be supplied.
						String[] files = res.getStringArray(expFiles);
						String[] titles = res.getStringArray(expTitles);
						String[] descriptions = res.getStringArray(expDescs);
						String[] tracktypes =
							res.getStringArray(expTracktypes);
						// Settings are copied from the unexpanded playlist so the expanded one
						// keeps its folder, source and play modes.
						playlistBuilder.folder = unexpandedPlaylist.folder;
						playlistBuilder.source = unexpandedPlaylist.source;
						playlistBuilder.shuffleMode = unexpandedPlaylist.shuffleMode;
						playlistBuilder.repeatMode = unexpandedPlaylist.repeatMode;
						playlist = playlistBuilder.expand(
							files,
							titles,
							descriptions,
							tracktypes).build();
					}
				}
			}

			// Only the expander's own flag is checked here; the cancelled field is not read again.
			if(playlistBuilder != null && playlistBuilder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
			}
			else if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, before the broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);
				if(playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					lastLoadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the broadcast, moving the status from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
				{
					savePlaylist(playlist, saveAs);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String saveAs =
				intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current, which may be an expanded one. savePlaylist sets
			// SAVING again and rejects a null playlist or filename.
			savePlaylist(lastLoadedPlaylist, saveAs);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do here. Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches running work at
		// once instead of waiting behind it.
		if(intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistFile != null)
				{
					// cancel loading
					playlistFile.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null)
				{
					// cancel playlist expansion
					playlistBuilder.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error. A cancel with no
	 * failure leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile == null)
		{
			return playlist;
		}
		try
		{
			// Taken before loading so the time spent reading does not count toward the file's age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(playlistFile.isCancelled() || playlistFile.hasFailed())
			{
				// loading was cancelled or failed; nothing to read
				if(playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else
			{
				// Check age. A zero maxAgeMillisecs value means that
				// the caller does not care how old the file is.
				final long age = now - playlistFile.timestamp;
				// A negative age means a timestamp in the future, which also counts as stale.
				// Example: a one-day limit of 86,400,000 and a file written 25 hours ago give an
				// age of 90,000,000, so the file is STALE and null is returned.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because FileNotFoundException is a subclass of it.
			PlaylistStatus status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		return playlist;
	}

	private void savePlaylist(
		final Playlist playlist,
		final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader alone, so stopping the service
		// does not cancel a save.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if(playlistFile == null)
		{
			return;
		}
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Keeps the instance field and the preference file in step on every change.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * Broadcasts the playlist's filename.
	 * @param filename the filename the playlist was saved to.
	 */
	private void sendPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings =
			getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is whatever setStatus stored last, for example CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
