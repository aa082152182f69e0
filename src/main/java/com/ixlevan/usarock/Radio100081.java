/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that list
 * in step with a bound AudioService for playback and a bound AudioCacheService for downloads. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio100081_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Both services are bound in onStart and unbound in onStop, and the three
 * receivers are registered and unregistered in the same pair of callbacks. The playlist,
 * audioService and audioCacheService fields are the shared state; CacheSyncTask reads them on a
 * background thread. Row context menus offer track info dialogs, sharing, downloads and setting a
 * track as a ringtone, notification or alarm sound, each with its own permission flow.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener; refreshList passes this activity to PlaylistAdapter three times, once for
 * each role.
 */
@SuppressWarnings("deprecation")
public class Radio100081 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean verboseLogging = true;

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop, so UI updates
	 * only arrive while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service's playlist is this activity's
			// playlist, so playback started from another screen leaves this screen's controls
			// alone.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the extra is missing or names no PlaybackState constant,
				// so the service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state) {
				// Preparing shows the service's now-playing text, resets the seek bar and clock to
				// zero and shows the pause button; updatePlayPauseButtons checks again that this
				// playlist is the one playing.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetPlaybackProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared on stop unless it currently reads the no_track text, so
					// that placeholder stays on screen after stopping.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// syncPlayerUi restarts the one-second progressUpdater chain, so the clock
					// starts ticking again once playback resumes.
					syncPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused the clock blinks; any other state calls stopBlinking to make
					// the clock visible again.
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws all rows so each row's play indicator follows the
				// service. recyclerView is set in onCreate and never cleared, so it is not
				// null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is set to null in onStop and is only found again by
				// resetPlaybackProgress, so this branch often only updates the clock text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes no_track. When the service is stopped and the
				// title is not already no_track, a blank title is shown instead of the new text.
				String title = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text; a broadcast without a message changes
				// nothing.
				String msg = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
	 * and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist yet
				// or holds one that is the same as the old list, meaning the new list should be
				// handed over.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Shuffle is read from the old list (or the service, or SEQUENTIAL) before the
				// swap so the user's choice carries over; repeat is reset to OFF on every load.
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager publishes its result through this static holder, which
				// expandPlaylist and savePlaylist also write to.
				Playlist newPlaylist = Radio100081_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the field already points at the new list, so
					// syncServicePlaylist sees playlist and newPlaylist as the same object.
					syncServicePlaylist(playlist);
					refreshList();
					// The freshly loaded list is written back through the manager, which stores it
					// under the same JSON file name.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							// Blink the time while paused
							startBlinking();
						}
					}
				}
			} else if ("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a stored list, the list is rebuilt by expansion,
				// which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case, but no save is sent because expandPlaylist
				// already asked the manager to save after expanding; the spinner stops even if no
				// playlist arrived.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio100081_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, so it must name a PlaylistStatus
				// constant; only ERROR_EXPANDING needs a reaction, stopping the spinner.
				String msg = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (msg != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with what the audio
	 * service is playing. Started from cacheConnection once the cache files are loaded and
	 * cancelled in onStop; the activity field must be set before execute because doInBackground
	 * dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio100081 activity;
		// Taken on the main thread when the task is created, as the main thread may replace or
		// clear the activity's fields while the loop runs.
		final Playlist syncPlaylist = playlist;
		final AudioService syncService = audioService;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned, so onPostExecute skips the redraw.
			if (syncPlaylist != null && activity.audioCacheService != null) {
				// Both conditions are read once per run, so a storage or network change during the
				// loop is only seen on the next run.
				boolean keepCached = NetworkState.isStorageReady();
				boolean autoDownload = NetworkState.isAvailable();
				if (syncService != null) {
					boolean isActive = syncPlaylist.isSameAs(syncService.getPlaylist());
					// When the service plays another list, the empty item makes isCurrent false
					// for every row, so no row gets a playback status.
					AudioItem currentAudioItem = isActive ? syncService.getCurrentItem() : AudioItem.empty();
					int count = syncPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentAudioItem);
						if (activity.audioCacheService.isDownloaded(uri)) {
							// Fix any files that have been lost
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A flagged item loses its flag when storage is not ready or its file
							// is gone, so the list stops showing a missing file as cached.
							if (cacheItem.flagged) {
								if (!(keepCached && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when autoDownload is true, and
							// never for live streams or items that are not downloadable.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Auto-download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Did we stop playing before we could set the status appropriately?
								if (!isActive || !isCurrent) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current row of the active list mirrors the service: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped service leaves the
						// status as it is. This runs whether or not the item is downloaded.
						if (isActive && isCurrent) {
							if (syncService.isPlaying()) {
								if (syncService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (syncService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run. Example: a flagged
					// item whose file exists hits continue with no change, while an unflagged
					// DOWNLOADED item with its file present is flagged and sets changed.
					int count = syncPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							// Fix any files that have been lost
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.flagged) {
								if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the main thread after the loop; the list redraws only when the task was not
			// cancelled and at least one record changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * True while the track info dialog (id 2) is open; saved across recreation and used in
	 * onCreate to choose an unlimited playlist age.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog; an empty or null field hides its heading, ruler and
	 * text in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It can be replaced by the manager's result or by the service's
	 * own instance on connect, so both may then share one object and its cursor.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * -1 means not yet chosen; onCreate fills it from DefaultTitles.getDefaultIndex, and it is
	 * passed to DefaultTitles.getTitle for the fallback share text.
	 */
	int accentColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * The sound request code (1, 2 or 3) and track position waiting for a permission; -1 in both
	 * means nothing is pending, and every outcome path resets them to -1.
	 */
	private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int textColor = -536870913;
	private int altTextColor = -536870913;
	/**
	 * serviceBound is only true once the connection arrives, while bindRequested is true from the
	 * bindService call; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService until the connection arrives, then true; it keeps onStart
	 * from binding twice.
	 */
	private boolean cacheBound;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not started from a notification; consumed once by whichever of
	 * refreshList or the service connection runs with both a playlist and a service.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false, canShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there and may touch
	 * views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * Null when the options menu has no refresh item or is not built yet; the spinner methods
	 * check this.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * The item whose info is being fetched for the progress dialog (id 3); it is parcelled across
	 * recreation so the fetch is started again.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewFailedUrl to skip a stream status fetch for the last URL that failed;
	 * volatile so a write from another thread is seen here.
	 */
	volatile String lastFailedUrl;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no track is asked for,
	 * and it is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100081_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission for the system
		// write-settings screen. If the user granted the right there, the pending action continues
		// in setTrackAsSound, which then checks the storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					setTrackAsSound(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// The playlist is handed to the service before the play intent, so the service
				// plays this list, starting at its current index or 0 when there is no playlist.
				// Nothing happens until the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
					playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list it moves tracks itself; otherwise only the
				// list's own cursor moves and the rows redraw, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio100081.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio100081.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Menu item ids carry the playlist position (see onCreateItemContextMenu), and the group
		// id picks the action.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			// Group 6 stores the row's item and opens dialog 3, whose onPrepareDialog starts the
			// info fetch.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						pendingTrack = item2;
						showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
			case 1:
				// Groups 1 to 3 need the system write-settings right; without it the user is first
				// asked to grant it, and the group number doubles as the request code.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setTrackAsSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setTrackAsSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setTrackAsSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Builds a plain-text share of the row's item, falling back to the default title
				// text when the item gives no text.
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String message = formatNowPlaying(item2);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Radio100081.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio100081.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Downloads the track and plays it when done. The cache service fires
						// autoplayAction, which plays this position in this playlist; a fresh
						// request code keeps each PendingIntent distinct, since Android does not
						// compare extras when matching PendingIntents.
						int downloadId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String lockScreenTitle = item2.title;
						Intent autoplayIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoplayIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100081_PlaylistManager.getPrefsName());
						if (lockScreenTitle != null && !lockScreenTitle.isEmpty()) {
							autoplayIntent.putExtra("com.ixlevan.usarock.extra.TITLE", lockScreenTitle);
						}
						// A second PendingIntent lets the audio service ask the manager to load
						// this playlist's JSON file before playing.
						Intent playlistLoadIntent = Radio100081_PlaylistManager.buildLoadIntent(this, "Radio100081_playlist.json");
						autoplayIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent autoplayAction = PendingIntent.getService(this, downloadId, autoplayIntent, 0);
						if (autoplayAction != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, autoplayAction);
							} else {
								Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", autoplayAction);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Plain download without autoplay, skipped for live streams and items that are
					// not downloadable.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						Intent downloadIntent;
						if (audioCacheService == null) {
							downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.requestDownload(item2.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop only act when the row is the service's current track in this same
				// playlist, and they turn auto-start off first.
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Resets the saved progress of the row to 0. If the row is playing in this list,
				// playback stops first; otherwise a bound cache service is needed. The rows redraw
				// only when a reset happened.
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the row's cached file, directly through a bound cache service or by a
				// DELETE intent otherwise.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						Intent deleteIntent;
						if (audioCacheService == null) {
							deleteIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCacheFile(item2.uri);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else because onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100081_activity_title);
		// Inflates the radio controls into the stub; NO_ID lets the inflated root keep the id from
		// its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Used without a null check here and in later methods, so the audio_main layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = DefaultTitles.getDefaultIndex(this);
		}

		boolean showingDialog = false;
		// Restores dialog, title and spinner state saved in onSaveInstanceState; a saved
		// pendingTrack means the info progress dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		// Intent extras are read only on a fresh start, so a recreated activity does not replay
		// auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: opened from the launcher gives true; opened from a notification or recreated
		// after rotation gives false.
		autoStartPending = savedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding this list, no new request is sent; the
		// result arrives through PlaylistManagerReceiver, and only the spinner state is set here.
		boolean isLoading = Radio100081_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100081_track_types, R.array.Radio100081_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 when a dialog was open and 24 * 60 * 60 * 1000 = 86,400,000
				// ms otherwise; the refresh action is enabled for expandable lists.
				loadPlaylist(
						showingTrackInfo || showingDialog ?
						0: // Unlimited
						24 * 60 * 60 * 1000); // 24 hours
			} else {
				// A list that cannot be expanded is built at once from the resource arrays, with
				// no manager round trip, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio100081/radio_playlist_37";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Radio100081_track_files,
						R.array.Radio100081_track_titles,
						R.array.Radio100081_track_descriptions,
						R.array.Radio100081_track_types
					);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100081_track_types, R.array.Radio100081_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100081_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation time is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor resolve the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so a closed dialog
		// is not restored after recreation.
		case 2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int userChoice) {
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, onClickListener);
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(onCancelListener);
				dialog = builder.create();
				break;
			}
		// Dialog 3 waits for the info fetch. Cancelling stops the task and removes the dialog, so
		// the next showDialog(3) builds a new one and runs onPrepareDialog again.
		case 3: {
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				};
				pdialog.setOnCancelListener(onCancelListener);
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set; a spinner asked for before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled and the service reference is dropped so no late callback uses
		// this activity's state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String shareBody = "";
			// Share text prefers the service's now-playing text with the URI of a remote item, for
			// example "listening_to(Title) uri"; otherwise the list's current item; otherwise the
			// default title.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareBody = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (shareBody.length() > 0) {
						shareBody += " ";
					}
					shareBody += item2.uri;
				}
			} else if (playlist != null) {
				int ix = playlist.getCurrentIndex();
				if (ix != -1) {
					shareBody = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (shareBody.length() == 0) {
				shareBody = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before expanding so the list can return to it when
				// the new list arrives.
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// handled stays false after the shuffle change, so super.onOptionsItemSelected still sees
		// these items.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when there is a playlist; otherwise the
			// superclass gets the item.
			if ((handled = (playlist != null))) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if ((handled = (playlist != null))) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			}
			break;
		case R.id.repeat_mode_all:
			if ((handled = (playlist != null))) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// The superclass is consulted only for items not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll position and play state are stored each time the activity leaves the
		// foreground.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog2) {
		super.onPrepareDialog(id, dialog2);

		switch (id) {
		case 2:

			// Each info field shows its heading, ruler and text together, or hides all three when
			// the field is empty or null.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(R.string.track_has_no_title);
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistRuler = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistRuler != null) {
						artistRuler.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistRuler != null) {
						artistRuler.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumRuler = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumRuler != null) {
						albumRuler.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumRuler != null) {
						albumRuler.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearRuler = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearRuler != null) {
						yearRuler.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearRuler != null) {
						yearRuler.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRuler = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastRuler != null) {
						shoutcastRuler.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastRuler != null) {
						shoutcastRuler.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRuler = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionRuler != null) {
						descriptionRuler.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the description text is laid
							// out; scrolling before layout would be clamped.
							scrollView.post(
								new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
								);
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionRuler != null) {
						descriptionRuler.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Chooses how to fetch info: live streams use StreamInfoTask unless the URL is the
			// last one that failed, assets read a file descriptor, and other items use
			// RemoteInfoTask.
			final AudioItem pending = pendingTrack;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// For the last failed URL the dialog opens at once with an empty stream status
					// instead of retrying.
					if (!isNewFailedUrl(pending.uri)) {
						showTrackInfo(pending, StreamStatus.empty());
					} else {
						pendingTrack = pending;
						RemoteTrackInfoTask.ResultListener callback = new Radio100081StreamStatusListener(this, pending);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(pending.uri);
					}
				} else {
					pendingTrack = pending;
					TrackInfoCallback callback = new Radio100081TrackInfoCallback(this, pending);
					if (pending.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String path = pending.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Example: folder "Radio100081/radio_playlist_37" and URI
								// "track.mp3" give the asset path
								// "Radio100081/radio_playlist_37/track.mp3".
								path = folder + '/' + path;
							}
							AssetFileDescriptor fd = Radio100081.this.getAssets().openFd(path);
							assetInfoTask.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, no task runs and the info dialog is
							// shown with the item's own fields via a posted runnable.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							// Unable to load file description
							if (handler != null) {
								handler.post(new Radio100081ShowTrackInfoRunnable(this, pending));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(pending.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is closed and the info dialog opens
				// with artist, album, year and stream status cleared; title and description keep
				// their last values.
				if (handler != null) {
					handler.post(
						new Runnable() {
							public void run() {
								removeDialog(3);
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch (requestCode) {
		case 1:
			// Storage permission results from setTrackAsSound come back with request code 1, 2 or
			// 3; only the first grant result is checked. The pending values are cleared for every
			// request code.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a stop, an expandable list follows the manager's last status: EXPANDED triggers a
		// new expansion, SAVED reloads the file with a 24-hour limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio100081_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(
					24 * 60 * 60 * 1000); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingTrack is stored only while an info fetch is running; onCreate treats its presence
		// as an open progress dialog.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so the same spot is shown after
		// recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bindService while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			// The cache connection loads the cache files and starts CacheSyncTask once it arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Receivers are created and registered once per start; onStop unregisters them and
			// sets them back to null.
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100081.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Updates the player controls at once if the service was already connected.
		syncPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio100081_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when either flag is set, which also covers a bind that was asked for but not yet
		// connected.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops blinking and the progress chain, then drops cached views so later calls look them
		// up again.
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// bgColor -1 means no swatch color, so the controls keep their background; the text color
		// is applied either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Item ids are the row position and group ids match the cases in onContextItemSelected;
		// the ringtone entry appears only on devices with phone support.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other row starts playing that track.
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * ServiceConnection for the audio service's connection with this activity
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;

			// The binder carries a reference to the service instance, so methods are called on it
			// directly.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// Blink the time while paused
					startBlinking();
				}
			}
			// An empty service gets this list; a service already holding the same list is adopted
			// instead, so the activity, adapter and service share one list object and its cursor.
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(current)) {
					playlist = current;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}

				// Auto-play is allowed when the service is stopped, or paused on another playlist.
				// Example: paused on this same list gives false, so reopening the screen does not
				// restart the track.
				boolean canAutoPlay = audioService.isStopped()
					|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit AutoPlayTrack wins over the plain auto-start of track 0; both are
				// consumed once, whether or not playback began.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}
		// Only the flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The shared cache file is loaded and this activity's own cache file is merged into it
		// before the sync task starts, so the task sees merged records.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile(audioCacheFileName);
			audioCacheService.mergeCacheFile("Radio100081_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio100081.this;
			cacheSyncTask.execute();
		}
		public void onServiceDisconnected(ComponentName className) {
			// playlistLoader is set to null when the cache service disconnects.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			// Each tick swaps the clock between visible and invisible; stopBlinking makes it
			// visible again.
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}});

	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while the service is playing, so the chain ends by
		// itself after pause or stop. A position of -1 shows 0:00.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", artist "Band" and album "Live" with URI u
	 * give "Song (Band, Live) u". Without a title only the URI is used, and with neither the text
	 * is empty. A non-empty result is wrapped in listening_to.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// Only artist and year give "Song (Band, 1999)"; only year gives "Song (1999)".
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime write-settings check, so the right counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		// Without a telephony manager the device counts as phone-capable.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpinner() {
		// If the refresh item does not exist yet, the request is remembered and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Only acts once the clock view was found; making it visible again undoes a blink that
		// left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetPlaybackProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid messages replace each other instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder;
		AlertDialog alert;
		builder = new AlertDialog.Builder(Radio100081.this);
		// The same click listener handles OK and cancel, so callers switch on which to tell them
		// apart.
		builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			;
		alert = builder.create();
		alert.show();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int track) {
		// Pending values are stored first. OK opens the system write-settings screen for this
		// package with request code 50, answered in onActivityResult; any other button or cancel
		// clears them.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usarock"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}});
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			// A playing state is shown only when the service plays this list; exactly one of play
			// and pause stays visible.
			isPlaying = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewFailedUrl(String url) {
		// True for a non-null URL that differs from lastFailedUrl; a null URL gives false. The
		// field itself is not changed here.
		if (url != null && !url.equals(lastFailedUrl)) {
			return true;
		}
		return false;
	}

	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the
		// service's cache path.
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void setTrackAsSound(final int requestCode, final int position) {
		// Storage permission is needed first; without it the request goes to the system, after a
		// rationale dialog when Android asks for one, and the result arrives in
		// onRequestPermissionsResult. With permission the sound is set at once and the pending
		// values are cleared.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}};
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio100081.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		switch (requestCode) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void applyToolbarColor(int textColor) {
		// -1 means take the text color from the toolbar theme; altTextColor is the theme's tint of
		// that color, or the same color when no theme is found.
		if (textColor == -1) {
			int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
		} else {
			this.textColor = textColor;
		}
		this.altTextColor = this.textColor;
		int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			this.altTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorTheme), this.textColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN draws the icons in the text color while keeping their shape.
			playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.textColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int position, int ringtoneType) {
		// Each failed check shows a toast: no external storage, no playlist, bad position, live
		// stream, or a ringtone on a device without phone support.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position):
						null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtone);
						} else {
							Toast.makeText(Radio100081.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
						Toast.makeText(Radio100081.this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio100081.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio100081.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio100081.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void playTrack(int position) {
		// The list cursor moves first, so the service starts from this track once it gets the
		// list.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes syncPlayerUi set the title again, since it only
			// sets the title when that view is null.
			trackTitleView = null;
			// When not yet bound, the play intent is also used to bind, and the connection
			// callback then updates the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the text so it survives recreation even before the view exists.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String soundTypeName(int ringtoneType) {
		int titleResourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			titleResourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			titleResourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			titleResourceId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used by setAsSound are accepted; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(titleResourceId);
	}

	private static String eventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		// Clears the running task, then posts the dialog change to the main-thread handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					public void run() {
						removeDialog(3);
						setStreamTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewFailedUrl(item.uri);
					}
				});
		}
	}

	private void setStreamTrackInfo(AudioItem item, StreamStatus info) {
		if (info != null && info != StreamStatus.empty()) {
			String nl = System.getProperty("line.separator");
			// Example: station "Radio" and song "Hit" give "Radio", two line breaks, then "Hit";
			// the stream block lists online status, listeners, peak, maximum and bitrate on
			// separate lines.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
				getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
				getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the loaded playlist to the audio service, keeping its current track if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.prepare();
				// playlist here usually equals the field, so the index search runs when the
				// service plays a list that only isSameAs the new one. Example: the service's item
				// sat at index 4 in the old list and sits at 2 in the new one, so the new cursor
				// becomes 2.
				if (!playingList.matches((Object)playlist)) {
					// A service playing an unrelated list is left untouched.
					if (!playingList.isSameAs(newPlaylist)) {
						return;
					}
					int index = playingList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playingList.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before the hand-over so its rows
				// show the right status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Both the activity's list and the service's list get the mode, and it is saved under
		// PLAYLIST_MODE; commit writes synchronously.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service sets its own repeat mode; the choice is saved under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100081_PlaylistManager.class);
		// The manager's current playlist is seeded with the folder, modes and id; the resource
		// array ids travel as extras, and the manager saves to the JSON file after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio100081/radio_playlist_37";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio100081_PlaylistManager.setCurrentPlaylist(expander.build());
		intent
		.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100081_track_files)
		.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100081_track_titles)
		.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100081_track_descriptions)
		.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100081_track_types)
		.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100081_playlist.json")
		.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
		;
		startService(intent);
		startRefreshSpinner();
	}

	// Attaches the playlist to the list and handles a pending auto-play
	private void refreshList() {
		if (recyclerView == null) return;
		// The first call creates the adapter; later calls swap the list into it and restore the
		// saved scroll position.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100081));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Same auto-play rule as the service connection, so whichever of playlist arrival or
			// service connection comes second starts playback.
			if (autoPlayTrack >= 0) {
				boolean isAudioServiceSet = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
					|| audioService.isPaused() && !isAudioServiceSet) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				boolean isAudioServiceSet = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
					|| audioService.isPaused() && !isAudioServiceSet) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// A shared preferences file by name, separate from the activity's own getPreferences file
		// used for list state.
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100081.PlaylistManager.action.LOAD", null, this, Radio100081_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100081_playlist.json");
		// The manager receives the file name and the age limit in milliseconds.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		// Falls back from the list to the service to SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreScrollPosition() {
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
		if (savedValues != null) {
			// Returns to the first fully visible row saved by saveListState, or row 0 when nothing
			// was saved.
			int firstPosition = savedValues.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, position 0 is saved.
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences appSettings = getPreferences(MODE_PRIVATE);
			if (appSettings != null) {
				SharedPreferences.Editor editor = appSettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service whose playlist isSameAs this list.
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100081.PlaylistManager.action.SAVE", null, this, Radio100081_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100081_playlist.json");
		// The list is published to the static holder before the SAVE request so the manager can
		// read it.
		Radio100081_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shared cache file switched to in cacheConnection before the per-activity file is merged.
	 */
	private static final String audioCacheFileName = "audio_cache.dat";

	private void syncPlayerUi() {
		// Runs only when the service plays this list; the title is set only when its view is not
		// cached yet.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String msg;
				if (position != -1) {
					msg = TimeFormatter.format(position);
				} else {
					msg = "0:00";
				}
				setCurrentTimeText(msg);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing pending callbacks first keeps a single one-second progress chain
					// instead of stacking several.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

}
