/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it through PlaylistAdapter in
 * a RecyclerView, and drives playback by sending action intents to AudioService while bound to it
 * for state. onStart binds AudioService and AudioCacheService and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so bound-service state is set up
 * again on every start. AudioServiceReceiver updates the title, time, seek bar and play/pause
 * buttons, but only while the service's playlist is this one. Radio100055_PlaylistManager loads,
 * expands and saves expandable lists, and its broadcasts replace the playlist field and pass it to
 * the service via sync.
 */
package com.ixlevan.usarock;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles button clicks, row clicks and row context menus itself, so refreshPlaylistView creates
 * the adapter with this activity as its first three arguments.
 */
public class Radio100055 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means no title theme has been chosen yet. onCreate replaces it with
	 * DefaultTitles.getDefaultIndex, and both share actions use it to pick the fallback title when
	 * there is no track text.
	 */
	int themeIndex = -1;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent is
	 * reachable for the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * The list on screen. It stays null until onCreate builds it from resources or a
	 * PlaylistManager broadcast delivers it. onServiceConnected may swap in the service's own
	 * instance when both describe the same list, so the two then share index and state.
	 */
	private Playlist playlist;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitle;
	private TextView timeCurrent;
	private SeekBar seekBar;
	/**
	 * True while the track info dialog (id 2) is meant to be visible. It survives recreation
	 * through the bundle and is cleared by the dialog's OK and cancel handlers. When it is set at
	 * creation, onCreate requests the playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Yields "radio_event", built and lowercased on each call.
	 */
	private static String getEventName() { return ("Radio" + "_event").toLowerCase(); }

	/**
	 * -1 in both means no sound request is waiting. Request codes 1, 2 and 3 select ringtone,
	 * notification sound and alarm, and they double as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set for the index kept here.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Kept until applyThemeColor finds a toolbar theme or is given a color; actionColor is derived
	 * from themeColor there.
	 */
	private int themeColor = -536870913;
	private int actionColor = -536870913;
	/**
	 * Last text passed to setTitleText, stored even when the title view is missing. It is saved
	 * across recreation, and the Stopped handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;

	// state we recover after a rotation, etc.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched behind the progress dialog (id 3). It stays set from
	 * the context-menu choice until showTrackInfo, a failed asset open, a cancel or onDestroy
	 * clears it. While set, it is saved as a parcelable, so a recreated activity treats track info
	 * as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's URI by isNewTrackHtml; a live stream whose URI equals this value
	 * skips the network fetch. Saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastHtml;
	/**
	 * Inflated once in onCreateDialog for id 2 and kept, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * audioBound is set only by the connection callback, while bindRequested is set as soon as
	 * bindService is called. Checking both avoids binding twice before the connection arrives, and
	 * lets onStop unbind whenever a bind was requested.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;

	/**
	 * Holds bindService's result from onStart. It becomes true on connection and false on
	 * disconnection or after onStop unbinds.
	 */
	private boolean cacheBound;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Each of these flags gates both the context-menu entry added in onCreateItemContextMenu and
	 * the matching branch in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Created with the activity, so posted runnables run on the main looper. It defers dialog work
	 * until the current dialog callback has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; it stays -1 when no display is available.
	 */
	private int rotation = -1;
	/**
	 * An auto-play request is used once, by whichever of onServiceConnected and
	 * refreshPlaylistView first has both a playlist and the service. autoPlayTrack is the track
	 * from the launching intent (-1 for none), and autoPlayPending asks for track 0 when no track
	 * was given.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaylistLoader pendingRequest;
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Obtained in onCreate; all three receivers register and unregister through this local
	 * broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The refresh menu item. It is null until the menu is built, or when refresh is not offered,
	 * and showRefreshProgress expands its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh action stays in the options menu; it follows whether the playlist can be
	 * expanded.
	 */
	private boolean needsRefresh;
	/**
	 * Whether the list comes from PlaylistManager files rather than straight from resource arrays.
	 * It decides how onCreate loads the list, whether onStop saves it and whether onRestart
	 * reloads it.
	 */
	private boolean expandablePlaylist;

	/**
	 * Connects to AudioService, reconciles the service's playlist with this screen's list, then
	 * uses up any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceReference; the result may be null,
			// which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;

			updatePlayerUi();

			// A paused service should show steady time text rather than the blinking started on
			// Preparing or Stopped.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.stop();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no list receives ours without auto-starting. When it already
				// holds the same list, our field adopts the service's instance and the adapter is
				// pointed at it, so row states follow the service.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Auto-play only when the service is stopped, or paused on a different list; with
				// the service paused on this same list, mayAutoPlay is false and nothing restarts.
				// The markers are cleared even when playback does not start, so the request is
				// used only once.
				boolean mayAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			audioBound = false;
		}
	};

	/**
	 * Switches the cache service to its shared audio_cache.dat file and asks it to merge this
	 * screen's Radio100055_cache.dat. It then starts a CacheSyncTask against that state, which
	 * onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio100055_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.host = Radio100055.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingRequest = null;
		}
	};

	// toggles the visibility of the time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// A tick before the time view has been looked up changes nothing, not even blinkState.
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Builds the share text for an item. With title T, album A, artist R and year Y the result is
	 * "T (A, R, Y)"; with only an artist it is "T (R)"; with no extras it is just "T". A shareable
	 * item has " " plus its URL appended. An item without a title uses its URL alone, and an item
	 * with neither, or a null item, gives an empty result.
	 */
	private String listeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";

					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;

					text += ")";
				}
				else
					text = title;

				// Remote items carry their URL, so the shared text points to something playable;
				// items that are not remote share only the description.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				title = item.uri;
				if (title != null && title.length() > 0)
					text = item.uri;
			}
		}

		// The result is wrapped in the listening_to string. An empty result stays empty, so
		// callers can detect it and substitute the default title.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request, then does one of three things. If storage write permission is held, it
	 * sets the sound at once; otherwise it requests the permission directly, or first explains why
	 * in a confirm dialog. The permission path ends in onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(final int requestType, final int index)
	{
		pendingRequestCode = requestType;
		pendingTrackIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Both dialog buttons share one listener, so the button index decides: OK requests
				// the permission with the stored code, and anything else clears the pending
				// request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio100055.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(
					this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// A requestType other than 1, 2 or 3 sets nothing, but the pending request is still
			// cleared below.
			switch (requestType)
			{
				case 1:
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Mirrors AudioService broadcasts on this screen's controls. Every broadcast is ignored while
	 * the service's playlist is not this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the pause button, blinks the time text and resets progress
					// to 0:00 until playback actually starts.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayButtons(true);

						if (blinker != null && timeCurrent != null)
						{
							blinker.start();

							timeCurrent.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					// updatePlayerUi restarts the one-second progress updates, and blinking stops
					// so the time stays visible.
					case Playing:
						updatePlayerUi();

						updatePlayButtons(true);

						if (blinker != null && timeCurrent != null)
						{
							blinker.stop();

							timeCurrent.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayButtons(false);

						if (blinker != null)
							blinker.stop();

						// leave title and time text as they were
						break;

					// onStop may have cleared seekBar, so it is looked up again before progress is
					// reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayButtons(false);

						if (blinker != null && timeCurrent != null)
						{
							blinker.start();

							timeCurrent.setVisibility(View.VISIBLE);
						}

						// After a stop the title is blanked unless it already reads no_track. For
						// example, a stream titled "Song" shows an empty title once stopped, while
						// the no_track text stays as it was.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Without a seek bar, only the time text follows the position.
					int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while stopped gives an
				// empty title only when the title is not already no_track, which matches the
				// Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					// don't change text back to "no track" if it wasn't "no track" on last STOP
					nowPlayingText = "";
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title in place.
				String message = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (message != null)
					setTitleText(message);
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item records with the files on disk and with the
	 * service's current track, off the main thread. host must be set before execute, and the task
	 * reads host's fields from the background thread. It returns whether anything changed, so
	 * onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio100055 host;

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean changed = false;
			Playlist hostList = host.playlist;
			AudioService hostService = host.audioService;

			if (hostList != null && host.cacheService != null)
			{
				// When NetworkState.isStorageReady() returns false, no cache file counts as
				// present, so flagged entries lose their flag and unflagged DOWNLOADED entries
				// fall back to NONE.
				boolean wifi = NetworkState.isStorageReady();
				// Queued entries are sent for download only when NetworkState.isAvailable()
				// returns true.
				boolean autoDownload = NetworkState.isAvailable();

				if (hostService != null)
				{
					// we have an audio service, so the current item can be tracked too
					boolean isCurrentList = hostList.isSameAs(hostService.getPlaylist());

					// isCurrentItem matters only together with isCurrentList, so the empty
					// placeholder used while the service is on another list never marks a row as
					// current.
					AudioItem currentItem = isCurrentList
						? hostService.getCurrentItem()
						: AudioItem.empty();

					int trackCount = hostList.size();
					AudioItem item;
					String url;
					CacheItem cacheItem;
					boolean isCurrentItem;
					CacheItem.CacheState itemState;

					// isCancelled is checked before every item, so onStop's cancel ends the pass
					// early.
					for (int index = 0; index < trackCount && !isCancelled(); ++index)
					{
						if ((item = hostList.getItem(index)) != null)
						{
							url = item.uri;
							isCurrentItem = item.isSameAs(currentItem);

							// Only entries the cache service reports as downloaded are corrected;
							// other items go straight to the current-track check below.
							if (host.cacheService.isDownloaded(url))
							{
								cacheItem = host.cacheService.getCacheItem(url);

								// A flag is kept only when the named file exists at the cache
								// path; a null or empty file name counts as missing.
								if (cacheItem.flagged) // flagged
								{
									if (wifi && host.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(host.cacheService.getCachePath(cacheItem.fileName)).exists())
									{
										// flag is correct; continue
									}
									else
									{
										// file not present; unflag
										host.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) // unflagged downloaded
								{
									// An unflagged DOWNLOADED entry with a file gets its flag, and
									// one without a file is reset to NONE. Both outcomes count as
									// a change.
									if (wifi && host.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(host.cacheService.getCachePath(cacheItem.fileName)).exists())
									{
										// file present but flag not set; correct this now
										host.cacheService.setItemFlag(url, true);

										// keep status as DOWNLOADED
									}
									else
									{
										// no file present and not flagged; so mark as NONE
										host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// re-read state just in case this changed
								itemState = cacheItem.state;

								// Live streams and items that cannot be downloaded are never
								// requested, even when queued.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										host.cacheService.requestDownload(item.uri);
								}
								else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on anything other than the
									// service's current track of this list is turned into STOPPED.
									if (!isCurrentList || !isCurrentItem)
									{
										host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused. Any other service
							// state leaves the entry as it is.
							if (isCurrentList && isCurrentItem)
							{
								if (hostService.isPlaying())
								{
									if (hostService.isStreaming())
										host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (hostService.isPaused())
								{
									host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// no audio service; only the download flags are checked
					int trackCount = hostList.size();
					// Without an audio service, no playback state is mirrored; only flags and
					// DOWNLOADED entries are corrected. The continue statements skip the
					// DOWNLOADED check for flagged entries.
					AudioItem item;
					String url;
					CacheItem cacheItem;

					for (int index = 0; index < trackCount && !isCancelled(); ++index)
					{
						if ( (item = hostList.getItem(index)) != null)
						{
							url = item.uri;
							if (host.cacheService.isDownloaded(url))
							{
								cacheItem = host.cacheService.getCacheItem(url);

								if (cacheItem.flagged)
								{
									if (wifi
										&& host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(host.cacheService.getCachePath(cacheItem.fileName)).exists())
									{
										// flag is correct; continue
										continue;
									}

									host.cacheService.setItemFlag(url, false);
									changed = true;
									continue;
								}

								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifi
										&& host.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(host.cacheService.getCachePath(cacheItem.fileName)).exists())
									{
										host.cacheService.setItemFlag(url, true);

										// keep status as DOWNLOADED
									}
									else
									{
										host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService service = host.cacheService;
			}

			// Boxed because the AsyncTask is used without type parameters.
			return (Boolean)changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * A cancelled task, or a screen without a list view, skips the redraw even when entries
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && host.playlistView != null)
			{
				RecyclerView.Adapter adapter = host.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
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

	/**
	 * Applies PlaylistManager results. A loaded or expanded list replaces the field, takes shuffle
	 * from preferences and repeat OFF, and is synced to the service and redrawn. A missing list
	 * triggers expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it tests the service against the
				// previous list; a service with no list also counts as playing this one.
				boolean playingThisList = (audioService != null)
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio100055_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync runs before the redraw and the save, so when it matches the lists, the
					// service's current index and playback state are already in the new list when
					// rows are drawn and the file is written.
					sync(playlist);

					refreshPlaylistView();

					savePlaylist();

					// The new list is handed over again even when sync returned early, so a
					// service that was on the previous list follows the reloaded one.
					if (playingThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.stop();
					}
				}
			}
			else if ("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// playlist no longer exists; build a new one
				expandPlaylist();
			}
			else if ("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// playlist was expanded
				boolean playingThisList = (audioService != null)
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// Handled like PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asked for saving after expansion.
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
				Playlist loaded = Radio100055_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					sync(playlist);

					refreshPlaylistView();

					if (playingThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no list was delivered.
				hideRefreshProgress();
			}
			else if ("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only a failed expansion needs handling here, and it stops the refresh
					// spinner. An unknown status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands the given playlist to the audio service, keeping the current track where possible
	private void sync(Playlist newList)
	{
		// Nothing happens without a service or with a null list. When the service has no list, it
		// simply receives the new one.
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Both callers assign the field before calling, so playlist and newList are the
				// same object here. When the service's list neither matches it nor isSameAs it,
				// the method returns and the service keeps its own list.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newList))
						return;

					// Keeps the service's index when it still points at the service's current
					// item; otherwise it looks that item up in the new list, first as an item and
					// then by URI. Example: if index 4 no longer holds the current item and the
					// new list has it at 2, index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newList.indexOf(current);
							if (index == -1)
								index = newList.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index that isValidIndex rejects leaves the new list's current index
					// unchanged.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}

				// The new list inherits the service's playback state, so rows show the right
				// status right away.
				newList.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON list, passing maxAge in
	 * milliseconds; PlaylistManagerReceiver handles the broadcasts that report the outcome.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.ixlevan.usarock.Radio100055.PlaylistManager.action.LOAD", null,
			this, Radio100055_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100055_playlist.json");
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and select ringtone, notification or alarm,
	 * using the track index stored when the request was made. The pending request is cleared
	 * afterwards whatever the outcome, including for codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									 String[] permissions,
									 int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the controls and restores saved track info and refresh state. It reads auto-play
	 * hints from the launching intent, then either asks PlaylistManager for the list or builds it
	 * from resource arrays directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100055_activity_title);

		// The controls layout replaces the stub with inflated id NO_ID, so the inflated root keeps
		// its own id and the lookups below find play, pause, stop and the text views by theirs.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button gets a listener only if the inflated layout contains it.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// A theme index that is already set is kept; only -1 is replaced.
		if (themeIndex == -1)
			themeIndex = DefaultTitles.getDefaultIndex(this);

		boolean restoringTrackInfo = false;
		// A saved fetch item means a fetch was in flight, which counts as restoring track info
		// even if the dialog was not yet showing.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			// The refresh flags are restored so the options menu built later shows the refresh
			// action and spinner consistently.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		// Auto-play hints are read only on a fresh start, so recreation after a rotation never
		// restarts playback.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch that does not come from the notification asks to auto-play. A track from
		// AutoPlayTrack, when present, takes precedence over track 0 wherever the request is used.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When no load is running, this screen starts one: expandable lists go through
		// PlaylistManager, and others are built synchronously from resources.
		if (!Radio100055_PlaylistManager.isLoading(this))
		{
			expandablePlaylist = Playlist.isExpandable(this, R.array.Radio100055_track_types, R.array.Radio100055_track_files);

			if (expandablePlaylist)
			{
				needsRefresh = true;
				// 86400000 milliseconds is 24 hours. While track info is showing or being
				// restored, the load is requested with max age 0 instead.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo)
					? 86400000L
					: 0L;

				loadPlaylist(maxAge);
			}
			else
			{
				// Built with shuffle from preferences, repeat OFF and this class's name as its id,
				// the same settings expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio100055/radio_playlist_11";

				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio100055_track_files,
					R.array.Radio100055_track_titles, R.array.Radio100055_track_descriptions,
					R.array.Radio100055_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();

				playlist = resources.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running. Only a fresh start recomputes the flags, and the spinner
			// is shown again if the running load is an expansion.
			if (savedInstanceState == null)
			{
				expandablePlaylist = Playlist.isExpandable(this, R.array.Radio100055_track_types, R.array.Radio100055_track_files);
				needsRefresh = expandablePlaylist;
			}

			if (Radio100055_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The default display may be unavailable, in which case rotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks for the color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button index; dismissing the
	 * dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	/**
	 * A null or empty message shows nothing; a single Toast instance is reused and its text
	 * replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Radio100055.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 selects the toolbar theme's text color, so opaque white, which is also -1 as an int,
	 * cannot be requested explicitly. actionColor is the theme's tint of that color. The play,
	 * pause and stop icons and both text views take themeColor.
	 */
	private void applyThemeColor(int wantedColor)
	{
		if (wantedColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			themeColor = wantedColor;
		}

		actionColor = themeColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			actionColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The text is stored before the view lookup, so it reaches the saved bundle even while the
	 * controls are not inflated.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setText(text);
	}

	/**
	 * Does nothing unless the service is playing this list. The title is fetched only when
	 * trackTitle is null, which playTrack and onStop arrange. While playing, any earlier post of
	 * the progress updater is removed before a new one is posted one second ahead.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitle == null)
					setTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying())
				{
					if (timeCurrent != null)
					{
						timeCurrent.removeCallbacks(progressUpdater);
						timeCurrent.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * True only when the service exists, a list exists, and isSameAs accepts the service's list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes the seek bar and time text from the service position and, while playing, reposts
	 * itself after 1000 ms, through the seek bar when there is one and through the time view
	 * otherwise. A position of -1 shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrent.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTimeText(String text)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	/**
	 * The list's current index is set even when nothing can be played. Playing needs both an
	 * adapter item at index and the service. The play intent carries the index, trackTitle is
	 * cleared so updatePlayerUi reads the title again, and the service is bound if it was not
	 * already.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(
				audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitle = null;

			if (!audioBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores a freshly built list in PlaylistManager before starting the expand request, which
	 * names the resource arrays and the file and asks for the result to be saved. The spinner
	 * shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.ixlevan.usarock.Radio100055.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio100055_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio100055/radio_playlist_11";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio100055_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100055_track_files);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100055_track_titles);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100055_track_descriptions);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100055_track_types);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100055_playlist.json");
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then restores the saved
	 * scroll row.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100055);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// Auto-play is consumed here when the service was already bound before the playlist
		// arrived. Playback starts only if the service is stopped or is paused on another list.
		// The markers are cleared either way, so there is a single chance to auto-play.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingThisList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingThisList))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * A shared preference file for the shuffle and repeat modes; the scroll row uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the mode comes from our list, then from the
	 * service, then defaults to SEQUENTIAL. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Changes our list and whatever list the service holds, then persists the choice with commit,
	 * which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service gets the mode through its setter rather than by editing its list, and the choice
	 * is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Falls back to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// we need to find the first *fully* visible row because that's the
			// one we want to restore, and not necessarily the first visible row
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// With a list present, its playback state name and current index are written
					// as well.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
	 * and item ids carry the row index, which onContextItemSelected reads back. An invalid row
	 * gets no menu at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		final Playlist list = this.playlist;

		if (list != null && list.isValidIndex(itemIndex))
		{
			AudioItem item = list.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtones also need telephony, so devices without phone service never see that
			// entry.
			if (canSetRingtone && hasPhoneService())
				menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (canSetNotificationSound)
				menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (canSetAlarm)
				menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this); // API level 23+

		// everybody at API level < 23 has permission by default
		return true;
	}

	/** @return false if external storage is not mounted, else true */
	private static boolean isStorageMounted()
	{
		// Only MEDIA_MOUNTED counts, so read-only media returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks storage, playlist and item in turn, and each failure gives its own toast. Live
	 * streams cannot become sounds, and ringtones need phone service. Otherwise SetRingtoneService
	 * receives the item, the list's folder and the RingtoneManager type.
	 */
	private void setSound(int index, int which)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(which)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// check if we have telephone service
						if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", which);

						startService(intent);
					}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller in this class passes one of the three RingtoneManager types handled here.
	 */
	private String soundTypeName(int which)
	{
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
		}
	}

	/**
	 * Id 2 fills the track info view from the trackInfo fields; id 3 starts fetching info for
	 * trackInfoItem while its progress dialog shows.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title);

					textView.setText(text);
				}

				View heading, line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each optional section shows its heading, divider and text together when its
				// field is non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Live streams fetch stream status, assets are read through an asset file descriptor,
			// and other items are fetched remotely. Each task reports to a callback that holds
			// this activity and the item.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URI equals lastHtml skips the fetch and shows the dialog
					// with StreamStatus.empty(), which showTrackInfo treats as having no status.
					if (isNewTrackHtml(item.uri))
					{
						trackInfoItem = item;

						RemoteTrackInfoTask.ResultListener callback = new Radio100055StreamStatusListener(this, item);

						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamStatus.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					TrackInfoCallback callback = new Radio100055TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.uri;
							// Asset paths are relative to the list's folder, and fall back to the
							// same folder the playlist builders use.
							String folder = (playlist != null) ? playlist.folder : "Radio100055/radio_playlist_11";
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;

							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// The fallback is posted so that it runs after the dialog being
							// prepared has been shown.
							if (handler != null)
							{
								// The task and item were cleared first, so a later cancel or save
								// no longer refers to them.
								handler.post(new Radio100055ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no item there is nothing to fetch, so an error runnable is posted instead.
				if (handler != null)
				{
					handler.post(new Radio100055TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Null never counts as new.
	 */
	private boolean isNewTrackHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2. With stream status, a song title S is added to item
	 * title T as T, two line separators, then S. The status block lists online state, listeners,
	 * peak, maximum and bitrate on separate lines. Artist, album and year are emptied so those
	 * sections hide.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		// fill in the track info fields and show the dialog
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					String infoText = "";
					// This is an identity comparison, so only the shared StreamStatus.empty()
					// instance counts as no info. A description, when present, is added below the
					// title after a blank line.
					if (info != null && info != StreamStatus.empty())
					{
						String newLine = System.getProperty("line.separator");

						String title = (info.getSongTitle().length() > 0)
							? (item.title + newLine + newLine + info.getSongTitle())
							: (item.title);

						trackInfoTitle = title;

						String status = (info.online != 0)
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);

						StringBuilder bldr = new StringBuilder();
						bldr.append(status);
						bldr.append(newLine);
						bldr.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						bldr.append(newLine);
						bldr.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						bldr.append(newLine);
						bldr.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						bldr.append(newLine);
						bldr.append(getString(R.string.metadata_bitrate, info.bitrate));
						infoText = bldr.toString();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the dialog's
	 * scroll view only while track info is showing; otherwise no offset is saved and onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The fetch item is saved only while a fetch is pending.
		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);

		bundle.putString("LastBad7Html", lastHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", expandablePlaylist);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Pause replaces play only when the service is playing this list, and play shows in every
	 * other case. The stop button is left alone.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean isActive = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(isActive ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(isActive ? View.VISIBLE : View.GONE);
	}

	/**
	 * Play, pause and stop act only when the service is bound; without it the click does nothing.
	 * Previous and next go to the service when it is playing this list, and otherwise just move
	 * the list's own index and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());

					// Starts at the list's current index, or at 0 when there is no list.
					intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass()));

					return;
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));

					return;
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass()));

					return;
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass()));

					return;
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				return;
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Without a list the cycle starts from OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;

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

				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Id 2 builds the track info dialog around the view kept in trackInfoView; id 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;

			case 3:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				dialog = gettingInfoDialog;

				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// removeDialog discards the cached dialog, so the next request for id 3
						// builds it afresh.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Set from the toolbar swatch and used as the controls' background.
	 */
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A vibrant color of -1 means no swatch color, which leaves the controls' background as it is.
	 * The alternate color is passed on, so -1 there falls back to the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int alternateColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout columnLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (columnLayout != null)
				columnLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(alternateColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100055_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Binds AudioService only when no bind is pending, binds the cache service, and registers each
	 * receiver only if it is not already registered, so repeated starts do not register twice.
	 * updatePlayerUi then reflects a service that is already connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent(
				"com.ixlevan.usarock.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usarock.Radio100055.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlayerUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless PlaylistManager is busy saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters all three receivers. The title and seek
	 * bar references are dropped, so they are looked up again after a restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (expandablePlaylist && !Radio100055_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound || bindRequested)
		{
			this.unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updates start again through updatePlayerUi once the service reconnects.
		if (timeCurrent != null)
			timeCurrent.removeCallbacks(progressUpdater);

		trackTitle = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels any info fetch and stops the blinking before the activity goes away; audioService is
	 * cleared here rather than in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (blinker != null)
			blinker.stop();

		super.onDestroy();
	}

	/**
	 * The scroll row is saved on every pause, so restoreScrollPosition can return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * For an expandable list, the saved PlaylistManager status decides: EXPANDED runs the
	 * expansion again, SAVED reloads with a 24-hour max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (expandablePlaylist)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio100055_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	private void savePlaylist()
	{
		// save the playlist
		Intent intent = new Intent(
			"com.ixlevan.usarock.Radio100055.PlaylistManager.action.SAVE", null,
			this, Radio100055_PlaylistManager.class);
		// The intent carries only the file name; the list itself is handed over through
		// setCurrentPlaylist just before the request starts.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100055_playlist.json");

		Radio100055_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Before the menu item exists, the request is remembered in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean synchronous = false;
		if (refreshItem != null)
		{
			synchronous = true;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		if (synchronous)
		{
			refreshPending = false;
		}
		else
		{
			refreshPending = true; // try again in onCreateOptionsMenu()
		}
	}

	/**
	 * Clears refreshPending too, so a hidden spinner is not replayed when the menu is built.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshPending = false;
	}

	/**
	 * Item ids hold the row index and group ids the action; an id of -1 goes to super. Sound
	 * groups first need write-settings access on API 23 and above, then storage permission. Every
	 * handled group returns true even when its conditions block the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (canSetRingtone)
					{
						if (canWriteSettings())
							setSoundWithPermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;

				case 2:
					if (canSetNotificationSound)
					{
						if (canWriteSettings())
							setSoundWithPermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;

				case 3:
					if (canSetAlarm)
					{
						if (canWriteSettings())
							setSoundWithPermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;

				case 4:
					if (canShare)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem clickedItem = playlist.getItem(index);
							if (clickedItem != null)
							{
								// An item that yields no share text falls back to the default
								// title from DefaultTitles.
								String text = listeningText(clickedItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeIndex));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem itemToGetTrackInfoFor = playlist.getItem(index);
						if (itemToGetTrackInfoFor != null)
						{
							trackInfoItem = itemToGetTrackInfoFor;
							// onPrepareDialog for id 3 starts the fetch for trackInfoItem, so it
							// must be set before showDialog.
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem itemToListenTo = playlist.getItem(index);
						if (itemToListenTo != null && itemToListenTo.isDownloadable() && !itemToListenTo.type.isLiveStream())
						{
							// A local request code, separate from the field of the same name. Two
							// fresh codes from RequestCodes keep the two PendingIntents distinct,
							// because PendingIntents with the same code and equivalent intents are
							// shared.
							final int pendingRequestCode = RequestCodes.next();

							Playlist list = playlist;
							String title = itemToListenTo.title;

							Intent audioIntent = new Intent(
								"com.ixlevan.usarock.audio.action.PLAY", null,
								this, AudioService.class);
							audioIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
							audioIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

							if (list != null)
								audioIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", list.id);

							audioIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100055_PlaylistManager.getPrefsName());

							if (title != null && !title.isEmpty())
								audioIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);

							Intent activityIntent = Radio100055_PlaylistManager.createLoadIntent(this, "Radio100055_playlist.json");

							audioIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), activityIntent, 0));

							// The wrapped PLAY intent goes with the download request. It goes to
							// the bound cache service when there is one, and otherwise travels
							// through a DOWNLOAD intent with AUTOPLAY set.
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, audioIntent, 0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(itemToListenTo.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent(
										"com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", itemToListenTo.uri);
									intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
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

				case 12:
					if (playlist != null)
					{
						AudioItem itemToCache = playlist.getItem(index);
						if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.requestDownload(itemToCache.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", itemToCache.uri);
								intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem itemToCancel = playlist.getItem(index);
						if (itemToCancel != null)
							cacheService.cancelDownload(itemToCancel.uri);
					}
					break;

				case 14:
				case 15:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when this list is the service's list and the row
						// is its current track.
						boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (canPause)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass()));
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (canStop)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass()));
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						// The track is reset only when this list is playing and the row is its current track.
						// Otherwise just the cached progress is zeroed, and only if the cache
						// service is bound.
						boolean changed = false;
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (cacheService != null)
								cacheService.setItemProgress(playlist.getItemUri(index), 0);

							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem itemToDelete = playlist.getItem(index);
						if (itemToDelete != null)
						{
							// The cache file is deleted through the bound service when available,
							// and otherwise through a DELETE intent.
							if (cacheService != null)
								cacheService.deleteCacheFile(itemToDelete.uri);
							else
							{
								Intent intent = new Intent(
									"com.ixlevan.usarock.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", itemToDelete.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Share becomes an always-visible action. Refresh is kept only when needsRefresh is set, and a
	 * pending spinner request is replayed once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle items leave handled false, so super also sees them. Repeat items count as handled
	 * only when a list exists.
	 */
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
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll row is saved before expanding so the rebuilt list can return to it.
				saveScrollPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
				handled = true;
				break;

			case R.id.share:
				String text = "";

				// The share text prefers the service's now-playing title (unless it is no_track)
				// plus the URL of a remote current item. Failing that, it uses the list's current
				// item through listeningText, and then the default title.
				if (audioService != null && audioService.hasTrack())
				{
					// we have a current track
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						// we have a non-empty title
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";

						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = listeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);

				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the pending sound request. After confirmation it opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles; declining
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingRequestCode = type;
		pendingTrackIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usarock"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Code 50 is the return from the write-settings screen. If access was granted and a request is
	 * still pending, it continues into setSoundWithPermission, which may still ask for storage
	 * permission; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
