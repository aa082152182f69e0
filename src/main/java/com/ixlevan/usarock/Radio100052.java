/*
 * Runs the screen for one radio playlist: it builds or loads the list of tracks, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks cached and downloaded files. onCreate either builds the playlist at once from resource
 * arrays or asks Radio100052_PlaylistManager to load it, and the manager answers through
 * PlaylistManagerReceiver broadcasts. onStart binds both services and registers three local
 * receivers; onStop unbinds and unregisters them. Most UI updates run only while the service holds
 * a playlist that isSameAs this one. Ringtone-type actions pass through a write-settings check and
 * a storage permission request, carrying their target in pendingType and pendingSlot across
 * dialogs and callbacks.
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
 * The activity is its own click listener for the control bar and the adapter's item-click and
 * context-menu listener, so taps on rows and on the bar reach the same playTrack and
 * onContextItemSelected paths.
 */
public class Radio100052 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * carried across recreation under NeedRefreshAction.
	 */
	private   boolean needRefresh;
	private   View              trackInfoView;
	/**
	 * The fields from here to trackInfoDescription are what the track info dialog (id 2) shows;
	 * showTrackInfo fills them, onSaveInstanceState stores them and onCreate restores them, and
	 * onPrepareDialog reads them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. While it is non-null, preparing the loading dialog (id
	 * 3) starts a fetch for it; it is saved as GettingTrackInfo so a fetch can restart after
	 * recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch; cancelled when the loading dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream uri by differsFromLastHtml to decide whether a new status fetch is
	 * needed. Marked volatile so a read here sees the latest write from any thread; stored under
	 * the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * service; then the playlist is loaded or expanded asynchronously and saved on stop.
	 */
	private   boolean playlistExpandable;
	/**
	 * Held only while the menu includes the refresh item; it is null before the menu is created
	 * and when needRefresh is false.
	 */
	private MenuItem          refreshItem;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * Kept so onStop can cancel the cache scan that each cache-service connection starts.
	 */
	private Radio100052.CacheRefreshTask refreshTask;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	boolean showingTrackInfo;
	/**
	 * True on a fresh launch that did not come from a notification; the first chance with a bound
	 * service and a playlist may then start track 0, after which it is cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * replays the request.
	 */
	private boolean refreshPending;
	private boolean retainedInstance;
	/**
	 * -1 in both fields means no request is pending. pendingType is 1 for ringtone, 2 for
	 * notification sound and 3 for alarm sound, and also serves as the permission request code;
	 * pendingSlot is the playlist index of the chosen row.
	 */
	private int pendingType = -1;
	private int pendingSlot = -1;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private Object cacheTask;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it wins over
	 * autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; together they keep onStart from binding twice and let onStop unbind a
	 * binding that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioServiceReceiver audioReceiver;

	private AudioService audioService;
	/**
	 * The service hands out a ServiceBinder whose serviceReference gives the AudioService
	 * instance; the code below allows that instance to be null.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();

			serviceBound = true;
			// Called after serviceBound is set so the title, time and buttons reflect the
			// service's state on first connect.
			updateNowPlayingUi();

			// A connect while the service is paused on this playlist starts the time blinker,
			// matching what the Paused broadcast does.
			if (audioService != null && isCurrentPlaylistActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// When the service already holds an equivalent playlist, the activity adopts the
			// service's object so both share one current index and state; when the service holds
			// none, it is given this playlist. The same playerType value and setAutoStart(false)
			// are applied wherever this activity hands the service a playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist. Give it the current one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Auto-play is allowed only when nothing would be interrupted: for example, a
				// service paused on another playlist gives true, a service paused on this playlist
				// gives false, and a playing service gives false.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit autoPlayTrack wins over autoPlayPending; both are cleared whether or
				// not playback started, so a launch auto-plays at most once.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset here; audioService keeps its last value until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Each successful bind runs the cache sync again, so every onStart rescans the playlist
	 * against the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

			cacheBound = true;

			// Each connect calls switchCacheFile with audio_cache.dat first and mergeCacheFile
			// with this screen's Radio100052_cache.dat second, before the scan starts.
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio100052_cache.dat");
			// The task is created here, after cacheService is assigned, because it snapshots the
			// activity's playlist and audio service on construction and reads cacheService while
			// running.
			refreshTask = new CacheRefreshTask();
			refreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	private boolean blinkOn = false;
	/**
	 * Each tick flips the time view between visible and invisible, with blinkOn holding the next
	 * state. It runs while playback is paused and is stopped, with the view forced visible, on
	 * Preparing, Playing, Stopped and in onStop.
	 */
	private BlinkTimer blinker =
			new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (timeView != null) {
						timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	private final Handler handler = new Handler();
	/**
	 * Shows the player position once and reposts itself every second only while the service is
	 * playing, so the loop ends on its own once playback pauses or stops; a position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// The seek bar branch and the time-view branch differ only in where the
					// progress is shown and on which view the next run is posted.
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Repeat one second later
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Repeat one second later
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private int rotation = -1;
	private int toolbarColor;

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable uri
	 * is appended after a space. Without a title, only the uri is used, and with neither the
	 * result is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Starts empty so a null item, or one with neither title nor uri, returns "" and the
		// callers substitute a default title.
		String title = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				title += item.title;

				// Present parts are joined with ", " inside the parentheses: album "B" and year
				// "1999" without an artist give "Song (B, 1999)", and only a year gives "Song
				// (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// Only remote items add their uri; a local file's uri is left out.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title += item.uri;
			}
		}

		// The assembled text is wrapped in the listening_to format string; an empty result stays
		// empty instead of producing a bare prefix.
		return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * -1 until onCreate fills it from DefaultTitles.getDefaultIndex; it then picks the fallback
	 * title for share text when nothing better is known.
	 */
	int defaultColor = -1;

	/**
	 * type 1, 2 or 3 selects ringtone, notification or alarm; slot is the playlist index. The
	 * pending fields are stored first because the rationale dialog and onRequestPermissionsResult
	 * read them later, after this method has returned.
	 */
	private void setRingtoneWithPermission(int type, int slot) {
		pendingType = type;
		pendingSlot = slot;

		int permissionStatus = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Is permission required?
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog explains the need first; OK
			// requests the permission with pendingType as request code, while Cancel or dismissing
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// default shares the negative branch, so any button other than OK
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingSlot = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Radio100052.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingSlot = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// Request permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted.
			switch (type) {
				// Each type number maps to its RingtoneManager type; any other value does nothing,
				// but the pending fields are still cleared below.
				case 1:
					setRingtoneFromPlaylist(slot, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromPlaylist(slot, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromPlaylist(slot, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingSlot = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis in the
	 * MAX_AGE_MILLISECS extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100052.PlaylistManager.action.LOAD",
				null, this, Radio100052_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100052_playlist.json");
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives fetched stream status and turns it into the track info dialog. Clearing infoTask
	 * and trackInfoItem first keeps a later preparation of the loading dialog from starting
	 * another fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Posting to the handler moves the dialog work onto the thread whose looper the
			// handler was created on, which is the thread that built the activity, so callers on
			// other threads may call this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The loading dialog is removed before the info dialog is shown so the two
					// never stand on screen together.
					removeDialog(3);
					String trackTitle = "";
					String trackStatus = "";

					// StreamStatus.empty() is compared by identity as the "no data" marker. Album,
					// artist and year are always blank for this path.
					if (trackInfo != null && trackInfo != StreamStatus.empty()) {
						String nl = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							// With station title "Station" and song title "Tune", the dialog title
							// becomes "Station", two line separators, then "Tune"; without a song
							// title it is just "Station".
							trackTitle = item.title + nl + nl + trackInfo.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// The status block has five lines: online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each from its
						// own format string.
						trackStatus = getString((trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						trackStatus += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						trackStatus += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						trackStatus += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						trackStatus += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackTitle = item.title;
						trackStatus = "";
					}

					trackInfoTitle = trackTitle;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = trackStatus;
					trackInfoDescription = item.description;
					// Fresh info starts scrolled to the top; only a restored dialog keeps a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);   // Track Info
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode goes to the activity's playlist and the service's playlist, which can be different
	 * objects, then is stored by enum name under PLAYLIST_MODE. commit writes synchronously. The
	 * menu path passes a null msg, so no toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// The service's copy is updated as well, because it may be a different object that keeps
		// playing in the background.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Stored in the shared AudioActivity preferences file rather than this activity's own
		// preferences.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode instead of a field, then the mode is
	 * stored by name under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one listener, so the listener tells them apart by the which argument;
	 * back or touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible at a time; the buttons are looked up on first use
	 * and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it is on this playlist, so another screen's playback
		// still shows the play button here.
		playing = (playing && isCurrentPlaylistActive());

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

	/**
	 * Returns true when url is non-null and differs from lastBadHtml: for example "a" against "b"
	 * gives true, "a" against "a" gives false, a null url gives false and a null lastBadHtml gives
	 * true.
	 */
	private boolean differsFromLastHtml(String url) {
		boolean isNew = false;

		if (url != null) {
			isNew = true;
			String html = lastBadHtml;

			if (html != null) {
				isNew = !html.equals(url);
			}
		}

		return isNew;
	}

	/**
	 * Used when the app may not modify system settings: after confirmation it opens the platform's
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int slot) {
		// Request the system setting permission
		pendingType = type;
		pendingSlot = slot;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						// Send the intent to launch the setting
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri tells the settings screen which app's permission to
						// show.
						intent.setData(Uri.parse("package:com.ixlevan.usarock"));
						startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingSlot = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingSlot = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One Toast is created lazily and reused, so a quick series of messages replaces the shown
	 * text instead of queuing several toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * A defaultAccentColor of -1 means the text color comes from the toolbar theme; any other
	 * value is used as given. The result tints the play, pause and stop icons and colors the track
	 * title and time text.
	 */
	private void applyThemeColors(int defaultAccentColor) {
		// If the toolbar theme attribute resolves to 0 in this branch, textColor keeps its
		// previous value.
		if (defaultAccentColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			textColor = defaultAccentColor;
		}

		// accentColor falls back to the text color and is replaced by the theme's tint when a
		// toolbar theme exists.
		accentColor = textColor;

		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types passed by setRingtoneWithPermission, and
	 * pendingSlot still holds the chosen row. Only a granted result acts, with an empty result
	 * array treated as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingSlot, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingSlot, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingSlot, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared in every case, including denial and request codes handled
		// by the superclass.
		pendingType = -1;
		pendingSlot = -1;
	}

	/**
	 * menuId is the playlist index. Checks run in order: external storage mounted, a playlist, a
	 * valid index, not a live stream, then telephony for the ringtone type; each failure shows its
	 * own long toast. The work itself is done by SetRingtoneService, which answers through
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromPlaylist(int menuId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An out-of-range index yields null and falls through to the could-not-get-item
				// message.
				AudioItem item = (playlist.isValidIndex(menuId) ? playlist.getItem(menuId) : null);

				if (item != null) {
					// Live streams cannot become a sound; the message names the chosen kind
					// through getRingtoneTypeLabel.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can only be set on a device with telephony.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// The service receives the item, the playlist folder and the
							// RingtoneManager type in named extras.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up on first use and cached; onStop keeps it, so blinker and progress
	 * updates keep a handle on it.
	 */
	private void setTimeText(String s) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(s);
		}
	}

	/**
	 * id is a playlist index. The activity playlist's current index is set first so the list marks
	 * the row, then the item is fetched through the adapter, so nothing plays before the adapter
	 * exists or without a service.
	 */
	private void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}

		AudioItem itemToPlay = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			itemToPlay = (AudioItem) adapter.getItem(id);
		}

		// Returning here still leaves the new current index in place.
		if (itemToPlay == null || audioService == null) {
			return;
		}

		// The service gets this playlist every time so a tap on another screen's list switches it
		// over before the play action arrives.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", id);
		startService(intent);

		// Clearing the cached title view makes updateNowPlayingUi look it up again and set the
		// title, since it only writes the title while this field is null.
		titleView = null;

		// When no connection exists yet, the same play intent is used to bind, and
		// onServiceConnected updates the UI once it connects.
		if (!serviceBound) {
			// Bind the service if it's dead
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update the UI
			updateNowPlayingUi();
		}
	}

	/**
	 * The text is kept in statusText so it survives recreation and can be compared on Stopped
	 * broadcasts.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Always returns "radio_event", the lower-cased word followed by _event.
	 */
	private static String getEventName() {
		String className = "Radio".toLowerCase();
		return className + "_event";
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays in the manager service. The
	 * expander's playlist is registered as the manager's current one before the intent goes out,
	 * and the result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING status; either
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100052.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio100052_PlaylistManager.class);

		// Configure and start the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same asset folder is used by onCreate and by asset track-info lookups when no
		// playlist exists.
		expander.folder = "Radio100052/radio_playlist_8";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The manager reads this static current playlist when it expands, so it must be set before
		// startService.
		Radio100052_PlaylistManager.setCurrentPlaylist(expander.build());

		// Tell the expander to turn the res directory listing into a playlist by
		// passing resource ID's for the files, titles, and descriptions.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100052_track_files);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100052_track_titles);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100052_track_descriptions);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100052_track_types);

		// Save the playlist with this name
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100052_playlist.json");

		// Save the playlist after it's expanded so it can be loaded next time
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expanding
		startService(intent);
		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps the playlist into the existing one,
	 * then restores the scroll and applies any pending auto-play. Nothing happens before onCreate
	 * has found the RecyclerView.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		// The activity fills the context and both listener roles, matching the interfaces it
		// implements.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio100052));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the first fully visible row saved by saveListState.
		restoreListScroll();

		// Same auto-play rules as onServiceConnected. When the service is not bound yet, the
		// pending flags stay set so the connection callback can act on them later.
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 with a stopped service plays track 3; with a service paused
			// on another playlist it also plays 3; paused on this playlist or playing, nothing
			// starts.
			if (autoPlayTrack >= 0) {
				// Auto-playing of a requested track is pending
				boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!playlistsEqual) {
						playTrack(autoPlayTrack);
					}
				}

				// The requested track is dropped after one attempt even if the service was busy.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Auto-playing of the first track is pending
				boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!playlistsEqual) {
						playTrack(0);
					}
				}
			} else {
				return;
			}

			// Reached after either pending case, so a fresh launch auto-plays at most once.
			autoPlayPending = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Listens for the service's local broadcasts and reflects them in the title, time, seek bar,
	 * buttons and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are ignored, which also keeps this
			// screen's controls from reacting to that playback.
			if (!isCurrentPlaylistActive()) {
				// Not our playlist
				return;
			}

			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a null or unknown name, so every STATE_CHANGED broadcast
				// must carry a valid STATE extra.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Paused leaves the title and position alone and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					// The seek bar is looked up here because it may not be cached yet; the
					// position resets to 0:00.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows show each track's state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as position 0, shown as 0:00.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					int pos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A non-empty text while the service is stopped is
				// blanked unless the title already reads no_track; for example, a late "Song"
				// after Stop leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
				// A message without text leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background scan that reconciles each track's cache record with the files on storage and with
	 * the player's current track. doInBackground returns whether any record changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class CacheRefreshTask extends AsyncTask {
		// Taken on the main thread when the task is created, since the main thread replaces or
		// clears the activity's fields while the scan runs.
		private final Playlist playlist = Radio100052.this.playlist;
		/**
		 * cacheService is not snapshotted and is read from the activity field while the task runs.
		 */
		private final AudioService audioService = Radio100052.this.audioService;

		@Override
		protected Object doInBackground(Object[] params) {
			// Set whenever a record is rewritten; returned boxed as a Boolean to onPostExecute.
			boolean dataHasChanged = false;

			if (playlist != null && cacheService != null) {
				String url;

				// Storage readiness and network availability are read once per scan, so every
				// track is judged against the same two values.
				boolean audioServiceIsReady = NetworkState.isStorageReady();
				boolean deviceIsOnline = NetworkState.isAvailable();

				if (audioService != null) {
					// When the service is on another playlist, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = (inPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					AudioItem curItem;
					int numTracks;
					int i;
					boolean playingCurrent;

					numTracks = playlist.size();

					// isCancelled is checked for each track, so cancelling from onStop ends the
					// scan early.
					for (i = 0; i < numTracks && !isCancelled(); i++) {
						curItem = playlist.getItem(i);

						if (curItem != null) {
							url = curItem.uri;

							playingCurrent = curItem.isSameAs(currentItem);

							if (cacheService.isCached(url)) {
								CacheItem item = cacheService.getCacheItem(url);

								// A flagged item stays flagged only while its cache file exists; a
								// missing file clears the flag.
								if (item.flagged) {
									// A pinned item
									boolean externalFileFound = audioServiceIsReady &&
											cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											(new File(cacheService.getCachePath(item.fileName))).exists();

									if (!externalFileFound) {
										cacheService.setItemFlag(url, false);
										dataHasChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item
									boolean externalFileFound = audioServiceIsReady &&
											cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											(new File(cacheService.getCachePath(item.fileName))).exists();

									// A downloaded item with its file present becomes flagged;
									// without the file it falls back to NONE. Both count as a
									// change.
									if (externalFileFound) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									dataHasChanged = true;
								}

								// The remaining checks use the state held by this cache item
								// object.
								CacheItem.CacheState state = item.state;

								// Queued items are downloaded only while NetworkState.isAvailable()
								// is true, and never for streams or items that are not
								// downloadable.
								if (deviceIsOnline && state == CacheItem.CacheState.QUEUED) {
									if (curItem.isDownloadable() && !curItem.type.isLiveStream()) {
										cacheService.requestDownload(curItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track on this playlist is left over from an earlier
									// session, so it is reset to STOPPED.
									if (!(inPlaylist && playingCurrent)) {
										// This one is stuck playing or streaming. Change
										// its state to STOPPED.
										cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										dataHasChanged = true;
									}
								}
							}

							// Update the state of the item the service is on
							if (inPlaylist && playingCurrent) {
								// The service's current track takes STREAMING, PLAYING or PAUSED
								// from the live player whether or not it has a cache record; a
								// stopped service leaves it unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									dataHasChanged = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									dataHasChanged = true;
								}
							}
						}
					}
				} else {
					// No audio service, only check the cached files
					int numTracks = playlist.size();
					int i;

					// Without a service only the flag and download checks run; no playback states
					// are touched.
					for (i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							url = item.uri;

							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);

								if (cacheItem.flagged) {
									boolean externalFileFound = audioServiceIsReady &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(cacheService.getCachePath(cacheItem.fileName))).exists();

									if (!externalFileFound) {
										cacheService.setItemFlag(url, false);
										dataHasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean externalFileFound = audioServiceIsReady &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(cacheService.getCachePath(cacheItem.fileName))).exists();

									if (externalFileFound) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									dataHasChanged = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return dataHasChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Unboxes the Boolean from doInBackground, and a cancelled task never redraws the
			// list.
			boolean dataHasChanged = (Boolean) result;

			if (!isCancelled() && dataHasChanged) {
				if (playlistView != null) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The single test for whether the service is on this playlist; false whenever the service or
	 * the playlist is missing.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * From API 23 the app must be granted the write-settings permission; on earlier versions
	 * writing is always allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Marshmallow
			canWrite = Settings.System.canWrite(this);
		} else {
			// Lollipop and other versions
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Named file shared by audio screens; shuffle and repeat modes live here, while saveListState
	 * uses this activity's private preferences.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from this activity's playlist, then from the service, and otherwise returns
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu exists, the request is only remembered in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending even without a menu item, so a later menu build does not start a
	 * spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshPending = false;
	}

	/**
	 * Only acts while the service is on this playlist. It writes the title when the cached title
	 * view was cleared, sets the time from the position, restarts the one-second progress loop
	 * while playing, and syncs the play and pause buttons.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			boolean found = audioService.hasTrack();
			if (found) {
				// The title is written only after playTrack or onStop cleared titleView; otherwise
				// broadcasts keep it current.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int current = audioService.getPosition();
				if (current != -1) {
					setTimeText(TimeFormatter.format(current));
				} else {
					setTimeText("0:00");
				}

				// Pending runs are removed before posting, so repeated calls leave a single
				// progress loop.
				if (audioService.isPlaying() && timeView != null) {
					// Repeat one second later
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the playlist to the manager as its current one, then asks it to save under the same
	 * file name loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100052.PlaylistManager.action.SAVE",
				null, this, Radio100052_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100052_playlist.json");
		Radio100052_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the loaded playlist to the service, keeping the service's current track when both lists match.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens without both a service and a loaded playlist; with a service but no
		// service playlist, the loaded list is handed over directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list already matches the activity's playlist, the current
				// index needs no repair; when it is not even the same playlist as the loaded one,
				// the method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// The service's current index is trusted only if its item at that index is the
					// item the service is on; otherwise the item is searched for in the loaded
					// list.
					int activeId = servicePlaylist.getCurrentIndex();
					if (activeId == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(activeId), audioService.getCurrentItem())) {
						// Currently active tracks don't match. Find the active track.
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							// The search tries the whole item first and then its uri; for example,
							// a track at index 4 in the service's list found at index 6 in the
							// loaded list gives index 6.
							activeId = loadedPlaylist.indexOf(activeItem);
							if (activeId == -1) {
								activeId = loadedPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							activeId = -1;
						}
					}

					// An index of -1 or out of range leaves the loaded list's current index as it
					// was.
					if (loadedPlaylist.isValidIndex(activeId)) {
						loadedPlaylist.setCurrentIndex(activeId);
					}
				}

				// Update the player state
				loadedPlaylist.playbackState = audioService.getState();
			}

			// The service always ends up holding the loaded playlist when this point is reached.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, plus the
	 * playlist's playback state name and current index. Without a layout manager nothing is
	 * written.
	 */
	private void saveListState() {
		int firstVisible;

		if (layoutManager != null) {
			// RecyclerView.NO_POSITION is turned into 0 so a restore scrolls to the top.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
		} else {
			return;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", firstVisible);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Reads back only the listIndex value; 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollToIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollToIndex);
			}
		}
	}

	/**
	 * RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's context menu; the group id selects the action in onContextItemSelected and
	 * the item id carries the row position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a row that has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in
			// setRingtoneFromPlaylist.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the playlist index set when the menu was built and the group id picks the
	 * action; -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Track info is handled before the switch and always returns true, even when no item is
		// found.
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					trackInfoItem = selected;
					// Showing the loading dialog starts the fetch in onPrepareDialog for
					// trackInfoItem.
					showDialog(3);
				}
			}
			return true;
		}

		AudioItem selected;
		Intent intent;

		switch (groupId) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled) {
					// Each sound type checks write-settings access first and asks for it when
					// missing; the storage permission comes after that, inside
					// setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				// Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				// Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				// Share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						selected = playlist.getItem(itemId);
						if (selected != null) {
							// An item with no usable text falls back to the default title inside
							// the listening_to format.
							String msg = getNowPlayingText(selected);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download and play
				if (playlist != null) {
					selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Two separate request codes from RequestCodes.next keep the play and load
						// PendingIntents from resolving to the same pending intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;

						Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
						// The play intent carries the track index, player type, playlist id,
						// manager prefix, an optional title and a pending intent to reload the
						// saved playlist, so the service can start playback after the download
						// finishes.
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100052_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
						}

						Intent loadIntent = Radio100052_PlaylistManager.createLoadIntent(this,
								"Radio100052_playlist.json");
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// The pending play intent is handed to the cache so playback can start
						// once the file is downloaded.
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// With a bound cache service the call is direct; otherwise
							// AudioCacheService is started with the same request as intent extras.
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Plain downloads use the same two paths as download-and-play, without
						// autoplay.
						if (cacheService == null) {
							intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selected.uri);
							intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.requestDownload(selected.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Pause and stop only act when the row is the service's current track on this
					// playlist.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Remove from cache, stopping the player first if it is on this track
				if (audioService != null && playlist != null) {
					// removed marks that a cache record changed, so the list is redrawn.
					boolean removed = false;
					// When the row is playing here, playback stops before its stored progress is
					// reset to 0; otherwise only the progress is reset, and only with a bound
					// cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						removed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						removed = true;
					}

					if (removed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the cached file
				if (playlist != null) {
					selected = playlist.getItem(itemId);
					if (selected != null) {
						// Deletion goes to the bound cache service directly, or through a DELETE
						// intent when it is not bound.
						if (cacheService == null) {
							intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selected.uri);
							startService(intent);
						} else {
							cacheService.deleteCacheFile(selected.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Handles the control bar and indicators. Play, pause and stop act only with a bound service;
	 * previous and next go to the service when it is on this playlist, and otherwise move this
	 * playlist's current index locally.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();
		Intent intent;

		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this playlist before the play action so it plays from here; the
				// index is the playlist's current one, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistActive()) {
				intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without an active service the selection moves only in this activity's playlist,
				// and the list is redrawn to show it.
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// counts as on.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat is read from this activity's playlist, OFF when missing, and cycles OFF to
			// ONE_TRACK to ALL_TRACKS to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF);

			switch (repeatMode) {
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100052_activity_title);
	}

	/**
	 * Uses the static checker shared by all instances with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A pColor of -1 leaves the control bar's background unchanged; vibrantColor is passed on, and
	 * -1 there means the toolbar theme picks the text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int pColor, int vibrantColor) {
		if (pColor != -1) {
			toolbarColor = pColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(vibrantColor);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
	 * superclass sees every result afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returning from the system settings screen
			if (canWriteSettings()) {
				// Access granted with a request still pending resumes it, which may next ask for
				// the storage permission.
				if (pendingType != -1 && pendingSlot != -1) {
					setRingtoneWithPermission(pendingType, pendingSlot);
				}
			} else {
				pendingType = -1;
				pendingSlot = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the player and cache services if needed, registers the player, ringtone and playlist
	 * receivers once each, then refreshes the now-playing area.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read the user's streaming preference
		streamMode = PodcastPreferences.getPlayerType(this);

		// The player is bound with a START action so the service knows the player type of this
		// screen.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixlevan.usarock.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			// cacheBound takes the return value of bindService, so onStop unbinds only when the
			// bind was accepted.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver fields are null after onStop, so each onStart registers a fresh set;
		// broadcastManager was set in onCreate.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the service connects this does nothing; onServiceConnected repeats it.
		updateNowPlayingUi();
	}

	/**
	 * Coming back to a stopped screen, an expandable playlist is re-expanded if the manager
	 * reports EXPANDED, or reloaded with a 24-hour maximum age (86400000 ms) if it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio100052_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The scroll position and playback state are stored on every pause so restoreListScroll can
	 * return to the same rows.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainedInstance = false;
	}

	/**
	 * Saves the playlist unless the manager is already busy, cancels the cache scan, unbinds both
	 * services, unregisters every receiver and stops the time loops.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio100052_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// A bind that was requested but never connected is still unbound here, and both flags
		// reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop and the blinking restart when the service connects again.
		if (timeView != null) {
			// The view is left visible so a stop in mid-blink does not leave the time hidden.
			timeView.removeCallbacks(progressUpdater);
			timeView.setVisibility(View.VISIBLE);
		}
		blinker.stop();

		// Nulling these makes the next UI update look the views up again and rewrite the title.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Cancels any track info fetch and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is shown as an action when shareVisible; refresh stays only when needRefresh, and a
	 * spinner requested earlier starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass variant receives the inflater and menu with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share text prefers the service's now-playing text, excluding no_track, followed by the uri
	 * of a remote current item; without a service track it uses this playlist's current item, and
	 * finally the default title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.share:
				String msg = "";

				// The service branch wins whenever it has a track, even one from another playlist.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem nowPlayingItem = playlist.getCurrentItem();
					msg = getNowPlayingText(nowPlayingItem);
				}

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// Refresh stores the scroll position first, then rebuilds the whole playlist from
				// resources.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleSequential = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleSequential, null);
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleOn, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatOff, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatSingle = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatSingle, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatAllTracks = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatAllTracks, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the loading spinner; the inflated info view is
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:   // Track info
				// A new view is inflated each time the dialog is created, replacing the previous
				// trackInfoView.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				// OK and cancel both clear showingTrackInfo, so a closed dialog is not restored.
				dialog = builder.create();
				break;

			case 3: // Loading track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				// This dialog can be canceled, so we must handle
				// cancellation.
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the running fetch and forgets its item, so no info
				// dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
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

	/**
	 * Fills or starts each dialog every time it is about to be shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// The artist, album, year, status and description sections each show heading,
				// divider and text only when their value is non-empty, and hide all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						boolean titleExists = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
						titleView.setText(titleExists ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out its text;
							// scrolling before layout would have no content height to scroll into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Preparing the loading dialog starts the fetch that matches the item: stream status
			// for live streams, asset metadata for bundled files, remote metadata for everything
			// else.
			case 3:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;

					// A live stream is fetched only when its uri differs from lastBadHtml;
					// otherwise the dialog opens at once with the empty status.
					if (item.type.isLiveStream()) {
						// An Internet radio stream
						boolean isNew = differsFromLastHtml(item.uri);

						// trackInfoItem stays set while the task runs so the request survives
						// recreation.
						if (isNew) {
							trackInfoItem = item;
							Radio100052StreamStatusListener listener = new Radio100052StreamStatusListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						// A file
						trackInfoItem = item;
						Radio100052TrackInfoCallback listener = new Radio100052TrackInfoCallback(this, item);
						// Assets are opened through a file descriptor in the playlist folder, or
						// the default folder when no playlist exists.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String file = item.uri;
								String folder = (playlist != null ? playlist.folder : "Radio100052/radio_playlist_8");
								// For example folder "Radio100052/radio_playlist_8" and uri
								// "a.mp3" give "Radio100052/radio_playlist_8/a.mp3"; an empty or
								// null folder leaves the bare uri.
								String path = (folder != null && !"".equals(folder) ? folder + "/" + file : file);
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(afd);
							} catch (IOException e) {
								// An unreadable asset ends the fetch and posts a runnable that
								// shows the item without fetched details.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio100052ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no item to fetch, an error runnable is posted instead.
					handler.post(new Radio100052TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys written here are the ones onCreate reads back. The scroll offset is taken from the live
	 * dialog view, and only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved so onCreate can flag it pending and request a fresh
		// playlist load.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		// The refresh flags and status text let the spinner and title come back after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the instance is being carried across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the screen, restores state, works out auto-play, then obtains the playlist: straight
	 * from resources, through the manager's load, or by waiting for a manager already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100052_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id of their own layout root.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// The list has a fixed size and a linear layout manager; saveListState and
		// restoreListScroll go through that manager.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// defaultColor is resolved once and reused for the fallback share title.
		if (defaultColor == -1) {
			defaultColor = DefaultTitles.getDefaultIndex(this);
		}

		boolean trackInfoPending = false;

		// A restored info dialog, or a saved in-progress fetch, marks track info as pending; that
		// forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, not on recreation.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch auto-plays unless it came from a notification, which points at playback
		// that is already running.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded from its saved file and
		// anything else is built at once from the resource arrays.
		if (!Radio100052_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100052_track_types, R.array.Radio100052_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Track info pending gives a maximum age of 0; otherwise saved data up to 86400000
				// ms (24 hours) old is accepted.
				long maxAgeMillis = (showingTrackInfo || trackInfoPending ? 0 : 86400000L);
				loadPlaylist(maxAgeMillis);
			} else {
				// Create the playlist from the resource directory listing
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A playlist built here is complete at once and shown without any broadcast.
				expander.folder = "Radio100052/radio_playlist_8";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio100052_track_files, R.array.Radio100052_track_titles,
						R.array.Radio100052_track_descriptions, R.array.Radio100052_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; a fresh start
			// only works out the refresh flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100052_track_types, R.array.Radio100052_track_files);
				needRefresh = playlistExpandable;
			}

			boolean expanding = Radio100052_PlaylistManager.isExpanding(this);

			if (expanding) {
				startRefreshSpinner();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}

		// -1 makes the text color come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts.
	 */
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
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load triggers an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			PlaylistStatus errorStatus;
			boolean updateService;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			// updateService is worked out before playlist is replaced, so it compares the
			// service's list with the previous playlist: false without a service, true when the
			// service has no list or holds the previous one.
			if ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service only gets the new playlist if it has none or is on this one
				updateService = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is reset to OFF on each load, while shuffle carries over from
				// getShuffleMode.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				// The manager passes the result through its static current playlist; a null result
				// leaves everything as it was.
				Playlist loadedPlaylist = Radio100052_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service sync runs before the view refresh so the adapter sees the
					// repaired current index.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded playlist is saved back at once under the same file name.
					savePlaylist();

					// audioService is non-null here because updateService is false without a
					// service.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isCurrentPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but the playlist is not saved here, since the expansion
				// was asked to save it itself; the spinner stops whether or not a playlist came
				// back.
				updateService = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio100052_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixlevan.usarock.Radio100052.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; a missing one is ignored, and an
				// unknown name makes valueOf throw.
				status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (status != null) {
					errorStatus = PlaylistStatus.valueOf(status);

					// Only ERROR_EXPANDING needs handling here, to stop the spinner started by
					// expandPlaylist.
					switch (errorStatus) {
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
}
