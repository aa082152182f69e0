/*
 * Runs a radio screen that lists a playlist of streams and keeps it in step with two bound
 * services: AudioService, which does the playing, and AudioCacheService, which tracks downloads.
 * The screen's controls follow the player's broadcasts. A playlist whose resource arrays are not
 * expandable is built at once in onCreate; an expandable one is loaded, expanded and saved by
 * Radio100077_PlaylistManager through LOAD, EXPAND and SAVE intents, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, onStop unbinds and unregisters them, and onServiceConnected reconciles the activity's
 * playlist with the service's and performs any pending auto-play. The playlist field, the service
 * references and the statusText and trackInfo fields are shared by the callbacks, menus and
 * dialogs. Context menu actions cover track info, sharing, sound settings behind the needed
 * permissions, and cache download, play, reset and delete requests.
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
import android.support.v4.view.MenuItemCompat;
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

import com.ixlevan.usarock.AudioService.PlaybackState;
import com.ixlevan.usarock.Playlist.AdvanceReason;
import com.ixlevan.usarock.Playlist.PlaylistExpander;
import com.ixlevan.usarock.Playlist.PlaylistSource;
import com.ixlevan.usarock.Playlist.RepeatMode;
import com.ixlevan.usarock.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio screen that shows a playlist of streams and controls playback through
 * AudioService.
 */
public class Radio100077 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * The list this screen shows and controls. PlaylistManagerReceiver replaces it when the
	 * manager loads or expands a list, and onServiceConnected swaps in the service's own object
	 * when both are the same list, so a reference taken earlier can go stale; the adapter is
	 * re-pointed each time through setupList or setPlaylist.
	 */
	private Playlist playlist;

	private PlaylistLoader cacheBinding;

	/**
	 * Set in onCreate; the receivers, playTrack, onClick and CacheSyncTask read its adapter, so
	 * they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no theme index yet; onCreate fills it from DefaultTitles.getDefaultIndex, and both
	 * share paths pass it to DefaultTitles.getTitle to build fallback text when a track yields
	 * none.
	 */
	int themeColor = -1;

	/*
	 * Request codes for requesting permission to write to external storage.
	 * They're the same as the context menu groups that ask for a ringtone,
	 * notification or alarm sound.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings; it is
	 * checked only in onActivityResult, apart from the permission codes 1 to 3 that go to
	 * onRequestPermissionsResult.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * Pending sound request: ringtoneType holds PERMISSION_RINGTONE, PERMISSION_NOTIFICATION or
	 * PERMISSION_ALARM and itemIndex the list position, or -1 each when nothing is pending. They
	 * carry the request across the asynchronous trip through the settings screen or permission
	 * dialog and are reset to -1 once it completes or is declined.
	 */
	private int ringtoneType = -1, itemIndex = -1;

	// Intent actions for SetRingtoneService broadcasts.
	private static final String SET_RINGTONE_BROADCAST_ACTION = "com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ERROR_BROADCAST_ACTION = "com.ixlevan.usarock.SetRingtoneService.ERROR";

	// Intent actions for AudioService broadcasts.
	private static final String BROADCAST_STATE_CHANGED = "com.ixlevan.usarock.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixlevan.usarock.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixlevan.usarock.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usarock.broadcast.ERROR";

	// Intent actions for the playlist manager broadcasts.
	private static final String PLAYLIST_LOADED = "com.ixlevan.usarock.Radio100077.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.ixlevan.usarock.Radio100077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.ixlevan.usarock.Radio100077.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.ixlevan.usarock.Radio100077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.ixlevan.usarock.Radio100077.PlaylistManager.broadcast.ERROR";

	// Extras shared with AudioService.
	private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usarock.extra.TRACK_INDEX";
	/**
	 * Every intent built here that carries this extra puts 3 in it, the same value this class
	 * assigns directly to the service's playerType field.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usarock.extra.PLAYER_TYPE";

	/**
	 * One file name serves the manager's LOAD, EXPAND and SAVE requests and the load intent
	 * embedded in download-and-play, so all of them read and write the same stored list.
	 */
	private static final String PLAYLIST_FILENAME = "Radio100077_playlist.json";

	// Dialog IDs for onCreateDialog().
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Track info runs in two steps: DIALOG_TRACK_INFO_GETTING is shown first and its
	 * onPrepareDialog starts a fetch; showTrackInfo then removes it and shows DIALOG_TRACK_INFO,
	 * whose onPrepareDialog fills in the fields.
	 */
	private static final int DIALOG_TRACK_INFO_GETTING = 3;

	// Keys to save instance state (e.g., when screen rotates).
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Key for lastTrackInfoUrl, which isNewTrackInfoUrl compares against before starting a stream
	 * info fetch.
	 */
	private static final String KEY_LAST_NON_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
	/**
	 * Keys for progressWhenReady, needRefreshAction and playlistExpandable, restored in onCreate
	 * so a recreated screen keeps the refresh action state of a manager operation that is still
	 * running.
	 */
	private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

	// Default time to wait before using cached file.
	private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

	// Theme color to use in toolbar.
	private int toolbarColor;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Local broadcast manager from onCreate. Each of the three receivers registers on it in
	 * onStart only while its field is null, and is unregistered and nulled in onStop, so every
	 * start registers fresh instances exactly once.
	 */
	private LocalBroadcastManager broadcastManager;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore.
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls: title text, play and pause visibility, seek
	 * bar, time label and blinking. Broadcasts are dropped unless the service is playing this
	 * activity's playlist, so news about another playlist leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				// Ignore if we're not playing this playlist.
				return;
			}

			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked when the
				// service is Stopped and the title is not already the no-track string, matching
				// the Stopped branch below that clears the title, so after a stop a text broadcast
				// leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateStr = intent
						.getStringExtra("com.ixlevan.usarock.extra.STATE");
				final int playerType = intent.getIntExtra(
						EXTRA_PLAYER_TYPE, 0);
				// stateStr must be the name of a PlaybackState constant; Enum.valueOf throws on a
				// missing or unknown name.
				switch (PlaybackState.valueOf(stateStr)) {
				case Playing:
					// updateNowPlaying refreshes the time and, while playing, posts
					// progressUpdater so the position ticks once per second.
					updateNowPlaying();
					updatePlayPauseButtons( true );

					if (blinkHelper != null && timeCurrentView != null) {
						// Stop blinking so the time shows up promptly.
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// While preparing, the title comes straight from the service, and the seek bar and
				// time label reset to 0 and 0:00 for the track being prepared.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons( true );

					if (blinkHelper != null && timeCurrentView != null) {
						// Stop blinking so the time shows up promptly.
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				// onStop nulls seekBar and no other code in this class looks it up again, so this
				// branch fetches it before resetting it to 0.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayPauseButtons( false );

					if (blinkHelper != null && timeCurrentView != null) {
						// Stop blinking so the time shows up promptly.
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					// Clear the on-screen status, unless it says "No track
					// selected".
					if(statusText!=null && !statusText.equals(getString(R.string.no_track))){
						// Clears both statusText and the view through setTrackTitle; the no-track
						// message is left in place.
						statusText = "";
						setTrackTitle(statusText);
					}
					
					break;

				// Paused makes the time label blink through blinkHelper; Playing, Preparing and
				// Stopped stop the blinking and force the label visible.
				case Paused:

					updatePlayPauseButtons( false );

					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;

				default:
					break;
				}

				// Every row is rebound after the switch, whatever the new state, including states
				// the switch ignores.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position from the service, 0 if the extra is absent, formatted by TimeFormatter;
				// the seek bar moves only while it is still referenced, and the text is updated
				// either way.
				final int pos = intent.getIntExtra(
						"com.ixlevan.usarock.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText(TimeFormatter.format(pos));
				}

			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Nothing to update.
			} else if (BROADCAST_ERROR.equals(action)) {
				// An error message replaces the title and statusText; a missing message leaves
				// both as they were.
				String error = intent
						.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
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
			if (!SET_RINGTONE_BROADCAST_ACTION.equals(action)) {
				SET_RINGTONE_ERROR_BROADCAST_ACTION.equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist,
	 * NOT_LOADED falls back to a fresh expansion, and ERROR with ERROR_EXPANDING collapses the
	 * refresh action. Unlike AudioServiceReceiver it acts whether or not this list is playing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PLAYLIST_LOADED.equals(action)) {

				// The playlist manager broadcasts PLAYLIST_LOADED after a
				// successful LOAD operation.
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// shouldPlay, just above, is decided against the playlist held before this
				// broadcast: the service takes the new list only if it had none or was on this
				// screen's list. Repeat restarts at OFF on each load, while shuffle comes from
				// getPlaylistMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio100077_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: syncServicePlaylist moves the new list's current index onto
					// the service's current track before setupList binds the list to the adapter,
					// and savePlaylist then hands the result to the manager to write back to
					// PLAYLIST_FILENAME.
					syncServicePlaylist(playlist);
					setupList();
					savePlaylist();

					// syncServicePlaylist can return early without giving the list to the service,
					// so when shouldPlay holds the list is handed over here as well.
					if( shouldPlay ){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// A service paused on this list starts the blinking time label, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist could be loaded, so expand it again.
				expandPlaylist();

			} else if (PLAYLIST_EXPANDED.equals(action)) {

				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio100077_PlaylistManager
						.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No savePlaylist here: expandPlaylist already asks the manager to save after
					// expanding, through SAVE_AFTER_EXPANDING.
					syncServicePlaylist(playlist);
					setupList();
					if( shouldPlay ){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh action collapses after every EXPANDED broadcast, even one that
				// arrives with no current playlist.
				hideRefreshAction();
			} else if (PLAYLIST_SAVED.equals(action)) {
				// Ignore
			} else if (PLAYLIST_ERROR.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status extra must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING has an effect, collapsing the refresh action that
					// expandPlaylist opened.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * One checker shared by every instance of this screen; isParentReachable queries it for this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Builds the text for a share. A title with extras gives e.g. "Song (Album, Artist, 1999)",
	 * with only artist and year "Song (Artist, 1999)". A shareable URL is appended after a space.
	 * With no title, only the URL is used. With neither, the result is empty.
	 */
	private String buildShareText(AudioItem t) {
		String listeningTo = "";
		if (t != null) {
			String ti = t.title;
			if (ti != null && ti.length() > 0) {
				String album = t.album;
				final String ar = t.artist;
				final String yr = t.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (ar != null && ar.length() > 0);
				boolean hasYear = (yr != null && yr.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String listeningToWithTrack = ti + " (";
					if (hasAlbum) {
						listeningToWithTrack += album;
						if (hasArtist) {
							listeningToWithTrack += ", " + ar;
						}
						if (hasYear) {
							listeningToWithTrack += ", " + yr;
						}
					} else if (hasArtist) {
						listeningToWithTrack += ar;
						if (hasYear) {
							listeningToWithTrack += ", " + yr;
						}
					} else if (hasYear) {
						listeningToWithTrack += yr;
					}
					listeningToWithTrack += ")";
					ti = listeningToWithTrack;
				}
				/*
				 * Append the track's URL when it has one to share.
				 */
				if (t.isRemote()) {
					// The title is non-empty at this point, so a remote track always gets a space
					// and then its uri; a track that isn't remote shares its title text alone.
					ti = ti.length() > 0 ? ti + " " : ti;
					ti += t.uri;
				}
				listeningTo = ti;
			} else {
				// Without a title the uri is shared whether or not the track is remote, unlike the
				// title case above.
				if (t.uri != null && t.uri.length() > 0) {
					listeningTo = t.uri;
				}
			}
		}
		// The text is wrapped in the listening_to string resource only when non-empty; both
		// callers treat the empty result as a cue to fall back to the screen's default title.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/*
	 * Save the current context menu positions so they can be used after
	 * permission for an operation is granted.
	 */
	private void requestRingtoneSet(int ringtoneType, int item) {
		// Records the request first, because the permission dialog and the rationale reply
		// asynchronously and their callbacks read these fields. The request code passed to
		// requestPermissions is the sound type itself, so onRequestPermissionsResult can tell
		// which sound was asked for.
		this.ringtoneType = ringtoneType;
		this.itemIndex = item;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale shows when the system says an explanation is due. OK requests the
				// permission with the stored type as request code; Cancel or dismissing clears the
				// pending pair.
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio100077.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Radio100077.this.ringtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Radio100077.this.ringtoneType = -1;
									Radio100077.this.itemIndex = -1;
									break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Radio100077.this.ringtoneType = -1;
								Radio100077.this.itemIndex = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {

			/*
			 * We have permission to write to external storage, so set the
			 * sound now.
			 */
			switch (ringtoneType) {
			// Permission is already held, so the stored type maps straight to its RingtoneManager
			// constant and the sound is set now; a value outside 1 to 3 does nothing.
			case PERMISSION_RINGTONE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			/*
			 * These fields are used only for setting ringtones, so we can clear
			 * them now.
			 */
			this.ringtoneType = -1;
			this.itemIndex = -1;
		}
	}

	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true whenever
	 * bindService is called and is reset only in onStop. onStop unbinds if either flag is set, so
	 * a bind still in flight is released too, and onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Each step below checks audioService for null before using it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Reconciles the two lists. A service with no list or an empty one gets this
			// activity's list. A service already on the same list keeps its copy, and this
			// activity and its adapter switch to that object so both edit one state. A different
			// non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so give it this
					// activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					/*
					 * The service has the same playlist as this activity, so
					 * use the service's copy.
					 */
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}

				}

				// Auto-play proceeds only when the service reports stopped, or paused on a
				// different list; a service paused on this same list gives false, and its paused
				// track stays put.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index wins over the general pending flag, which plays
				// index 0. Both are consumed whether or not playback started, so auto-play is
				// tried once; setupList holds the same check, and whichever of the two first sees
				// both a playlist and a service uses the request up.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect the service is pointed at the shared cache file and this screen's own cache file
	 * is merged into it. Only then does CacheSyncTask start, so the sync reads the merged state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.switchCacheFile( "audio_cache.dat" );
			cacheService.mergeCacheFile( "Radio100077_cache.dat" );
			cacheTask = new CacheSyncTask();
			// activity must be set before execute, as doInBackground dereferences it on the worker
			// thread.
			cacheTask.activity = Radio100077.this;
			cacheTask.execute();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Makes the time label blink while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label. With labelVisible starting false, the first tick hides
			// it, the second shows it, and so on; the receiver's non-paused branches stop the
			// timer and set the label visible so it does not stay hidden.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(labelVisible ? View.VISIBLE
						: View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});
	private boolean labelVisible = false;

	// We'll use this to update the progress bar once per second while a track
	// is playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position on each run and shows -1 as 0:00. It reposts itself one
			// second later only while the service is playing, so the chain ends by itself on pause
			// or stop. It posts on the seek bar when one is held, else on the time label, which
			// onStop clears with removeCallbacks.
			if (audioService != null) {
				if (seekBar != null) {
					final int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// AudioService will be stashed here while the activity is active.
	private AudioService audioService;

	// Text to display in track info dialog.
	int trackInfoScrollY;
	/**
	 * Track info dialog text: showTrackInfo sets it, onPrepareDialog reads it, and it round-trips
	 * through the instance state so a recreated dialog shows the same text and scroll position.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Used by track info task to get remote metadata.
	AudioItem pendingTrackItem;
	/**
	 * pendingTrackItem is the item whose info is being fetched and trackInfoTask the running
	 * fetch. Both are cleared in showTrackInfo, on an asset open failure, and on cancel. A
	 * non-null pendingTrackItem is saved with the state, which makes onCreate treat the track info
	 * as being restored.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastTrackInfoUrl;

	// Handler
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// Variables for restoring state when the screen rotates.
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 once both the playlist and the service are ready;
	 * autoPlayTrack, when 0 or more, asks for that index instead. onServiceConnected and setupList
	 * both consume them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// Variables used for saving state within the same session, e.g., while
	// flipping the screen.
	private boolean configChanging;
	private boolean needRefreshAction;
	private boolean progressWhenReady;

	// Track info dialog.
	boolean showingTrackInfo;
	/**
	 * trackInfoView is inflated once in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState. showingTrackInfo is set by showTrackInfo and cleared by the dialog's OK
	 * button and by cancelling it.
	 */
	private View trackInfoView;

	// Syncs the cache state of the playlist's tracks.
	private CacheSyncTask cacheTask;

	// Holds the refresh action defined in res/menu/radio_list_options_menu.xml.
	private MenuItem refreshItem;

	// Layout
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int textColor = 0xDFFFFFFF;
	private int controlTint = textColor;

	// Player state for text displayed in track title field.
	private String statusText;
	/**
	 * statusText mirrors what setTrackTitle last wrote and survives recreation through the saved
	 * state; the title view is looked up lazily and nulled in onStop and playTrack so the next
	 * write finds it again.
	 */
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// We'll use a single toast that we re-configure between uses.
	private Toast toast = null;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * with the three sound flags false as set here, those entries are not added and their handlers
	 * do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	// Menu options
	private boolean shareMenuVisible = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate inflates the controls into the stub before looking up the buttons, since those
		// views exist only after inflation. It then builds or requests the playlist and restores
		// the per-session flags from savedInstanceState.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100077_activity_title);

		// Inflate the radio controls into the music_controls stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);

			// NO_ID lets the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();

			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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

		// Set up the list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Changes in the adapter's contents won't change the RecyclerView's own size; the adapter
		// itself is attached later, in setupList.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = DefaultTitles.getDefaultIndex(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			// Restore the state using values from savedInstanceState.
			showingTrackInfo = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);
			// restoringTrackInfo is set when the dialog was showing or a fetch was pending; a
			// restored screen then loads the playlist with a max age of 0 instead of one day.
			restoringTrackInfo = showingTrackInfo;
			lastTrackInfoUrl = savedInstanceState
					.getString(KEY_LAST_NON_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString(KEY_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(KEY_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(KEY_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(KEY_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(KEY_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(KEY_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					KEY_TRACKINFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean(KEY_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(KEY_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent startIntent = getIntent();
		// Launch extras count only on a fresh start, so a rotation does not replay AutoPlayTrack.
		if (startIntent != null && savedInstanceState == null) {
			fromNotification = startIntent.getBooleanExtra("fromNotification",
					false);
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
		}

		// Track 0 auto-plays only on a fresh launch that did not come from the notification; after
		// a rotation or a notification tap the player is left as it is.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		/*
		 * Load or build the playlist, unless the playlist manager is already
		 * loading or expanding it.
		 */
		if (!Radio100077_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists go through the manager. maxAge is 0 while track info is being
			// restored and otherwise 24*60*60*1000 = 86,400,000 ms, and the answer comes back as
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio100077_track_types,
					R.array.Radio100077_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				boolean restoringState = showingTrackInfo
						|| restoringTrackInfo;
				long maxAge = restoringState ? 0 : DEFAULT_MAX_AGE_MILLIS; // 1 day
				loadPlaylist(maxAge);
			} else {
				// Build the playlist from the string arrays in the resources.

				final PlaylistExpander expander = new PlaylistExpander(
						this);
				// The folder becomes the asset path prefix for track info and sound requests, and
				// the id is the class name, the same folder and id that expandPlaylist gives its
				// lists.
				expander.folder = "Radio100077/radio_playlist_33";
				final PlaylistExpander tracks = expander.withResources(this,
						R.array.Radio100077_track_files,
						R.array.Radio100077_track_titles,
						R.array.Radio100077_track_descriptions,
						R.array.Radio100077_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				setupList();
			}
		} else {
			// The manager is already busy. After a restore the saved flags stand; on a fresh start
			// they are recomputed. The refresh action is shown while an expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100077_track_types,
						R.array.Radio100077_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100077_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}

		/*
		 * Set the default color for the text and buttons of the controls.
		 */
		applyThemeColors(-1);

	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		final String eventName = getEventName();
		final String eventLabel = getActivityTitleForAnalytics();
	}

	/*
	 * Used to fill the context menu for the selected list item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the list position and its group id the action, and
		// onContextItemSelected reads back both; an invalid position gets no entries at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			// Only if there's an actual playlist.
			return;
		}
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(Radio100077.CM_TRACK_INFO_GROUP, position, 0,
					R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a phone radio, as reported by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(Radio100077.CM_RINGTONE_GROUP, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(Radio100077.CM_NOTIFICATION_GROUP, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(Radio100077.CM_ALARM_GROUP, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(Radio100077.CM_SHARE_GROUP, position, 0,
					R.string.audio_context_menu_share);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100077_activity_title);
	}

	@Override
	protected  String getActivityTypeForAnalytics() {
		return "Radio";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Handling the selection of a context menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateItemContextMenu; -1 goes to the base
		// class unhandled.
		final int itemId = item.getItemId(); // Index of the list item.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
		case Radio100077.CM_RINGTONE_GROUP:
			if (ringtoneEnabled) {
				// Sound entries need write access to system settings first, which is checked only
				// on API 23 and up, and then storage permission. requestWriteSettings leads
				// through onActivityResult back to requestRingtoneSet, which may pass through
				// onRequestPermissionsResult before setRingtone runs.
				if (canWriteSettings()) {
					requestRingtoneSet(PERMISSION_RINGTONE, itemId);
				} else {
					requestWriteSettings(PERMISSION_RINGTONE, itemId);
				}
			}
			break;

		case Radio100077.CM_NOTIFICATION_GROUP:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(PERMISSION_NOTIFICATION, itemId);
				} else {
					requestWriteSettings(PERMISSION_NOTIFICATION, itemId);
				}
			}
			break;

		case Radio100077.CM_ALARM_GROUP:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(PERMISSION_ALARM, itemId);
				} else {
					requestWriteSettings(PERMISSION_ALARM, itemId);
				}
			}
			break;

		case Radio100077.CM_SHARE_GROUP:
			if (shareEnabled) {
				String listeningTo = "";
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null) {
						listeningTo = buildShareText(currentItem);
						// A track that yields no share text falls back to the screen's default
						// title from DefaultTitles.
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to,
									DefaultTitles.getTitle(this, themeColor));
						}
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, listeningTo);
						intent = i;
					} else {
						int resId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				} else {
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}

			break;

		case Radio100077.CM_TRACK_INFO_GROUP:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(itemId);
				if (downloadItem != null) {
					// The item is stored before showDialog, because the progress dialog's
					// onPrepareDialog reads pendingTrackItem to start the fetch.
					pendingTrackItem = downloadItem;
					showDialog(DIALOG_TRACK_INFO_GETTING);
				}
			}
			break;

		case Radio100077.CM_DOWNLOAD_AND_PLAY_GROUP:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				// Only downloadable, non-live items qualify. The download is asked to fire
				// pendingPlay when done, which starts AudioService playing this index with the
				// playlist id, the manager prefix, the title and a pending LOAD intent for
				// PLAYLIST_FILENAME.
				if (cacheItem != null && cacheItem.isDownloadable()
						&& !cacheItem.type.isLiveStream()) {
					// Fresh request codes keep each PendingIntent apart from earlier ones, since
					// PendingIntents that differ only in extras and share a request code are
					// treated as one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = cacheItem.title;
					Intent playIntent = new Intent(
							"com.ixlevan.usarock.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
							Radio100077_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
					}
					Intent loadIntent = Radio100077_PlaylistManager
							.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra(
							"com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent to AudioCacheService carries the uri, the auto-play flag and
						// pendingPlay.
						if (cacheService != null) {
							cacheService.download(cacheItem.uri, false, true,
									pendingPlay);
						} else {
							Intent downloadIntent = new Intent(
									"com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.ixlevan.usarock.extra.FROM_URI",
									cacheItem.uri);
							downloadIntent.putExtra(
									"com.ixlevan.usarock.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
									"com.ixlevan.usarock.extra.AUTOPLAY_INTENT",
									pendingPlay);
							startService(downloadIntent);
						}
						final String eventName = getEventName();
						final String eventLabel = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case Radio100077.CM_DOWNLOAD_GROUP:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable()
						&& !cacheItem.type.isLiveStream()) {
					// Same split as above, direct call or DOWNLOAD intent, but with auto-play off
					// and nothing to play afterwards.
					if (cacheService == null) {
						Intent downloadIntent = new Intent(
								"com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
								cacheItem.uri);
						downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
					} else {
						cacheService.requestDownload(cacheItem.uri);
					}
				}
			}
			break;

		case Radio100077.CM_CANCEL_DOWNLOAD_GROUP:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;

		case Radio100077.CM_PLAY_GROUP:
		case Radio100077.CM_RESUME_GROUP: {
			// Play and resume share one path: playTrack moves the current index and starts the
			// service on it.
			playTrack(itemId);
			final String eventName = getEventName();
			final String eventLabel = getActivityTitleForAnalytics();
			break;
		}

		case Radio100077.CM_PAUSE_GROUP:
			// Pause and stop act only when the service is on this list and the chosen row is its
			// current index; other rows do nothing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;

		case Radio100077.CM_STOP_GROUP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;

		case Radio100077.CM_RESET_GROUP:
			if (audioService != null && playlist != null) {
				// Reset zeroes the stored progress for the row's uri, stopping playback first if
				// the row is the service's current track on this list. Rows are redrawn only when
				// something changed; with no cache service and a non-current row, nothing happens.
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case Radio100077.CM_DELETE_GROUP:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					// Deletion goes straight to a bound cache service, else through a DELETE
					// intent carrying the uri.
					if (cacheService == null) {
						Intent deleteIntent = new Intent(
								"com.ixlevan.usarock.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
								cacheItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCacheFile(cacheItem.uri);
					}
				}
			}
			break;
	
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/*
	 * Called when the user returns from the write settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent info) {
		// Back from the write-settings screen: if access is now granted and a request is pending,
		// it resumes through requestRingtoneSet; otherwise it is dropped.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (ringtoneType != -1 && itemIndex != -1) {
					requestRingtoneSet(ringtoneType, itemIndex);
				}
			} else {
				ringtoneType = -1;
				itemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, info);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Handling button clicks.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the current list to the service and plays its current index, or index
				// 0 without a list, setting the player type both on the service and in the intent.
				audioService
						.setPlaylist(playlist);
				audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(intent);

				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is on this list it steps through its own copy; otherwise only the
			// local cursor moves and the rows redraw, with no playback started.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
			// that getPlaylistMode reports.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final String newStatus;
			final RepeatMode newMode;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a list the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
			case OFF:
				newMode = RepeatMode.ONE_TRACK;
				newStatus = getString(R.string.repeating_current_song);
				setRepeatMode(newMode, newStatus);
				break;
			case ONE_TRACK:
				newMode = RepeatMode.ALL_TRACKS;
				newStatus = getString(R.string.repeating_all_songs);
				setRepeatMode(newMode, newStatus);
				break;
			case ALL_TRACKS:
				newMode = RepeatMode.OFF;
				newStatus = getString(R.string.repeat_is_off);
				setRepeatMode(newMode, newStatus);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, the share item is forced into the toolbar with its icon; otherwise it is
		// removed from the menu.
		if( shareMenuVisible ) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if (shareMenu != null) {
					shareMenu
							.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenu
							.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		// The refresh item is kept only when needRefreshAction is set. A showRefreshAction call
		// made before the menu existed left progressWhenReady set, and it is carried out now that
		// refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * Loads the ad into the content ad layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each field fills its text view and shows its heading, divider and text only when
		// non-empty; an empty field hides all three. A missing title shows a placeholder string
		// instead.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo) {

			if (trackInfoView != null) {

				TextView textView;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				/*
				 * Shoutcast metadata.
				 */
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				/*
				 * Track description.
				 */
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout has sized the newly set
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_GETTING) {
			// There are three fetch routes. A live stream uses StreamInfoTask unless its URL
			// equals lastTrackInfoUrl, in which case an empty status is shown at once. An asset
			// opens a file descriptor at folder/uri for AssetInfoTask. Anything else uses
			// RemoteInfoTask on the uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {

				if (item.type.isLiveStream()) {
					if (isNewTrackInfoUrl(item.uri)) {
						pendingTrackItem = item;
						RemoteTrackInfoTask.ResultListener listener = new Radio100077_DownloadListener(this, item);

						StreamInfoTask streamTask = new StreamInfoTask(
								listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback listener = new Radio100077_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {

							String url = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							final String path;
							// An empty or null folder means the uri is the asset path itself;
							// folder "Radio100077/radio_playlist_33" and uri "a.mp3" give
							// "Radio100077/radio_playlist_33/a.mp3".
							if (folder == null || "".equals(folder)) {
								path = url;
							} else {
								path = folder + '/' + url;
							}

							AssetFileDescriptor assetFd = getAssets()
									.openFd(path);
							assetTask.execute(assetFd);
						} catch (IOException ioex) {
							// If the asset can't be opened, the fetch state is cleared and a
							// fallback runnable for the item is posted instead of a task.
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio100077_FallbackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}

				}
			} else {
				// With no pending item, an error runnable is posted instead of a fetch.
				if (handler != null) {
					handler.post(new Radio100077_ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final Context context = this;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Uses its own layout, audio_track_info.xml.
			LayoutInflater trackInfoInflater = LayoutInflater.from(context);
			trackInfoView = trackInfoInflater.inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(
					context).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface paramDialogInterface,
										int paramInt) {
									// OK and cancel both clear showingTrackInfo, so the saved
									// state no longer reports the dialog as showing.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});

			dialog = trackInfoBuilder.create();
			break;

		case DIALOG_TRACK_INFO_GETTING:
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running fetch and removes the dialog so the next
					// showDialog builds a fresh one; with no task running, cancel leaves the
					// fields as they are.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_INFO_GETTING);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// itemSelected decides whether the base class also gets the item; the shuffle cases set it
		// false after acting, so they reach super as well.
		boolean itemSelected = true;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				itemSelected = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				itemSelected = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				itemSelected = false;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			itemSelected = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			itemSelected = false;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.stop: {

			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case R.id.refresh: {
			// The list position is saved first, because setupList, run when the EXPANDED broadcast
			// arrives, scrolls back to the saved position.
			saveListPosition();
			expandPlaylist();

			final String eventName = getEventName();
			final String eventLabel = getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			String listeningTo = "";
			// Share prefers the service's now-playing text and current item, whatever list the
			// service is on, and falls back to this list's current item; an empty result uses the
			// default title. Text "Song" with a remote item gives the listening_to string for
			// "Song", a space, then the uri.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackTitle);
				}

				// Append the URL of the current item, if it has one to share.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildShareText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to,
						DefaultTitles.getTitle(this, themeColor));
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(i);
			break;
		}
		default:
			itemSelected = false;
			break;
		}

		if (itemSelected) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// The position is saved on every pause so setupList can scroll back to it, and
		// configChanging is reset here.
		super.onPause();

		// Save the list position
		saveListPosition();

		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		return super.onPrepareOptionsMenu(m);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes are the PERMISSION_* values set by requestRingtoneSet, and an empty result
		// array means the request was cancelled. The pending pair is cleared after the switch in
		// every case, other request codes included.
		switch (requestCode) {
		case PERMISSION_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		/*
		 * These fields are used only for setting ringtones, so we can clear
		 * them now.
		 */
		ringtoneType = -1;
		itemIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning from the stopped state, an expandable list re-syncs with the manager:
		// EXPANDED status expands again, SAVED loads with the one-day age, and any other status
		// leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio100077_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * Indicate that we're in the process of changing configurations.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending fetch is saved; its presence makes the restored onCreate pass a max age
		// of 0.
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_NON_HTML, lastTrackInfoUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll is read from the live dialog only while it shows; otherwise the key is absent
		// and onCreate restores 0 by default.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_PROGRESS_WHEN_READY,
				progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION,
				needRefreshAction);
		outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE starts AudioService if needed; the START intent carries
		// player type 3.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
			// We use BIND_AUTO_CREATE to start the service if needed.
			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		/*
		 * Initialize service receiver.
		 */
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					BROADCAST_STATE_CHANGED);
			statusIntentFilter
					.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			statusIntentFilter
					.addAction(BROADCAST_POSITION_CHANGED);
			statusIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
			statusIntentFilter.addAction(BROADCAST_ERROR);
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					SET_RINGTONE_BROADCAST_ACTION);
			ringtoneIntentFilter
					.addAction(SET_RINGTONE_ERROR_BROADCAST_ACTION);
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					PLAYLIST_LOADED);
			playlistIntentFilter
					.addAction(PLAYLIST_NOT_LOADED);
			playlistIntentFilter
					.addAction(PLAYLIST_SAVED);
			playlistIntentFilter
					.addAction(PLAYLIST_EXPANDED);
			playlistIntentFilter
					.addAction(PLAYLIST_ERROR);
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistIntentFilter);
			}
		}

		// Refreshes the controls from the service; until the first connection audioService is null
		// and this does nothing.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			final boolean isExpandingOrSaving = Radio100077_PlaylistManager
					.isSavingOrExpanding(this);
			if (!isExpandingOrSaving) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// updateNowPlaying sets the title only when trackTitleView is null, so nulling it here
		// makes the next update rewrite the title.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int backColor,
			final int foreColor) {
		// -1 means the swatch has no background color; the foreground color is applied either way.
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/*
	 * Launch intent for the PlaylistManager to load the playlist data within
	 * the service.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager's reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
		// PlaylistManagerReceiver.
		final String filename = PLAYLIST_FILENAME;
		Intent intent = new Intent("com.ixlevan.usarock.Radio100077.PlaylistManager.action.LOAD",
				null, this, Radio100077_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its display name for warning toasts; any other value
		// throws IllegalArgumentException.
		int typeStrResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStrResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStrResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStrResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(typeStrResId);
	}

	private boolean canWriteSettings() {
		// Write-settings access is a runtime grant from API 23 (M) on; older versions always
		// report true.
		boolean canSet = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSet = Settings.System.canWrite(this);
		}
		return canSet;
	}

	/*
	 * Display an explanation of why we need permission, with OK and Cancel
	 * buttons.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that tells them apart by its which argument; dismissing
		// the dialog goes to cancelListener instead.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	private boolean hasTelephony() {
		// Telephony is assumed when no TelephonyManager is returned; otherwise a phone type of
		// NONE means there is none.
		boolean hasTelephony = true;
		TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (manager != null) {
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and holds a list that isSameAs this activity's; the
		// receivers, buttons and updateNowPlaying depend on it.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private SharedPreferences getPrefs() {
		// Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
		// activity's own preferences instead.
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean hasCachedFile(String url) {
		// False without a bound cache service or with an empty name; otherwise it checks for a
		// file at the path the cache service gives for that name. CacheSyncTask calls it from its
		// worker thread.
		boolean cached = false;
		if (cacheService != null && url != null && url.length() > 0) {
			String filePath = cacheService.getCachePath(url);
			File file = new File(filePath);
			if (file.exists()) {
				cached = true;
			}
		}

		return cached;
	}

	private boolean isNewTrackInfoUrl(String url) {
		// A null url is never new; otherwise new means different from lastTrackInfoUrl.
		boolean isNew = false;
		if (url != null) {
			isNew = !url.equals(lastTrackInfoUrl);
		}

		return isNew;
	}

	private void updatePlayPauseButtons( boolean isPlaying ){
		// When both views are found, exactly one of them is visible: pause only while playing this
		// list, play otherwise. The buttons are looked up lazily, as in setTimeText.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying && isPlayingThisPlaylist()) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying && isPlayingThisPlaylist()) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}

	}
	
	private void requestWriteSettings(int type, int position) {
		// Stores the pending request, explains why, then opens the system write-settings screen
		// for this package; onActivityResult picks the request up under REQ_WRITE_SETTINGS.
		this.ringtoneType = type;
		this.itemIndex = position;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usarock"));
							startActivityForResult(intent, REQ_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							ringtoneType = -1;
							itemIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneType = -1;
						itemIndex = -1;
					}

				});
	}

	private void applyThemeColors(int themeColor) {
		// -1 means the text color comes from the toolbar theme attribute when it resolves, else
		// the current textColor is kept. A tint is derived as well, but only textColor is applied
		// to the play, pause and stop buttons and the title and time labels.
		if (themeColor == -1) {
			// No color defined, so use the text color of the current toolbar
			// theme.
			int appCompatToolbarThemeId = ThemeUtils
					.resolveAttr(this,
							R.attr.toolbar_theme);
			if (appCompatToolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, appCompatToolbarThemeId));
			}
		}
		else {
			textColor = themeColor;
		}

		controlTint = textColor;
		int appCompatToolbarThemeId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (appCompatToolbarThemeId != 0) {
			controlTint = ThemeUtils.getTintColor(ThemeUtils
					.getThemedContext(this, appCompatToolbarThemeId),
					textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCaption = (TextView) findViewById(R.id.time_current);
		if (timeCaption != null) {
			timeCaption.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		// A list built by an expander with no resource arrays, but with the same folder, id and
		// modes, becomes the manager's current playlist before the EXPAND request starts, and the
		// resource array ids travel in the intent. SAVE_AFTER_EXPANDING makes the manager store
		// the result. The refresh action opens until an EXPANDED or ERROR_EXPANDING broadcast, or
		// onStop, collapses it.
		final String filename = PLAYLIST_FILENAME;
		final Intent intent = new Intent(
				"com.ixlevan.usarock.Radio100077.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Radio100077_PlaylistManager.class);

		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Radio100077/radio_playlist_33";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		final Playlist playlistObj = expander.build();

		Radio100077_PlaylistManager.setCurrentPlaylist(playlistObj);
		intent.putExtra(
				"com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio100077_track_files);
		intent.putExtra(
				"com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio100077_track_titles);
		intent.putExtra(
				"com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100077_track_descriptions);
		intent.putExtra(
				"com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio100077_track_types);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist() {
		// The manager takes the list from its static current-playlist slot, so it is set before
		// the SAVE intent goes out.
		final String filename = PLAYLIST_FILENAME;
		final Intent intent = new Intent(
				"com.ixlevan.usarock.Radio100077.PlaylistManager.action.SAVE", null, this,
				Radio100077_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", filename);
		Radio100077_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ShuffleMode getPlaylistMode() {
		// Precedence: the saved PLAYLIST_MODE preference, then this list's mode, then the
		// service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = ShuffleMode.valueOf(savedMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void hideRefreshAction() {
		// Collapses the refresh action view if the menu exists, and drops any deferred expand
		// request.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	private void restoreListPosition() {
		// Scrolls to the first visible index that saveListPosition stored in the activity's own
		// preferences, 0 if none is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0); // Initial state
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}

		}
	}

	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when there is none; with a list it also stores
		// the playback state name and the current index. commit writes synchronously on the
		// calling thread.
		if (layoutManager == null) {
			return;
		}

		int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (startIndex == RecyclerView.NO_POSITION) {
			startIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", startIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void setupList() {
		// Creates the adapter on the first call and re-points it on later ones, and restores the
		// scroll position. It then runs the same one-time auto-play check as onServiceConnected
		// once both a playlist and a service exist.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter( this , this, this, playlist,
					R.layout.audio_list_row_radio100077);
			recyclerView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService
						.isStopped()
						|| (audioService
								.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService
						.isStopped()
						|| (audioService
								.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

	}

	private void playTrack(int index) {

		if( playlist != null ) {
			playlist.setCurrentIndex( index );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem newItem = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;

		if (newItem != null && audioService != null) {

			audioService
				.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);

			startService(intent);

			// Dropping the view makes the next updateNowPlaying rewrite the title for the new
			// track.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void setTimeText(String timeText) {
		// The time label is looked up on first use and kept after that.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view isn't found, so the saved state still holds the
		// text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setPlaylistMode(ShuffleMode mode, String statusText) {

		// Save the mode in this playlist and in the service's playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		AudioService playerService = audioService;
		Playlist servicePlaylist = playerService != null ? playerService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Save the mode to the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void setRepeatMode(RepeatMode mode, String statusText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save the mode to the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void setRingtone(int index, int ringtoneType) {
		// Checks in order: external storage mounted, a list, a valid index, not a live stream, and
		// a phone radio for the ringtone type only, since notification and alarm sounds need none.
		// Each failure shows a toast; success hands the item, folder and type to
		// SetRingtoneService.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtone = getRingtoneTypeName(ringtoneType);
						String warning = getString(
								R.string.unable_to_set_live_stream, ringtone);
						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						i.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(i);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();

				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtone = getRingtoneTypeName(ringtoneType);
			String warning = getString(R.string.unable_to_set_no_external_storage,
					ringtone);
			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}

	private void showRefreshAction() {
		// Before the menu item exists, the request is kept in progressWhenReady and carried out by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/*
	 * Hands this playlist to the service, keeping the service's current track
	 * when both lists hold it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list doesn't match this.playlist but isSameAs the new one,
				// the new list's current index is set to the service's current track: its old
				// index if that slot still holds the track, else its position in the new list by
				// item, then by uri. A service playing the item at 4 that sits at 2 in the new
				// list gives index 2. A service list that neither matches nor is the same ends the
				// method untouched.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before the service receives it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	void showTrackInfo(AudioItem trackItem, StreamStatus trackInfo) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {

			final StreamStatus info = trackInfo;
			final AudioItem item = trackItem;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_GETTING);
					// With stream status, the title gains two line separators and the current
					// song, and the status block lists online state, current and unique listeners,
					// peak and max listeners and bitrate, one per line; without it only the item
					// title is used. Artist, album and year are cleared each time, the description
					// comes from the item, and the scroll restarts at 0.
					if (info != null && info != StreamStatus.empty()) {
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep
									+ sep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String onlineStr = getString(
								info.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						trackInfoShoutcast = onlineStr
								+ sep
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ sep
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ sep
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfoUrl(item.uri);
				}
			});

		}
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one on screen; empty or null text is
		// ignored.
		if (message == null || message.length() == 0) {
		} else {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateNowPlaying() {
		// Show the now-playing information for the current track, if this
		// playlist is the one being played.
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText( "0:00" );
			}
		
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/*
	 * Brings the cache state of the playlist's tracks in line with the cached
	 * files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(). doInBackground reads the activity's services from a
		 * background thread.
		 */
		Radio100077 activity;
		// Taken on the main thread when the task is created, as a playlist broadcast may replace
		// the activity's playlist while the loop runs.
		final Playlist currentPlaylist = playlist;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageReady();
				boolean networkAvailable = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean playingThisList = currentPlaylist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.flagged) {
									if (!(storageAvailable && activity
											.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable
											&& activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the player, only the flag and file checks run; entries that already
					// agree with their files are skipped and don't count as a change.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.flagged) {
									if (storageAvailable
											&& activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable
											&& activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// changed reports whether any entry was rewritten, so onPostExecute redraws only then.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread and skips the redraw when the task was cancelled or nothing
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Group ids choose the action in onContextItemSelected, while the item id within each group is
	 * the list position.
	 */
	private static final int CM_TRACK_INFO_GROUP = 6;
	private static final int CM_RINGTONE_GROUP = 1;
	private static final int CM_NOTIFICATION_GROUP = 2;
	private static final int CM_ALARM_GROUP = 3;
	private static final int CM_SHARE_GROUP = 4;
	private static final int CM_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CM_DOWNLOAD_GROUP = 12;
	private static final int CM_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CM_PLAY_GROUP = 14;
	private static final int CM_RESUME_GROUP = 15;
	private static final int CM_PAUSE_GROUP = 16;
	private static final int CM_STOP_GROUP = 17;
	private static final int CM_RESET_GROUP = 18;
	private static final int CM_DELETE_GROUP = 19;
}
