/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a second bound AudioCacheService keeps records of cached copies of tracks. The playlist is
 * either built straight from resource arrays in onCreate or requested from the
 * Radio100070_PlaylistManager service. That service's PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast swaps the playlist in, pushes it to the audio service and refreshes the list.
 * AudioServiceReceiver turns the service's state, position and title broadcasts into button, seek
 * bar and title updates, but only while the service is playing this activity's playlist. onStart
 * binds both services and registers three local receivers; onStop saves, cancels the cache sync,
 * unbinds and unregisters, so service fields may be null or stale outside that window. Row context
 * menus and the options menu lead to track info dialogs, sharing, cache downloads and ringtone
 * setting behind runtime permission checks.
 */
package com.ixlevan.usarock;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio100070
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by all instances of the activity; isParentReachable passes it this activity and the
	 * "material" key to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker pluginHelper = new AndromoActivity.ParentChecker();

	/**
	 * Runs off the main thread to bring the cache service's per-track records in line with the
	 * files on disk and with what the audio service is playing. onPostExecute then redraws the
	 * list on the main thread if any record changed. The radio field must be assigned before
	 * execute(), as cacheServiceConnection does, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Owning activity; every field the background work needs is reached through it.
		 */
		Radio100070 radio;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// remember whether we changed any values, so the playlist adapter can be notified
			boolean changed = false;

			// The fields are read once, since the main thread may replace or clear them meanwhile.
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;

			// Without a cache service there are no records to reconcile, so the task returns false
			// and the list is not redrawn.
			if (playlist != null && radio.audioCacheService != null)
			{
				String url;

				// allowCellCaching gates the file-existence check: when it is false, every flagged
				// record loses its flag and every unflagged DOWNLOADED record falls back to NONE,
				// exactly as if the file were missing.
				boolean allowCellCaching = NetworkState.isStorageReady();
				// allowCellDownloads only gates the re-request of QUEUED items further down; it
				// plays no part in the flag checks.
				boolean allowCellDownloads = NetworkState.isAvailable();

				int pos, count;
				AudioItem item, current;
				CacheItem cacheItem;

				if (audioService != null)
				{
					// remember whether audio service is playing this playlist
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// When the service is on another playlist, isCurrent is judged against an
					// empty item, so no row gets a live playing state written below.
					current = (isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

					for (count = playlist.size(), pos = 0; pos < count; pos++)
					{
						// Cancellation from onStop is checked once per item, so the loop stops
						// between records rather than part way through one.
						if (isCancelled()) break;

						if ((item = playlist.getItem(pos)) == null) continue;

						url = item.uri;

						boolean isCurrent = item.isSameAs(current);

						// Only items with a cache record are reconciled here; an item without one
						// can still get its playing state written in the block after this one.
						if (radio.audioCacheService.isDownloaded(url))
						{
							cacheItem = radio.audioCacheService.getCacheItem(url);

							// The flag and the state are handled separately: a flagged record can
							// only lose its flag here, while its state is left for the checks that
							// follow.
							if (cacheItem.flagged)
							{
								// if the cached file is gone, clear the flag
								if (!(allowCellCaching && radio.cacheFileExists(cacheItem.fileName)))
								{
									radio.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// if the file is really downloaded, set it back to flagged; otherwise set it to "none"
								if (allowCellCaching && radio.cacheFileExists(cacheItem.fileName))
								{
									radio.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// if the item was queued, download it if we're allowed to do so
							if (allowCellDownloads && state == CacheItem.CacheState.QUEUED)
							{
								// A download is requested only for items that are downloadable and
								// not live streams; a queued live stream stays QUEUED.
								if (item.isDownloadable() && (! item.type.isLiveStream()))
								{
									radio.audioCacheService.requestDownload(item.uri);
								}
							}
							// if the item was playing
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									((!isSamePlaylist) || (!isCurrent)))
							{
								// A record still marked PLAYING or STREAMING for a track the
								// service is no longer on is reset to STOPPED, so its row no
								// longer shows as active.
								radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets its live state written whether or not
						// isDownloaded was true for it, so even an uncached current item shows its
						// state.
						if (isSamePlaylist && isCurrent)
						{
							CacheItem.CacheState playingState;

							if (audioService.isPlaying())
							{
								// Example: a playing stream gives STREAMING, playing from a file
								// gives PLAYING, and a paused player gives PAUSED.
								playingState = (audioService.isStreaming()) ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								// A player that is neither playing nor paused leaves the current
								// record untouched and moves on to the next item.
								if (!audioService.isPaused()) continue;

								playingState = CacheItem.CacheState.PAUSED;
							}

							radio.audioCacheService.setItemStatus(url, playingState);
							changed = true;
						}
					}
				}
				else
				{
					// Without an audio service only the flag and DOWNLOADED checks run; playing
					// states are left alone because there is no current track to compare against.
					for (count = playlist.size(), pos = 0; pos < count; pos++)
					{
						if (isCancelled()) break;

						if ((item = playlist.getItem(pos)) == null) continue;

						url = item.uri;

						if (!radio.audioCacheService.isDownloaded(url)) continue;

						cacheItem = radio.audioCacheService.getCacheItem(url);

						if (cacheItem.flagged)
						{
							if (allowCellCaching && radio.cacheFileExists(cacheItem.fileName)) continue;

							radio.audioCacheService.setItemFlag(url, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

							if (allowCellCaching && radio.cacheFileExists(cacheItem.fileName))
							{
								radio.audioCacheService.setItemFlag(url, true);
							}
							else
							{
								radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
						}

						// Any record that reaches this line was changed by one of the two branches
						// above, so the list must be redrawn.
						changed = true;
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService svc = radio.audioCacheService;
				}
			}

			// Returned boxed as the Object result that onPostExecute casts back to Boolean.
			return changed;
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// A task cancelled in onStop leaves the list alone even if its background work had
			// already finished.
			if (!isCancelled())
			{
				if (changed)
				{
					if (radio.recyclerView != null)
					{
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

						if (adapter != null)
						{
							// Every row is redrawn, since the task does not record which positions
							// changed.
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};

	/**
	 * Turns the audio service's local broadcasts into UI updates; it is registered in onStart and
	 * unregistered in onStop, so it only runs between those calls.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			int playerType;

			// if the service is playing this playlist, continue; otherwise, we need to ignore the message
			if (!isPlayingThisPlaylist()) return;

			// STATE_CHANGED carries the name of a PlaybackState; valueOf requires the extra to
			// match one of the enum's constant names exactly.
			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				playerType = intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the pause button and the new title, rewinds the seek bar and
					// time text to zero, and stops any paused-state blinking.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (progressBlinker != null)
						{
							if (timeCurrentView != null)
							{
								// The blinker is stopped only when the time view exists, and the
								// view is made visible again because the blinker may have left it
								// hidden mid-blink.
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						// onStop clears the seek bar reference, so it is looked up again here
						// before being reset to zero.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							if (timeCurrentView != null)
							{
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// A stopped player blanks the title unless it already shows the no_track
						// text, so the placeholder is never replaced with an empty line.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					case Playing:
						// updatePlaybackUi also restarts the once-a-second position updater that
						// the Playing state needs.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null)
						{
							if (timeCurrentView != null)
							{
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Pausing starts the blinker, which toggles the time view's visibility to
						// mark the paused position.
						if (progressBlinker != null) progressBlinker.start();
						break;

					default:
						break;
				}

				// Every state change redraws the list so per-row indicators follow the player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action))
			{
				// POSITION_CHANGED moves the seek bar only when it exists, while the time text is
				// updated either way; a missing position extra counts as 0.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

				// A missing or empty text falls back to the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// If the service has already stopped, a non-empty update blanks the title
						// instead, matching what the Stopped case does.
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action))
			{
				// ERROR shows the service's message in the title line; a missing message leaves
				// the current title as it is.
				String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * activity's playlist and is pushed to the audio service, a missing saved playlist starts an
	 * expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist yet or is on the same playlist as the activity, and only then is the
				// service switched to the new object below.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always starts with repeat off and with the shuffle mode kept
				// in preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands over its result through a static slot rather than through the
				// intent.
				Playlist loadedPlaylist = Radio100070_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current index and state are carried onto the new playlist
					// before the list is redrawn, and savePlaylist then passes the result back to
					// the manager for writing.
					updateServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = DEFAULT_PLAYER_TYPE;
					}

					updatePlaybackUi();

					// If the service is paused on this playlist after the swap, the blinker is
					// started so the paused position is marked.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}

			}
			else if ("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays by
				// an expansion request.
				expandPlaylist();
			}
			else if ("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same swap as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio100070_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshList();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = DEFAULT_PLAYER_TYPE;
					}
				}

				// Runs whether or not a playlist came back, so the animation stops once an
				// expansion finishes.
				stopRefreshAnimation();
			}
			else if ("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an effect
				// here.
				String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener handles a dialog dismissed by cancelling instead of a button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener dialogListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dlgBuilder =
				new android.support.v7.app.AlertDialog.Builder(this);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(android.R.string.ok, dialogListener);
		dlgBuilder.setNegativeButton(android.R.string.cancel, dialogListener);
		dlgBuilder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dlg = dlgBuilder.create();
		dlg.show();
	}

	/**
	 * -1 until onCreate replaces it with DefaultTitles.getDefaultIndex; passed to
	 * DefaultTitles.getTitle to build the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Written to the service's playerType and to PLAYER_TYPE extras whenever this activity hands
	 * the service a playlist or starts playback.
	 */
	private static final int DEFAULT_PLAYER_TYPE = 3;

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle; compared with no_track to decide whether a stop blanks
	 * the title, and saved across recreation.
	 */
	private String statusText;

	private static boolean ready = true;

	private View trackInfoView;
	/**
	 * Track whose info the progress dialog (id 3) is fetching; set before showDialog(3) and
	 * cleared when the info is shown, the fetch fails or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running track-info task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's URL by hasNewHtml and saved across recreation under
	 * LAST_BAD7_HTML.
	 */
	volatile String lastHtml;
	/**
	 * True while the track-info dialog (id 2) is up; onPrepareDialog fills the dialog only when it
	 * is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info text, saved in onSaveInstanceState and applied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the track-info dialog's sections; a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is built by
	 * expansion.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources;
	 * controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set by audioServiceConnection and cleared in onDestroy; null until the binding completes, so
	 * most uses check it first.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheServiceConnection; when it is null the context menu actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * serviceBinding marks a bind request whose callback has not arrived yet, so onStart does not
	 * bind twice and onStop still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set from bindService's return value in onStart and again in the connection callback; cleared
	 * on disconnect and in onStop.
	 */
	private boolean cacheBound;

	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The activity's playlist; it may be replaced by the service's own copy when both are the same
	 * playlist.
	 */
	private Playlist playlist;
	private PlaylistLoader trackInfoTask;

	private int textColor;
	private int accentTextColor;
	/**
	 * Permission request in progress: 1 for ringtone, 2 for notification sound, 3 for alarm sound,
	 * or -1 when none is waiting.
	 */
	private int pendingRequestCode;
	/**
	 * Holds the list position of the track the pending request is for, taken from the context menu
	 * item id, or -1 when none is waiting.
	 */
	private int pendingPermissionType;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();

	{
		// Both text colours start at the same fixed value until applyThemeColor replaces them; -1
		// in the two pending fields means no permission request is waiting.
		textColor = -536870913;
		accentTextColor = -536870913;
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE settings.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", 0);
	}

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
	 * this playlist, otherwise play. Each button is looked up on first use and cached afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show = isPlaying;

		// only show the pause button while this playlist is the one being played
		if (show) if (!isPlayingThisPlaylist()) show = false;

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE request is sent, and the
	 * request names the file to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usarock.Radio100070.PlaylistManager.action.SAVE", null, this, Radio100070_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100070_playlist.json");
		Radio100070_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out the empty parts. For example, title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone gives "Song
	 * (B)". The URL is appended when showsUrl() is true. Without a title the URL alone is used,
	 * and a non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String title = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;

							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				// The URI is appended after a space only when isRemote() is true, so a titled
				// local track shows no URI.
				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				text = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				String url = item.uri;

				text = url;
			}
		}

		// Only a non-empty result is wrapped, so callers can test for length 0 to pick a fallback
		// text.
		if (text.length() > 0)
		{
			text = getString(R.string.listening_to, text);
		}

		return text;
	}

	/**
	 * A colour of 0xffffffff, as passed from onCreate, means none was given: textColor is then
	 * taken from the toolbar theme if one is set, otherwise it keeps its earlier value.
	 * accentTextColor starts as textColor and becomes the toolbar theme's tint when a theme
	 * exists.
	 */
	void applyThemeColor(int color)
	{
		if (color != 0xffffffff)
		{
			textColor = color;
		}
		else
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				int color2 = ThemeUtils.getThemedContext(this, toolbarTheme);
				textColor = ThemeUtils.getTextColor(color2);
			}
		}

		accentTextColor = textColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			int color2 = ThemeUtils.getThemedContext(this, toolbarTheme);
			accentTextColor = ThemeUtils.getTintColor(color2, textColor);
		}

		// SRC_IN keeps only each icon's shape and fills it with textColor, so the play, pause and
		// stop icons match the title and time text.
		ImageView playBtn = (ImageView) findViewById(R.id.play);

		if (playBtn != null)
		{
			playBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);

		if (pauseBtn != null)
		{
			pauseBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTitleView = (TextView) findViewById(R.id.track_title);

		if (currentTitleView != null)
		{
			currentTitleView.setTextColor(textColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(textColor);
		}

		ImageView stopBtn = (ImageView) findViewById(R.id.stop);

		if (stopBtn != null)
		{
			stopBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100070_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return pluginHelper.isReachable(this, "material");
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, which may be different
	 * objects, then stores it under PLAYLIST_MODE so getPlaylistMode and later loads pick it up.
	 * commit() writes synchronously on the calling thread.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins; without it the activity's playlist, then the service, then
	 * SEQUENTIAL decide. Example: nothing stored, no playlist and no service bound gives
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getAudioPreferences();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (storedMode != null)
		{
			// valueOf requires the stored text to be a ShuffleMode name, as setPlaylistMode writes
			// it.
			result = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than
	 * through its playlist; the choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of the previous one instead
	 * of queuing behind it.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// use animation on the action bar icon to show refresh in progress
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		// When the menu item does not exist yet, refreshAnimating is set true so
		// onCreateOptionsMenu starts the animation once the menu is built; with the item present
		// the flag is false.
		refreshAnimating = refreshMenuItem == null;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The flag is cleared too, so a later menu rebuild does not restart the animation.
		refreshAnimating = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The ad is placed into contentAdLayout after the base class has run its own delayed-load
		// step.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reads the service position each run and reposts itself 1000 ms later only while the service
	 * is playing, so the chain ends on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Reposted on whichever view exists; updatePlaybackUi removes pending
						// callbacks from timeCurrentView before starting a new chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores the text in statusText even when the view is missing, so it can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Selects index in the activity's playlist, then asks the service to play it through a PLAY
	 * intent carrying TRACK_INDEX. Nothing beyond the index change happens when the adapter has no
	 * item there or no service is bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = DEFAULT_PLAYER_TYPE;

			// make sure the player doesn't start playing automatically
			audioService.setAutoStart(false);

			// start playing the selected track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached title view makes the next updatePlaybackUi look it up again and
			// copy the service's now-playing text, since it sets the title only while
			// trackTitleView is null.
			trackTitleView = null;

			// If the binding was lost, the play intent is reused to bind again; onServiceConnected
			// then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;

				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * On connect, points the cache service at the shared audio_cache.dat, merges this activity's
	 * own Radio100070_cache.dat records into it, then starts CacheSyncTask. The task is created
	 * only after audioCacheService is set, since doInBackground skips all work without it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCacheFile("audio_cache.dat");

			String oldCache = "Radio100070_cache.dat";

			audioCacheService.mergeCacheFile(oldCache);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio100070.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Called with fetched stream status; posts to the main thread, closes the progress dialog,
	 * fills the track-info fields and opens dialog 2. Example: song title "X" on an item titled
	 * "Station" gives "Station", a blank line, then "X".
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					String sipped;

					// A null or empty status leaves just the item title and an empty stream
					// section.
					if (info != null && info != StreamStatus.empty())
					{
						String newLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The stream section lists online state, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, one per line.
						sipped = getString(
								(info.online != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline ) + newLine +
								getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners ) + newLine +
								getString(
										R.string.metadata_peak_listeners,
										info.peakListeners ) + newLine +
								getString(
										R.string.metadata_max_listeners,
										info.maxListeners ) + newLine +
								getString(
										R.string.metadata_bitrate,
										info.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						sipped = "";
					}

					trackInfoShoutcast = sipped;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service, first copying over the service's current track and
	 * playback state. When the service's playlist does not match the activity's playlist and is
	 * not the same playlist as newPlaylist either, the method returns without handing anything
	 * over.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist)) return;

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept unless it is -1 or no longer points at the
					// service's current item; then the current item is looked up in newPlaylist,
					// by item first and then by URI. Example: index -1 with the current item's URI
					// at row 2 of newPlaylist gives 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = newPlaylist.indexOf(current);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index not valid in newPlaylist, such as -1 when the track is missing from
					// it, leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's state is copied onto the playlist whether or not its index was
				// carried over.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = DEFAULT_PLAYER_TYPE;
		}
	}

	/**
	 * False for a null or empty name or when no cache service is bound; otherwise the name is
	 * resolved through getCachePath and the file checked on disk.
	 */
	private boolean cacheFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * The share item is kept and pinned to the action bar with a share icon when shareAction is
	 * set; the refresh item is kept only when needRefreshAction is set, and its reference is
	 * stored so the refresh animation can expand it. The base class then receives the already
	 * inflated menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts an animation requested before the menu existed or restored from saved state.
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException, so callers translate request code 3 into type 4 first.
	 */
	private String ringtoneTypeName(int type)
	{
		int stringResId;

		switch (type)
		{
			case 1:
				stringResId = R.string.ringtone;
				break;

			case 2:
				stringResId = R.string.notification_sound;
				break;

			case 4:
				stringResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
	 * loads; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				});

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						};

				builder.setOnCancelListener(cancelListener);

				dialog = builder.create();
				break;

			case 3:
				final ProgressDialog pd = new ProgressDialog(this);

				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and forgets the item,
						// so no info dialog follows it.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Sections are filled only while showingTrackInfo is set; each section's heading,
				// divider line and text are shown or hidden together.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							String title = "";

							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								title = trackInfoTitle;
							}
							else
							{
								title = this.getString(R.string.track_has_no_title);
							}

							titleText.setText(title);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (artistText != null) artistText.setVisibility(View.GONE);
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (albumText != null) albumText.setVisibility(View.GONE);
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (yearText != null) yearText.setVisibility(View.GONE);
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView svTrackInfo = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

								if (svTrackInfo != null)
								{
									// The scroll is posted so it runs after the dialog lays out
									// the text; trackInfoScrollY is the saved offset, or 0 for
									// freshly fetched info.
									svTrackInfo.post(new Runnable()
									{
										public void run()
										{
											svTrackInfo.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null) descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Preparing the progress dialog starts the fetch: live streams use StreamInfoTask,
				// other remote tracks RemoteInfoTask on the URL, and bundled assets AssetInfoTask
				// on a file descriptor.
				if (pendingTrackItem != null)
				{
					if (pendingTrackItem.type.isLiveStream())
					{
						String url = pendingTrackItem.uri;

						// A live stream whose URL equals lastHtml is not fetched again; the dialog
						// opens with empty stream status instead.
						if (hasNewHtml(url))
						{
							final AudioItem item = pendingTrackItem;

							pendingTrackItem = item;

							RemoteTrackInfoTask.ResultListener listener = new Radio100070StreamStatusListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{ url });
						}
						else
						{
							showTrackInfo(pendingTrackItem, StreamStatus.empty());
						}
					}
					else
					{
						final AudioItem item = pendingTrackItem;

						pendingTrackItem = item;

						TrackInfoCallback listener = new Radio100070TrackInfoCallback(this, item);

						if (! item.isAsset())
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							String url = item.uri;
							task.execute(new String[]{ url });
						}
						else
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;

							try
							{
								String url = item.uri;
								// Example: folder "Radio100070/radio_playlist_26" and uri "a.mp3"
								// give the asset path "Radio100070/radio_playlist_26/a.mp3"; a
								// null or empty folder leaves the uri unchanged.
								String folder = playlist != null ? playlist.folder : "Radio100070/radio_playlist_26";

								String filePath = url;

								if (folder != null && ! "".equals(folder))
								{
									filePath = folder + "/" + url;
								}

								AssetFileDescriptor afd = getAssets().openFd(filePath);

								task.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending fetch is dropped and
								// a runnable showing the item's info is posted instead.
								e.printStackTrace();

								pendingTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Radio100070ShowTrackInfoRunnable(this, item));
								}
							}
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so an error runnable is
					// posted.
					if (handler != null)
					{
						handler.post(new Radio100070TrackInfoErrorRunnable(this));
					}
				}

				break;

			default:
				break;
		}
	}

	// audio service control

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, the activity has a playlist and the service's
		// playlist isSameAs it; most UI updates from the service are gated on this.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// "mounted" is the state Environment reports for external storage that is present with
		// read and write access.
		return "mounted".equals(state);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyMgr;

		telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		boolean hasTelephony = (telephonyMgr == null) || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	private boolean hasNewHtml(String html)
	{
		// True for a non-null value that differs from lastHtml; null always gives false.
		boolean result = html != null && !html.equals(lastHtml);
		return result;
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls back
	 * to the saved row and runs any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100070));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay runs only once both the playlist and the service exist; otherwise the flags
		// stay set for onServiceConnected to handle.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

				boolean proceed = false;

				// proceed means the service is stopped, or paused on another playlist. Example: a
				// service paused on this playlist keeps its paused position and nothing new
				// starts.
				proceed = proceed || audioService.isStopped();

				if (!proceed)
				{
					proceed = audioService.isPaused() && !isSamePlaylist;
				}

				if (proceed)
				{
					playTrack(autoPlayTrack);
				}

				// autoPlayTrack is cleared whether or not playback started, so a launch-requested
				// track is tried only once.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

				boolean proceed = false;

				proceed = proceed || audioService.isStopped();

				if (!proceed)
				{
					proceed = audioService.isPaused() && !isSamePlaylist;
				}

				if (proceed)
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending, so the method returns without touching autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * On connect, stores the service, refreshes the controls, makes sure the service and the
	 * activity share one playlist object, and then runs any autoplay the launch asked for.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}

			// if the service doesn't have a playlist, give it ours
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = DEFAULT_PLAYER_TYPE;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						// use the service's copy of the playlist
						playlist = servicePlaylist;

						audioService.playerType = DEFAULT_PLAYER_TYPE;
						audioService.setAutoStart(false);

						// The adapter is pointed at the service's copy so rows read the same
						// object the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// As in refreshList, pending autoplay runs only when the service is stopped, or
					// paused on a different playlist.
					boolean proceed = audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

					if (autoPlayTrack >= 0)
					{
						if (proceed)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						// start with the top track if autoplay was true when activity was created
						if (proceed)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Position from the AutoPlayTrack extra of a fresh launch, -1 when none; consumed by
	 * refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch that did not come from a notification; asks for track 0 once the
	 * playlist and service are both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the refresh animation should be running; saved across recreation and re-applied by
	 * onCreateOptionsMenu.
	 */
	private boolean refreshAnimating;
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Request 50 returns from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed the pending ringtone request moves
	 * on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingPermissionType != -1)
					{
						requestStoragePermission(pendingRequestCode, pendingPermissionType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the service this playlist before starting, so it plays from this list
				// even if it was on another; TRACK_INDEX is the current index, or 0 without a
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = DEFAULT_PLAYER_TYPE;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);

				playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);

				startService(playIntent);

				String eventName = getEventName();
				String activityTitleForAnalytics = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous goes to the service only when it is on this playlist; otherwise only the
			// local selection moves and the list redraws.
			if (isPlayingThisPlaylist())
			{
				Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(rewindIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent fastForwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(fastForwardIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			// SEQUENTIAL switches to SHUFFLE; any other mode, including null, switches to
			// SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// mode counts as OFF, so the first tap turns on ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * position is a playlist index and type a ringtone type of 1, 2 or 4. The checks run in order:
	 * storage mounted, a playlist present, an item at the index, not a live stream, and for type 1
	 * a device with telephony; each failure shows a toast. On success the item, folder and type go
	 * to SetRingtoneService.
	 */
	private void startSetRingtoneService(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					// do not allow selecting live feeds
					if (item.type.isLiveStream())
					{
						String typeStr = ringtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeStr);
						Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
						return;
					}

					// exit if no telephony and trying to do ringtone
					if (!hasTelephony())
					{
						if (type == 1)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent2 = new Intent(this, SetRingtoneService.class);
					intent2.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
					intent2.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent2.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent2);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// ringtoneTypeName throws for any type other than 1, 2 or 4, so even this error
			// message needs a valid type.
			String typeStr = ringtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeStr);
			Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Before API 23 no write-settings grant exists, so the check passes.
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Stores the pending request, then either asks for storage permission or, when it is already
	 * granted, starts the ringtone service at once.
	 */
	private void requestStoragePermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = type;

		int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (status != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the confirm dialog explains first
			// and its OK button issues the request with the stored code; the answer arrives in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio100070.this,
												new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPermissionType = -1;
							}
						};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);

				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);

			return;
		}

		// status == PackageManager.PERMISSION_GRANTED
		switch (requestCode)
		{
			// Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4, with
			// pendingPermissionType carrying the track position.
			case 1:
				startSetRingtoneService(pendingPermissionType, 1);
				break;

			case 2:
				startSetRingtoneService(pendingPermissionType, 2);
				break;

			case 3:
				startSetRingtoneService(pendingPermissionType, 4);
				break;

			default:
				break;
		}

		// Cleared here only on the granted path; the other paths clear them in the dialog
		// callbacks or in onRequestPermissionsResult.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Explains why write-settings access is needed; OK opens the system screen for it, while
	 * cancel or the negative button drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = type;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package: URI opens the setting for this app, and the result
								// comes back to onActivityResult as request 50.
								settingsIntent.setData(Uri.parse("package:com.ixlevan.usarock"));
								startActivityForResult(settingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Uses the same code to type mapping as requestStoragePermission; a denied or empty result
	 * starts nothing. The pending fields are reset for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted;

		switch (requestCode)
		{
			case 1:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (granted)
				{
					startSetRingtoneService(pendingPermissionType, 1);
				}
				break;

			case 2:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (granted)
				{
					startSetRingtoneService(pendingPermissionType, 2);
				}
				break;

			case 3:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (granted)
				{
					startSetRingtoneService(pendingPermissionType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0) return;

		playTrack(index);

		String eventName = getEventName();
		String activityTitleForAnalytics = getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the row position and its group id selects the action that
	 * onContextItemSelected runs: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. Track info appears only when the row has an item, and ringtone only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationSoundEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();

		// Item id -1 and unknown groups go to the base class; every handled group returns true.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						// pendingTrackItem must be set before showDialog(3), because
						// onPrepareDialog reads it to choose and start the fetch.
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				break;
			}

			case 1:
				if (ringtoneEnabled)
				{
					// Ringtone-type actions first need write-settings access on API 23 and up,
					// then storage permission; itemId, the row position, rides along as the
					// pending type.
					if (canWriteSettings())
					{
						requestStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);

						if (item != null)
						{
							String nowPlayingText = buildNowPlayingText(item);

							// A track without title or URI still shares text, built from the
							// default title.
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}

			// Downloads the track and plays it when done: a PLAY intent naming the track, playlist
			// id, manager prefix and title is wrapped in a PendingIntent for the cache service to
			// fire after the download. A PendingIntent to reload the saved playlist travels inside
			// it, each with its own code from RequestCodes.next() so they do not replace one
			// another.
			case 11:
			{
				// download the track and play it when the download is done
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;

						Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100070_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
						}

						Intent loadIntent = Radio100070_PlaylistManager.createLoadIntent(this, "Radio100070_playlist.json");
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							// With the cache service bound the call is direct; otherwise the same
							// request goes to AudioCacheService as a DOWNLOAD intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Downloads without autoplay, directly or through a DOWNLOAD intent when
						// the cache service is not bound.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.requestDownload(item.uri);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling a download needs the bound cache service; without it the action does
				// nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pauses only when the row is the current track of the playlist the service is on.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = DEFAULT_PLAYER_TYPE;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stops only when the row is the current track of the playlist the service is on.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = DEFAULT_PLAYER_TYPE;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
			{
				// Resets the row's saved progress to 0, stopping playback first when that row is
				// the one playing; the list redraws when anything changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = DEFAULT_PLAYER_TYPE;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						// Deletes the cached file, directly or through a DELETE intent when the
						// cache service is not bound.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCacheFile(item.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The visible row is saved before expanding so refreshList can scroll back to it
				// when the expanded playlist arrives.
				saveListState();
				expandPlaylist();

				String eventName = getEventName();
				String activityTitleForAnalytics = getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.share:
				String nowPlayingText = "";

				// The service's now-playing text is preferred when it has a track, skipping the
				// no_track placeholder and adding the URI of a remote track; otherwise the text is
				// built from the playlist's current item. An empty result falls back to the
				// default title.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
							!(trackTitle.equals(getString(R.string.no_track))))
					{
						String message = getString(R.string.listening_to, trackTitle);
						nowPlayingText = message;
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(sendIntent);

				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	protected static final String LIST_INDEX = "listIndex";

	/**
	 * Reads the row saved by saveListState from this activity's own preferences; 0 when none was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences person = getPreferences(0);

		if (person != null)
		{
			int index = person.getInt(LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// save row
			int row = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (row == RecyclerView.NO_POSITION)
			{
				row = 0;
			}

			SharedPreferences person = getPreferences(0);

			if (person != null)
			{
				SharedPreferences.Editor editor = person.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX, row);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());

						int index = playlist.getCurrentIndex();
						editor.putInt(CURRENT_TRACK, index);
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving here keeps the list position for the next refreshList even if the activity is
		// later destroyed.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels any track-info fetch and the blinker and drops the service reference; unbinding
		// is done in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it, and
	 * starts the refresh animation until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	public void expandPlaylist()
	{
		Intent loadIntent = new Intent("com.ixlevan.usarock.Radio100070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100070_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.folder = "Radio100070/radio_playlist_26";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();

		// The placeholder, built without resource arrays, carries folder, shuffle mode, repeat
		// mode and id to the manager through its static slot.
		Playlist loadingPlaylist = playlistBuilder.build();
		Radio100070_PlaylistManager.setLoadedPlaylist(loadingPlaylist);

		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100070_track_files);
		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100070_track_titles);
		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100070_track_descriptions);
		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100070_track_types);

		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100070_playlist.json");
		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler has no
		// savePlaylist call of its own.
		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		startRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-built playlists are reloaded on restart: an EXPANDED status expands again
		// and a SAVED status loads the file.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio100070_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 86,400,000 ms is 24 hours, passed as the saved playlist's maximum age.
				schedulePlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state, the pending fetch item, the refresh flags and the title
	 * so onCreate can rebuild them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(LAST_BAD7_HTML, lastHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll position is read only while the dialog is showing and its view
				// exists; otherwise no scroll offset is saved.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// this persists the flag that the animation should be started; it doesn't start the animation itself
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	protected static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Nothing is delayed here: the value goes out at once as MAX_AGE_MILLISECS with the playlist
	 * file name. onCreate passes 0 instead of 24 hours when track info was showing or being
	 * fetched.
	 */
	private void schedulePlaylistLoad(long delay)
	{
		long maxAge = delay;

		Intent loadIntent = new Intent("com.ixlevan.usarock.Radio100070.PlaylistManager.action.LOAD", null, this, Radio100070_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100070_playlist.json");
		loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first is still waiting for its callback.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;

				Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound)
		{
			// bindService's return value marks the cache as bound before the callback, so onStop
			// unbinds even if the connection has not arrived.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when absent; onStop unregisters and nulls
		// them, so each start registers a fresh set.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceReceiverFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
			}

		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction("com.ixlevan.usarock.Radio100070.PlaylistManager.broadcast.ERROR");

			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
			}
		}

		// Refreshes the controls from a service reference kept from an earlier start; it does
		// nothing while audioService is null.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The playlist is saved on stop only when it is manager-built, and not while the
			// manager is already saving.
			if (!Radio100070_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// Cancelling the sync here is what makes onPostExecute skip its redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null)
		{
			// Stops the position updater chain posted on the time view.
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Cached views are forgotten so they are looked up again; the null trackTitleView also
		// lets updatePlaybackUi reset the title on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Syncs title, time, updater and buttons with the service, but only while the service is on
	 * this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					// The title is copied from the service only when trackTitleView has not been
					// looked up yet; after that the broadcasts keep it current.
					if (trackTitleView == null)
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int progress = audioService.getPosition();

					if (progress != -1)
					{
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
						{
							// Removing before posting keeps a single updater chain even when this
							// runs repeatedly.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * Feature switches read by the menus: share in the options and context menus, and the three
	 * ringtone-type entries in the context menu.
	 */
	private boolean shareAction = true;

	/**
	 * Preference keys written by saveListState beside LIST_INDEX.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	private boolean shareEnabled = true;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean ringtoneEnabled = false;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
	{
		// A background of -1 keeps the controls' existing background; since -1 equals 0xffffffff
		// as an int, the same value passed as accentColor makes applyThemeColor use the toolbar
		// theme's text colour.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(accentColor);
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		String result = "Radio".toLowerCase() + "_event";
		return result;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls, the list and the restored state, decides whether launch extras request
	 * autoplay, and then either builds the playlist at once or asks the manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100070_activity_title);

		// The controls stub is replaced by the radio_controls layout; NO_ID leaves the inflated
		// root with the id from its own layout.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);

			View inflated = controlStub.inflate();
			if (inflated == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip relayout of the view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = DefaultTitles.getDefaultIndex(this);
		}

		boolean refreshNow = false;

		// Restores dialog, title, refresh and expandability state; a restored pendingTrackItem
		// sets refreshNow so the playlist is loaded with a maximum age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			refreshNow |= pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not autoplay
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, the playlist is either requested from it when
		// expandable, or built here straight from the four resource arrays and shown at once.
		if (!Radio100070_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100070_track_types, R.array.Radio100070_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = (!showingTrackInfo && !refreshNow) ? 86400000L : 0L;

				schedulePlaylistLoad(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.folder = "Radio100070/radio_playlist_26";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Radio100070_track_files,
						R.array.Radio100070_track_titles,
						R.array.Radio100070_track_descriptions,
						R.array.Radio100070_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = getClass().getName();

				playlist = playlistBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is loading, its broadcast will deliver the playlist; only
			// expandability is computed on a fresh start, and the refresh animation resumes if an
			// expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100070_track_types, R.array.Radio100070_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio100070_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		android.view.WindowManager wm = (android.view.WindowManager)
				this.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// 0xffffffff makes applyThemeColor take the text colour from the toolbar theme.
		int color = 0xffffffff;
		applyThemeColor(color);
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time view between visible and invisible, and blinkVisible flips only
	 * when the view exists. Callers that stop the blinker set the view visible again themselves.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
}
