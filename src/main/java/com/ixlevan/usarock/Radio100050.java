/*
 * An Android activity that shows one radio playlist in a RecyclerView and controls playback of it
 * through a bound AudioService, while a second bound AudioCacheService keeps per-track download
 * and play states in step. The playlist either comes back from Radio100050_PlaylistManager (load,
 * expand and save requests go out as service intents, results return as local broadcasts) or is
 * built directly from resource arrays when it is not expandable. Once a playlist and the audio
 * service are both present, the activity hands the list to the service, reconciles the current
 * track and may auto-play once per launch. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so every receiver callback runs only between those two
 * calls. Context-menu rows also drive track-info dialogs, sharing, cache downloads and a
 * permission chain for setting a track as ringtone, notification or alarm sound.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; refreshPlaylistAdapter passes this instance to the
 * adapter in three roles.
 */
public class
		Radio100050
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * parent can be reached from here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static String getEventName() {
		// Lower-cases the type name and appends a suffix, so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isDetailActivity() { return false;}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio100050_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	// Track info dialog
	private View trackInfoView;
	/**
	 * The item whose info is being fetched for the progress dialog; it is non-null only while a
	 * fetch is pending. It is saved as "GettingTrackInfo", and finding it on restore counts as a
	 * showing dialog in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll offset of the description area in the info dialog. It is captured in
	 * onSaveInstanceState only while that dialog shows, and reapplied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * These six strings fill the info dialog; for each of artist, album, year, stream status and
	 * description, a null or empty value hides that row's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The fetch task behind the progress dialog; the dialog's cancel listener, showTrackInfo and
	 * onDestroy clear it, and cancel or destroy also stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or cancel;
	 * onPrepareDialog fills the dialog views only while this is set.
	 */
	boolean showingTrackInfo;
	/**
	 * A stream uri recorded here is not queried again for live metadata; hasNewHtml compares
	 * against it and the value survives recreation through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * These flags decide which entries the row context menu offers: ringtone, notification and
	 * alarm are off, share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the toolbar share action stays in the options menu or is removed from it.
	 */
	private boolean shareVisible = true;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo and the info-fetch fallbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when the resource arrays describe an expandable playlist. It decides whether the list
	 * travels through the manager service (load, expand, save) or is built in place, and it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh action; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoader loadTask;

	// Playback service
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Obtained in the connection callback and possibly null afterwards, so every use below checks
	 * it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	// Set ringtone service
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Sound type awaiting a permission result: 1 ringtone, 2 notification, 3 alarm; -1 means
	 * nothing pending. The same value is used as the runtime permission request code.
	 */
	private int permissionRequest = -1;
	/**
	 * Playlist row that the pending permission request is for; reset to -1 together with
	 * permissionRequest after every outcome.
	 */
	private int pendingItemIndex = -1;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist shown in the list
	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is
	 * consumed once, by whichever of the audio connection callback or refreshPlaylistAdapter first
	 * sees both a playlist and a service.
	 */
	private int autoPlayIndex = -1;
	/**
	 * True only for a fresh launch that did not come from a notification; then track 0 is started
	 * once, unless autoPlayIndex takes precedence.
	 */
	private boolean playOnStart;

	// Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	// Cache service
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;

	// User interface
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences in onStart; the intents and service assignments in this
	 * class pass the literal player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private Toast toast = null;
	/**
	 * Both tint fields start from fixed values and are overwritten by applyThemeColor, which
	 * onCreate calls.
	 */
	private int themeColor = -536870913;
	private int accentTint = -536870913;
	private int toolbarColor;
	/**
	 * -1 means not yet set; onCreate fills it from DefaultTitles.getDefaultIndex, and the share
	 * paths pass it to DefaultTitles.getTitle for the fallback text.
	 */
	int defaultColor = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	private boolean blinkVisible = false;
	/**
	 * Each run flips blinkVisible and applies it, so the current-time text alternates visible and
	 * invisible while paused. Every place that stops the blinker also forces the view visible, so
	 * it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * Display rotation read in onCreate; stays -1 when there is no default display.
	 */
	private int rotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service is read from the binder's reference, which may yield null, so
			// audioService is null-checked below.
			audioService = (AudioService) binder.serviceReference.get();

			// Set bound state before setting playlist
			serviceBound = true;
			updatePlaybackUi();

			// A pause that is already in effect when the connection arrives is shown by starting
			// the blinker, as a Paused broadcast would.
			if (audioService != null && isPlaylistActive() &&
			audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Make sure the service playlist matches this one, or else set this one in the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts this list without starting
				// playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Copy this playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// Compare service to this (from manager)
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Update UI
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				}

				// && binds tighter than ||, so this reads stopped or (paused on a different
				// playlist). A paused track of this same playlist is never restarted by auto-play;
				// a stopped service always allows it.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit index from the intent wins over playOnStart, and both flags are
				// cleared even if playback is not allowed, so auto-play happens at most once per
				// launch.
				if (autoPlayIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					playOnStart = false;
				} else if (playOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					playOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first, then this activity's own file is merged
			// into it, before the sync pass reads any item state.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio100050_cache.dat");
			// The task gets snapshots of the playlist and the audio service. If the audio
			// connection has not arrived yet, audioService is null and the task runs its
			// cache-only branch.
			cacheTask = new CacheSyncTask();
			cacheTask.playlist = playlist;
			cacheTask.audioService = audioService;
			cacheTask.execute();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Handles playback broadcasts from AudioService; every action is ignored unless this
	 * activity's playlist is the service's current one, so playback started elsewhere does not
	 * move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive())
				return;

			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for null or for any other string.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is being prepared: show its title, switch to the pause button
					// and reset the seek bar and clock to zero with the blinker stopped.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing refreshes title, clock and progress loop through updatePlaybackUi,
					// then ends any blinking left over from a pause.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before resetting
						// progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop, except when it already shows the no_track
						// message, which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change rebinds all rows so they follow the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which resets both the seek bar and
					// the clock.
					int seekPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track message. A non-empty text is blanked when the
				// service is stopped and the title is not the no_track message, so a stale title
				// does not come back after stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))
					) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results from the playlist manager service: a loaded or expanded list replaces the
	 * shown one, a failed load triggers expansion, and expansion errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// had no list or was holding the list shown until now; only then is the service
				// switched to the new one.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Each load resets repeat to OFF, while shuffle carries over from getPlaylistMode
				// (current list, else service, else sequential).
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Load new playlist
				Playlist newPlaylist = Radio100050_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// Make sure any changes to the playlist are saved to disk
					savePlaylist();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaylistActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports no playlist, the built-in list is expanded instead,
				// which also starts the refresh spinner.
				startPlaylistExpand();
			} else if ("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Load new playlist
				Playlist newPlaylist = Radio100050_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no new playlist was delivered.
				stopRefreshSpinner();
			} else if ("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf requires the STATUS extra to name a PlaylistStatus constant;
					// only ERROR_EXPANDING changes the UI, other error statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

	/** Hands the newly loaded playlist to the service, keeping the current track where possible. */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist, reconciliation is skipped and the new list is simply
			// handed over below.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Both callers assign playlist = newPlaylist before calling, so this compares the
				// service list with the new list itself. An unrelated service list is left in
				// place and nothing is handed over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Make sure current track matches
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is playing; otherwise the playing item is searched in the new list, first as
					// an item and then by uri, and -1 results when nothing is playing.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or beyond the list leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The service's state is copied into the list so saveListState can store it as
				// "playerState".
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Runs one background pass over the playlist that brings each cached item's flag and state in
	 * line with the files on disk and with what the service is playing. It returns whether
	 * anything changed, so the adapter is redrawn once at the end.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		// Taken on the main thread before execute. They hide the activity's fields, which the main
		// thread may replace or clear while the task runs.
		Playlist playlist;
		AudioService audioService;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// isWifi holds NetworkState.isStorageReady() and autoDownload holds
				// NetworkState.isAvailable(); a cached file is kept below only when isWifi is true
				// and the file exists.
				boolean isWifi = NetworkState.isStorageReady();
				boolean autoDownload = NetworkState.isAvailable();
				if (audioService != null) {
					boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty() serves as a value no row matches, so no row counts as
					// current when this list is not the active one.
					AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked per item so that cancel from onStop ends the pass early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isAudioItemCurrent = item.isSameAs(currentItem);
							if (audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// A flagged item loses its flag when the file is gone, has no name
								// or isWifi is false; a kept flag counts as no change.
								if (cacheItem.flagged) {
									boolean keep = false;
									if (isWifi && audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) {
												keep = true;
											}
										}
									}

									if (!keep) {
										audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = false;
									if (isWifi && audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) {
												keep = true;
											}
										}
									}

									if (keep) {
										audioCacheService.setItemFlag(url, true);
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested only with autoDownload set, and never
								// for live streams or items that cannot be downloaded.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.requestDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING
								) {
									// A PLAYING or STREAMING state on any row other than the
									// service's current track is turned into STOPPED, clearing
									// states left from earlier playback.
									if (!isPlaylistActive || !isAudioItemCurrent) {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row takes its state from the service whether or not it
							// is downloaded: STREAMING or PLAYING while playing, PAUSED while
							// paused, unchanged otherwise.
							if (isPlaylistActive && isAudioItemCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No playback service, just do cache checks
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.flagged) {
									boolean keep = false;
									if (isWifi && audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) {
												keep = true;
											}
										}
									}

									if (!keep) {
										audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = false;
									if (isWifi && audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) {
												keep = true;
											}
										}
									}

									if (keep) {
										audioCacheService.setItemFlag(url, true);
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task does not touch the views, since onStop may already have run.
			if (isCancelled()) {
				return;
			}

			if (changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		// The event name and analytics title are computed here but their results are not kept.
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected reads back. This method adds groups 1, 2, 3, 4 and 6 only; groups
		// 11 to 19 are handled below but not added here.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone radio; see hasPhoneService.
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so it goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		boolean started = false;
		switch(item.getGroupId()) {
			case 1:	// set ringtone
				if (ringtoneEnabled) {
					// Check for write permission
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, itemId);
					} else {
						requestSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:	// set notification sound
				if (notificationEnabled) {
					// Check for write permission
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, itemId);
					} else {
						requestSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:	// set alarm sound
				if (alarmEnabled) {
					// Check for write permission
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, itemId);
					} else {
						requestSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String nowPlayingText = buildNowPlayingText(track);
							// An empty share text falls back to the listening_to string with the
							// default title.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultColor));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// Show track info
						trackInfoItem = track;
						// Dialog 3 is the progress dialog; onPrepareDialog for it starts fetching
						// info for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:	// download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// Live streams and tracks that cannot be downloaded are skipped without a
						// message.
						if (!track.isDownloadable() || track.type.isLiveStream()) {
							break;
						}
						// Each of the two PendingIntents gets its own request code, so the system
						// keeps them apart instead of treating one as an update of the other.
						int requestCode = RequestCodes.next();

						Playlist p = playlist;
						String trackTitle = track.title;
						final Intent intent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
						if (p != null) {
							intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100050_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.ixlevan.usarock.extra.TITLE", trackTitle);
						}

						// The playback intent also carries a pending load request for this
						// playlist's file.
						Intent playlistLoadedIntent = Radio100050_PlaylistManager.createLoadIntent(this, "Radio100050_playlist.json");
						PendingIntent playlistLoadedPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadedIntent, 0);
						intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", playlistLoadedPendingIntent);

						PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, intent, 0);
						// If no PendingIntent is produced, the user sees an error and nothing is
						// downloaded.
						if (playbackIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// A bound cache service is called directly; otherwise the download is
						// started through an intent with autoplay on and the playback intent
						// attached.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, playbackIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playbackIntent);
							startService(downloadIntent);
						}
						// started is set only for the download-and-play and play actions, which
						// are the ones followed by the analytics calls.
						started = true;
					}
				}
				break;
			case 12:	// download only
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (!track.isDownloadable() || track.type.isLiveStream()) {
							break;
						}
						if (audioCacheService != null) {
							audioCacheService.requestDownload(track.uri);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:	// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:	// play offline
			case 15:	// play online
				// Offline and online play both go through playTrack; which source is used is not
				// decided here.
				playTrack(itemId);
				started = true;
				break;
			case 16:	// pause
				if (audioService != null && playlist != null) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when this playlist is the service's list and the row
					// is its current track; other rows do nothing.
					boolean trackActive = playlistActive && playlist.isCurrentIndex(itemId);
					if (playlistActive && trackActive) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:	// stop
				if (audioService != null && playlist != null) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					boolean trackActive = playlistActive && playlist.isCurrentIndex(itemId);
					if (playlistActive && trackActive) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:	// reset progress
				if (audioService != null && playlist != null) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					boolean trackActive = playlistActive && playlist.isCurrentIndex(itemId);
					boolean updateUi = false;
					// For the active current track playback is stopped before its saved progress
					// is zeroed; any other row only has its progress zeroed, and only when the
					// cache service is bound.
					if (playlistActive && trackActive) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							String url = playlist.getItemUri(itemId);
							audioCacheService.setItemProgress(url, 0);
						}
						updateUi = true;
					} else if (audioCacheService != null) {
						String url = playlist.getItemUri(itemId);
						audioCacheService.setItemProgress(url, 0);
						updateUi = true;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// delete
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(track.uri);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
							startService(downloadIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (started) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		// Every handled group reports true, even when its guarded action did nothing.
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set through the overridden setContentView, which loads audio_main.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100050_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			viewStub.setInflatedId(-1);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons exist only once the controls are inflated and may be missing from the
		// layout, so each is null-checked before getting this listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is used without a null check here and in
		// several other methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = DefaultTitles.getDefaultIndex(this);
		}

		// Track info dialog
		boolean retainedShowingTrackInfo = false;

		if (savedInstanceState != null) {
			// Restore values of members from saved instance
			retainedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = retainedShowingTrackInfo;

			// This key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running when the activity was destroyed counts as a showing
			// dialog.
			if (trackInfoItem != null) {
				retainedShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again right away, before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotif = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh create, so recreation after rotation does not
		// repeat auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotif = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch from the launcher gives true, a launch from a notification or any
		// recreation gives false.
		playOnStart = (savedInstanceState == null && !fromNotif);

		// Load playlist from manager
		boolean loadingOrExpanding = Radio100050_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100050_track_types, R.array.Radio100050_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 milliseconds is 24 hours; 0 is passed instead while track info is being
				// restored.
				long maxAge = !showingTrackInfo && !retainedShowingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built here from four resource arrays with a fixed asset
				// folder and the class name as id, the same id startPlaylistExpand uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio100050/radio_playlist_6";
				expander = expander.withResources(
					this,
					R.array.Radio100050_track_files,
					R.array.Radio100050_track_titles,
					R.array.Radio100050_track_descriptions,
					R.array.Radio100050_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				Playlist expandedPlaylist = expander.build();
				playlist = expandedPlaylist;
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh create recomputes these flags; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100050_track_types, R.array.Radio100050_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100050_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Detect rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColor to read the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		switch(which) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface anInterface) {
							// Cancelling aborts the fetch and discards the dialog so its next
							// showing starts fresh.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag, so a later recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		switch(which) {
			case 2:
				// The dialog is filled only when showTrackInfo has stored data and the view
				// exists.
				if (showingTrackInfo && trackInfoView != null) {
					// Set the title
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A missing or empty title shows the track_has_no_title string instead.
						String tit = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
						titleTextView.setText(tit);
					}

					// Set the artist
					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Set the album
					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Set the year
					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					// Set the shoutcast information
					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Set the description information
					View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Three paths: a live stream queries stream status unless its uri matches
				// lastBadHtml, an asset is read through a file descriptor, and anything else goes
				// to RemoteInfoTask; all report back through listener or callback objects.
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (!hasNewHtml(item.uri)) {
							// A uri recorded as bad skips the query and opens the dialog with an
							// empty status.
							showTrackInfo(item, StreamStatus.empty());
						} else {
							final AudioItem fitem = item;
							trackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(
								new Radio100050StreamStatusListener(this, fitem)
							);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					} else {
						final AudioItem fitem = item;
						trackInfoItem = item;
						TrackInfoCallback infoHandler = new Radio100050TrackInfoCallback(this, fitem);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoHandler);
							trackInfoTask = task;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : "Radio100050/radio_playlist_6";
								// With folder "Radio100050/radio_playlist_6" and uri "song.mp3"
								// the path is "Radio100050/radio_playlist_6/song.mp3"; a null or
								// empty folder uses the uri alone.
								String path = folder != null && !"".equals(folder) ?
									folder + "/" + url
									: url;
								AssetManager mgr = getAssets();
								// AssetManager.openFd throws IOException for a missing asset or
								// one stored compressed.
								AssetFileDescriptor afd = mgr.openFd(path);
								task.execute(afd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								// On failure the pending state is cleared and a runnable for this
								// item is posted instead of the task.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(
										new Radio100050ShowTrackInfoRunnable(this, fitem)
									);
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(infoHandler);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					handler.post(
						new Radio100050TrackInfoErrorRunnable(this)
					);
				}
				break;
		}
	}

	private boolean hasNewHtml(String url) {
		// Returns false for a null uri and for the uri stored in lastBadHtml, true otherwise.
		return url != null && !url.equals(lastBadHtml);
	}

	void
	showTrackInfo(final AudioItem item, final StreamStatus info) {
		// The pending fetch is cleared at once; the dialog work is posted to the handler so it
		// runs on the main thread whatever thread calls this.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						// The progress dialog is discarded before the info dialog is shown.
						removeDialog(3);
						String description, shoutcast;
						// The status is compared by reference with StreamStatus.empty(); when it
						// is that value or null only the station title is shown and the status
						// text stays empty.
						if (info != null && info != StreamStatus.empty()) {
							String newline = System.getProperty("line.separator");
							// With station title "Station" and song title "Song" the description
							// becomes "Station", a blank line, then "Song"; without a song title
							// it is the station title alone.
							if (info.getSongTitle().length() > 0) {
								description = item.title + newline
									+ newline
									+ info.getSongTitle();
							} else {
								description = item.title;
							}
							// Five lines: online or offline depending on whether online is
							// non-zero, current and unique listeners, peak listeners, maximum
							// listeners and bitrate.
							shoutcast = new StringBuilder()
								.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
								.append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
						} else {
							description = item.title;
							shoutcast = "";
						}

						trackInfoTitle = description;
						trackInfoShoutcast = shoutcast;
						// Artist, album and year are blanked so their rows are hidden; the item's
						// own description fills the description row.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						// A newly opened dialog always starts scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, the share action is always shown in the toolbar with its icon; otherwise
		// it is removed.
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed is started now that the item can be found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		boolean handled = false;
		// Shuffle items report unhandled so the superclass also sees them; repeat items count as
		// handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always shows no_current_track, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so the expanded list can be shown at the same
				// place.
				saveListState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The share text comes first from the service's now-playing text plus the uri of a
				// remote item, then from this playlist's current item, and last from the default
				// title.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The result has the form "Title (Artist, Album, Year) url", leaving out empty parts. With
	 * title "Song", artist "Band" and year "1999" it gives "Song (Band, 1999)", then a space and
	 * the url if there is one. Without a title only the url is used. A non-empty result is wrapped
	 * in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingText = "";
		if (trackItem != null) {
			if (trackItem.title != null && trackItem.title.length() > 0) {
				nowPlayingText = trackItem.title;

				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// Only remote items get their uri appended; with a title and no artist, album or
				// year the text is just "Song" followed by the uri.
				if (trackItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += trackItem.uri;
				}
			} else {
				// Without a title the uri alone is used, and an empty uri leaves the result empty.
				if (trackItem.uri != null && trackItem.uri.length() > 0) {
					nowPlayingText = trackItem.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only while playing and this playlist is active; in every other
		// case the play button is shown, so exactly one of the two is visible.
		boolean playing = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while its fetch is pending; onCreate treats its presence as a
		// showing dialog.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog shows; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewScrollView != null) {
				trackInfoScrollY = scrollViewScrollView.getScrollY();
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

		// The player type is read on every start, so preference changes take effect after
		// returning to the activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind still in flight is not repeated; the connection callback sets serviceBound when
		// it arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			// The result of bindService is stored at once, so a failed bind leaves cacheBound
			// false and is retried on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver to receive playback update events from the service
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
					intentFilter
				);
			}
		}

		// Register a broadcast receiver to receive ringtone events
		if (setRingtoneReceiver == null) {

			// Intent filter for incoming broadcasts from the SetRingtoneService
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver,
					intentFilter
				);
			}
		}

		// Register a broadcast receiver to receive playlist update events
		if (playlistReceiver == null) {

			// Intent filter for incoming broadcasts from the playlist manager
			IntentFilter intentFilter = new IntentFilter(
				"com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			intentFilter.addAction("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100050.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update the UI
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save list state (scroll position)
		saveListState();

		retainingInstance = false;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, and position 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current track are stored too, though
						// restoreListScroll reads only listIndex.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private static boolean isExternalStorageMounted() {
		// True only when external storage is mounted read-write.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void checkPermissionAndSetRingtone(int requestCode, final int itemIndex) {
		// The request is remembered before asking, since the permission result arrives later
		// through a callback.
		permissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		if (!(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			// When the system says a rationale should be shown, the request goes through a confirm
			// dialog; OK asks for the permission, any other button or cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a dialog to the user explaining the reason for permission request...
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio100050.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest
									);
									break;
								default:
									// don't retry
									permissionRequest = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequest = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With the permission already granted the sound is set at once: 1 ringtone, 2
			// notification, 3 alarm, anything else nothing.
			switch (requestCode) {
				case 1:
					setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		// The request code is the sound type, so results map straight back to the three sound
		// kinds; a cancelled request gives empty results and sets nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		// The pending request is cleared after every result, granted or not.
		permissionRequest = -1;
		pendingItemIndex = -1;
	}

	private boolean canWriteSettings() {
		// From Android 6.0 writing system settings needs a separate grant from a system screen;
		// older versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Asks through a confirm dialog and opens the system write-settings screen for this app;
	 * onActivityResult continues with the remembered type and row.
	 */
	private void requestSettingsPermission(final int requestCode, final int itemIndex) {
		permissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The uri must name this app's package for the system screen to open
							// its setting.
							intent.setData(Uri.parse("package:com.ixlevan.usarock"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							// don't retry
							permissionRequest = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequest = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// The screen's result code is not used; the grant is checked again, and only a
				// granted grant with a request still pending goes on to the storage permission
				// step.
				if (canWriteSettings()) {
					if (permissionRequest != -1 && pendingItemIndex != -1) {
						checkPermissionAndSetRingtone(permissionRequest, pendingItemIndex);
					}
				} else {
					permissionRequest = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony manager counts as having phone service; PHONE_TYPE_NONE
		// counts as no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setItemAsRingtone(int itemIndex, int ringtoneType) {

		// Checks run in order: storage mounted, playlist present, valid row, not a live stream,
		// and for ringtones a phone; each failure shows its own message.
		if (Radio100050.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without a phone; only ringtones
					// need one.
					if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Save playlist
		if (playlistExpandable && !Radio100050_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, and onPostExecute then
		// leaves the views alone.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from services, also while a bind is pending
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister audio broadcast receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone broadcast receiver
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist broadcast receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop and the blinker start again from onStart and the service connection.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			// Removes the progress loop posted on this view and makes sure blinking does not leave
			// the clock hidden.
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Nulling these views makes later code look them up again; a null title view also makes
		// updatePlaybackUi copy the title from the service.
		trackTitleView = null;

		seekBar = null;

		// The spinner is collapsed and any remembered spinner request is dropped.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {

		// Stop fetching
		if (trackInfoTask != null) {
			// A running fetch is cancelled so its callback does not reach a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// See if we might need a new playlist
		if (playlistExpandable) {
			AdHelper.refresh();

			// Determine if we need to expand or load playlist
			PlaylistStatus loadingStatus = Radio100050_PlaylistManager.readStatus(this);
			if (loadingStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (loadingStatus == PlaylistStatus.SAVED) {
				// Load playlist, or expand if expired
				loadPlaylist(86400000L);
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager receives only the file name and maximum age; its result arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.ixlevan.usarock.Radio100050.PlaylistManager.action.LOAD", null, this, Radio100050_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100050_playlist.json");
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onToolbarSwatchReady(int ignoredBackColor, int bodyTextTint) {
		// -1 means no background color, and the controls keep their own; the text tint is passed
		// on, where -1 means read the theme.
		if (ignoredBackColor != -1) {
			toolbarColor = ignoredBackColor;

			LinearLayout musicControlsFrame = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsFrame != null) {
				musicControlsFrame.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(bodyTextTint);
	}

	private void applyThemeColor(int bodyTextTint) {
		// With -1 the text color comes from the toolbar theme, and if that theme attribute
		// resolves to 0 the previous themeColor is kept.
		if (bodyTextTint == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.themeColor = themeColor;
			}
		} else {
			themeColor = bodyTextTint;
		}

		// accentTint falls back to themeColor and is replaced by the theme's tint when the toolbar
		// theme resolves.
		accentTint = themeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int style = ThemeUtils.getThemedContext(this, theme);
			int tint = ThemeUtils.getTintColor(style, themeColor);
			accentTint = tint;
		}

		// Update controls
		ImageView playImageView = ((ImageView) findViewById(R.id.play));
		if (playImageView != null) {
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = ((ImageView) findViewById(R.id.pause));
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(themeColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(themeColor);
		}

		ImageView stopImageView = ((ImageView) findViewById(R.id.stop));
		if (stopImageView != null) {
			stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isPlaylistActive() {
		// True only when both the service and a playlist exist and the service holds an equivalent
		// list.
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100050.PlaylistManager.action.SAVE", null, this, Radio100050_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100050_playlist.json");
		// The playlist travels through the manager's static holder; the intent carries only the
		// file name.
		Radio100050_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the shown list to the service and starts it at the list's current index,
			// or at 0 without a playlist.
			if (viewId == R.id.play) {
				// Send new play intent to restart streaming
				if (audioService != null) {
					// Update and start service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
						"com.ixlevan.usarock.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Pause music
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// Stop music
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Go to the previous track through the service if this playlist is active, or move the selection
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Go to the next track through the service if this playlist is active, or move the selection
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode toastShuffleMode = getPlaylistMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// mode.
				if (toastShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
				// counts as OFF.
				Playlist.RepeatMode toastRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (toastRepeatMode) {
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

	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode comes from the shown playlist first, then from the service, and defaults to
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs() {
		// Repeat and shuffle choices go to this named preference file, separate from the activity
		// preferences used for the list scroll.
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The repeat mode goes to the service, the shown list and the "REPEAT_MODE" preference, in
		// that order.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null) {
			// The service's own playlist object is updated as well, since it may be a different
			// instance from the shown one.
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				p.shuffleMode = shuffleMode;
			}
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick taps replace its text instead of queueing several
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view cannot be found, so the text is still
		// saved across recreation.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void startRefreshSpinner() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expands builtin playlist and saves it to the default location.
	 */
	private void startPlaylistExpand() {

		Intent intent = new Intent(
			"com.ixlevan.usarock.Radio100050.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio100050_PlaylistManager.class
		);
		// The template carries only folder, source, modes and id; the track resource ids travel as
		// extras and the template goes through the static holder.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio100050/radio_playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlistToExpand = builder.build();
		Radio100050_PlaylistManager.setLoadedPlaylist(playlistToExpand);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100050_track_files);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100050_track_titles);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100050_track_descriptions);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100050_track_types);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100050_playlist.json");
		// Asking the manager to save after expanding is why the PLAYLIST_EXPANDED branch does not
		// save again.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later lists are swapped into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100050)
			);
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		// The scroll from saveListState is restored each time the list is refreshed.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// The same once-only auto-play rule as in the audio connection callback, for the case
			// where the playlist arrives after the service.
			if (autoPlayIndex >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				playOnStart = false;
			} else if (playOnStart) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
				playOnStart = false;
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when no track or service is found, so the selection moves
			// anyway.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is read from the adapter, so it must already hold this playlist; the recycler
		// view must exist.
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				// Update and start service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
				startService(intent);

				// Update UI
				trackTitleView = null;

				// Update playback
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					// If the service is already bound, we need to manually call
					// updatePlaybackUi() because onServiceConnected() will not
					updatePlaybackUi();
				}
			}
		}
	}

	private void updatePlaybackUi() {
		// Nothing happens unless this playlist is the service's active one.
		if (audioService != null && isPlaylistActive()) {
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				if (trackTitleView == null) {
					// Copy the track title from service
					setTrackTitle(audioService.getNowPlayingText());
				}

				int trackPosition = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				if (trackPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				} else {
					setCurrentTimeText("0:00");
				}

				// If it's playing, make sure the time display gets updated
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Any earlier loop is removed before a new one is posted one second later,
						// so only one progress loop runs.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			// Show the play button or pause button appropriately
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates the seek bar and clock from the service's position and reposts itself after 1000
	 * milliseconds while playing; once playback stops, the loop ends until updatePlaybackUi posts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText("0:00");
					}

					// If it's playing, make sure the seek bar gets updated
					if (audioService.isPlaying()) {
						// The seek bar hosts the repost when it exists; otherwise the clock view
						// does.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						setCurrentTimeText("0:00");
					}

					// If it's playing, make sure the time display gets updated
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
