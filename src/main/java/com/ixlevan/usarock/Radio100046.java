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
import android.content.res.AssetManager;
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
 * Class to play streaming radio.
 *
 */
public class Radio100046 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100046_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own root instead of
			// taking the stub's.
			controls.setInflatedId(-1);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Plug in the linear layout manager:
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the app name resource as not yet looked up.
		if (appNameResId == -1) {
			appNameResId = DefaultTitles.getDefaultIndex(this);
		}
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore dialog-related values
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means the info lookup was interrupted. It counts as showing
			// track info, so the playlist below is reloaded at once.
			if (pendingTrack != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore the volatile stuff
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Check for intent
		boolean fromNotification = false;
		Intent data = getIntent();
		if (data != null && savedInstanceState == null) {
			autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
			fromNotification = data.getBooleanExtra("fromNotification", false);
		}
		// Don't try to auto-play when we return to the activity from our being in the background,
		// or if they tapped the notification
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// While the playlist manager is already loading, no second load or build is started. The
		// playlist arrives later through PlaylistManagerReceiver.
		if (!Radio100046_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
																this,
																R.array.Radio100046_track_types,
																R.array.Radio100046_track_files);
			// Branch: the playlist is expandable, so load it from the playlist file
			if (playlistExpandable) {
				refreshNeeded = true;
				// When track info is being shown, force an immediate reload
				long milliSeconds = (showingTrackInfo || savedShowingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(milliSeconds);
			}
			// Branch: build the playlist from the resources
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio100046/radio_playlist_2";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
					R.array.Radio100046_track_files,
					R.array.Radio100046_track_titles,
					R.array.Radio100046_track_descriptions,
					R.array.Radio100046_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else {
			// Condition: no saved instance state
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
																	this,
																	R.array.Radio100046_track_types,
																	R.array.Radio100046_track_files);
				// Only a fresh start decides here whether the refresh menu action exists. After
				// recreation the restored refreshNeeded value is kept.
				refreshNeeded = playlistExpandable;
			}
			// Condition: the playlist is now being expanded
			if (Radio100046_PlaylistManager.isExpanding(this)) {
				// If the options menu is not built yet, this only sets refreshSpinning, and
				// onCreateOptionsMenu starts the spinner later.
				startRefreshSpinner();
			}
		}
		// Make the volume control affect the appropriate stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Save screen orientation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation") Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Update the control colors before we have a toolbar swatch color
		applyToolbarTheme(-1);
	}
	/**
	 * Overridden method to handle results from the write settings screen.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode The integer result code returned by the child activity
	 *                   through its setResult().
	 * @param data An Intent, which can return result data to the caller
	 *               (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission when it opens the system
		// write-settings screen.
		if (requestCode == 50) {
			// Condition: permission was granted
			if (canWriteSettings()) {
				// If the permission was granted, the ringtone request that was pending before the
				// settings screen opened is replayed. It runs only if both remembered values are
				// still set.
				if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
				}
			}
			// Condition: permission not granted
			else {
				// Without the permission the pending request is dropped, so a later result cannot
				// replay it.
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Overridden method to handle a back button touch.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Overridden method to handle click event.
	 *
	 * @param v the view that was clicked
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			// Condition: touched the play button
			if (id == R.id.play) {
				if (audioService != null) {
					// Tell the service what playlist to use:
					audioService.setPlaylist(playlist);
					// Player type 3 is used for every request this activity sends to the service.
					// It is set both on the service field and as the PLAYER_TYPE extra.
					audioService.playerType = 3;
					// Start the audio player service:
					Intent intent = new Intent(
																		audioService.getPlayAction(),
																		null,
																		Radio100046.this,
																		audioService.getClass());
					// With no playlist, playback is asked to start at index 0.
					int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			// Condition: touched the pause button
			else if (id == R.id.pause) {
				// Pause the stream:
				if (audioService != null) {
					Intent intent = new Intent(
																		audioService.getPauseAction(),
																		null,
																		Radio100046.this,
																		audioService.getClass());
					startService(intent);
				}
			}
			// Condition: touched the stop button
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
																		audioService.getStopAction(),
																		null,
																		Radio100046.this,
																		audioService.getClass());
					startService(intent);
				}
			}
			// Condition: touched the previous button
			else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves the track. Otherwise
				// only the local playlist cursor moves and the list is redrawn, and no audio
				// starts.
				if (isPlayingPlaylist()) {
					// Start the audio player service:
					Intent intent = new Intent(
																		audioService.getPreviousAction(),
																		null,
																		Radio100046.this,
																		audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					int messageRes = R.string.error_no_playlist;
					Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				}
			}
			// Condition: touched the next button
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Start the service:
					Intent intent = new Intent(
																		audioService.getNextAction(),
																		null,
																		Radio100046.this,
																		audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					int messageRes = R.string.error_no_playlist;
					Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				}
			}
			// Condition: touched the shuffle indicator
			else if (id == R.id.indicator_shuffle) {
				// Condition: the mode is SEQUENTIAL
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				// Condition: the mode is shuffle
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			// Condition: touched the repeat indicator
			else if (id == R.id.indicator_repeat) {
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	/**
	 * Callback method to handle a selected context menu item.
	 *
	 * @param item for the selected context menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// A menu item id of -1 cannot be one of the row items added in onCreateItemContextMenu, so
		// it goes to the superclass. For row items the id is the track position and the group id
		// selects the action.
		if (id != -1) {
			int groupId = item.getGroupId();
			// Branch on the context menu item's group ID:
			switch (groupId) {
				// Track info
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							pendingTrack = track;
							showDialog(3);
						}
					}
					break;
				// Set as ringtone
				case 1:
					// Each ringtone group runs only if its option flag is on. It acts at once when
					// write-settings access is present, and otherwise first asks for it. The group
					// numbers 1, 2 and 3 double as permission request codes.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				// Set as notification sound
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				// Set as alarm sound
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				// Share
				case 4:
					if (showShareOption) {
						Intent intent = null;
						int messageRes;
						if (playlist != null) {
							AudioItem track = playlist.getItem(id);
							if (track != null) {
								String nowPlayingText = buildNowPlayingText(track);
								if (nowPlayingText.length() == 0) {
									String appName = DefaultTitles.getTitle(Radio100046.this, appNameResId);
									nowPlayingText = getString(R.string.listening_to, appName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								messageRes = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
							}
						}
						else {
							messageRes = R.string.error_no_playlist;
							Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Start a cache download
				case 12:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						// Live streams and tracks that are not downloadable are never queued.
						// Without a bound cache service, the download goes through a service
						// intent instead.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(track.uri);
							} else {
								Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
								intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancel a cache download
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				// Delete the cached file
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(track.uri);
							} else {
								Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				// Download the track and play it when the download is done
				case 11:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). The play intent and the reload intent therefore
							// stay separate rather than one being matched to the other.
							final int autoPlayID = RequestCodes.next();
							Playlist pl = playlist;
							String title = track.title;
							Intent intent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", id);
							intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
							if (pl != null) {
								intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", pl.id);
							}
							String prefix = Radio100046_PlaylistManager.getActionPrefix();
							intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							// Add title to intent:
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
							}
							// Intent that can be used to reload the current playlist
							Intent loadIntent = Radio100046_PlaylistManager.createLoadIntent(this,
								"Radio100046_playlist.json");
							// The reload intent travels inside the play intent, so whoever
							// receives it can reload the playlist file later.
							PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(),
								loadIntent, 0);
							intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", pending);
							// The play intent is not sent now. The cache service fires it when the
							// download finishes.
							PendingIntent playIntent = PendingIntent.getService(this, autoPlayID, intent, 0);
							// Condition: the playIntent is not null
							if (playIntent != null) {
								// Pass the intent that will start audio playback after the download:
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true, playIntent);
								}
								else {
									intent = new Intent(
																		"com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
																		null,
																		getApplicationContext(),
																		AudioCacheService.class);
									intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", track.uri);
									intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							// Condition: playIntent is null
							else {
								int messageRes = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Play the selected track
				case 14:
				case 15:
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause the selected track
				case 16:
					if (audioService != null) {
						int index = id;
						// Pause, stop and stop-and-reset act only on the row that is the current
						// track of the playlist the service is playing. Long-pressing any other
						// row does nothing here.
						boolean trackIndexOK = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (trackIndexOK) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(
																				audioService.getPauseAction(),
																				null,
																				Radio100046.this,
																				audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Stop the selected track
				case 17:
					if (audioService != null) {
						boolean trackIndexOK = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						if (trackIndexOK) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(
																				audioService.getStopAction(),
																				null,
																				Radio100046.this,
																				audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Stop the selected track and reset its cache progress
				case 18:
					if (audioService != null && playlist != null) {
						boolean trackIndexOK = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						if (trackIndexOK) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							// Playback is stopped before the cache progress is reset to 0, then
							// the list is redrawn.
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							// For a row that is not the current track, only its cached progress is
							// reset. That needs a bound cache service.
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				default:
					// Group ids not handled here belong to the superclass.
					return super.onContextItemSelected(item);
			}
		}
		// If the item ID is -1 we were called by the superclass
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Method for creating dialogs.
	 *
	 * @param id integer ID for the requested dialog
	 * @return Dialog object
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
				// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
				// fill it and read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup. It also removes dialog
				// 3, so the next request builds a fresh dialog and onPrepareDialog starts a new
				// lookup.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Once showTrackInfo has cleared pendingLoader, a late cancel does
						// nothing.
						if (pendingLoader != null) {
							pendingLoader.cancel(true);
							pendingLoader = null;
							pendingTrack = null;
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
	 * Method for creating the options menu.
	 *
	 * @param menu   	options menu
	 * @return true if successful; otherwise must return false to cause
	 * 						that the menu not be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when the playlist can be refreshed. A spinner requested
		// before the menu existed is started now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Callback method for the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Overriding method to handle cleanup initiated by the Android system.
	 */
	@Override
	public void onDestroy()
	{
		// Any running track-info lookup is cancelled, and the pending track and service reference
		// are dropped along with this activity.
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Method to handle a selected options menu item.
	 *
	 * @param item interface for the selected menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlayingText = "";
				// Condition: the audio service has an active track
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The service's text is skipped when it is empty or equals the "no track"
					// string. For a remote track the URI is appended after a space.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += track.uri;
					}
				}
				// Condition: the playlist is not null and there is a current track
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// This fallback uses the activity's playlist when the service is inactive or
					// missing.
					AudioItem track = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(track);
				}
				// With nothing else to share, the text falls back to the "listening to" message
				// with the app name.
				if (nowPlayingText.length() == 0) {
					String appName = DefaultTitles.getTitle(this, appNameResId);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				int messageRes = R.string.no_current_track;
				Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// handled stays false, so the superclass also receives this item after the mode is
				// set.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items are handled here only when a playlist exists. Otherwise they
				// fall through to the superclass.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				// Stop the audio stream:
				if (audioService != null) {
					Intent stopIntent = new Intent(
																		audioService.getStopAction(),
																		null,
																		Radio100046.this,
																		audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh: {
				// Save the list position, then expand the playlist again
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				} break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * Callback method for pause that saves the current list position
	 * and playlist state.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Save the last playlist and position for later resumption
		savePlaybackPosition();
		// Reset here and set to true in onRetainCustomNonConfigurationInstance, so the flag is
		// true only between a configuration change and the next pause.
		configChanging = false;
	}
	/**
	 * Method to prepare dialogs for display.
	 *
	 * @param id integer ID for the requested dialog
	 * @param dialog Dialog object
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Only the info dialog is filled. Each section below is shown when its text is
			// non-empty and hidden entirely, heading and divider line included, when the text is
			// null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					CharSequence title = trackInfoTitle;
					// Condition: title is null or empty
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				CharSequence metadata = trackInfoArtist;
				// Condition: the artist metadata is not null and is not empty
				if (metadata != null && metadata.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(metadata);
						textView.setVisibility(View.VISIBLE);
					}
				}
				// Condition: the artist metadata is null or empty
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				metadata = trackInfoAlbum;
				// Condition: the album metadata is not null and is not empty
				if (metadata != null && metadata.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(metadata);
						textView.setVisibility(View.VISIBLE);
					}
				}
				// Condition: the album metadata is null or empty
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				metadata = trackInfoYear;
				// Condition: the year metadata is not null and is not empty
				if (metadata != null && metadata.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(metadata);
						textView.setVisibility(View.VISIBLE);
					}
				}
				// Condition: the year metadata is null or empty
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				metadata = trackInfoShoutcast;
				// Condition: the SHOUTcast metadata is not null and is not empty
				if (metadata != null && metadata.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(metadata);
						textView.setVisibility(View.VISIBLE);
					}
				}
				// Condition: the SHOUTcast metadata is null or empty
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				metadata = trackInfoDescription;
				// Condition: the description metadata is not null and is not empty
				if (metadata != null && metadata.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					// Condition: description text is not null
					if (textView != null) {
						textView.setText(metadata);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out. Before
							// layout the content has no height and the saved offset could not be
							// reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				// Condition: the description metadata is null or empty
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		// Condition: the requested dialog is the waiting-for-info dialog
		else if (id == 3) {
			// Condition: a track is waiting for information
			if (pendingTrack != null) {
				// Condition: this track is a live stream
				if (pendingTrack.type.isLiveStream()) {
					// Condition: this is a new stream URI
					if (isNewHtml(pendingTrack.uri)) {
						// The track is captured in a final local so the callback shows the track
						// the lookup began with, even if pendingTrack changes meanwhile.
						final AudioItem loadingTrack = pendingTrack;
						// Get information
						Radio100046StreamStatusListener listener = new Radio100046StreamStatusListener(this, loadingTrack);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTrack = loadingTrack;
						pendingLoader = task;
						String[] strArgs = {
							loadingTrack.uri
						};
						task.execute(strArgs);
					}
					// Condition: the stream URI was already seen
					else {
						// Show the dialog without stream metadata
						StreamStatus trackInfo = StreamStatus.empty();
						showTrackInfo(pendingTrack, trackInfo);
					}
				}
				// Condition: this track is not a live stream
				else {
					final AudioItem finalTrack = pendingTrack;
					Radio100046TrackInfoCallback listener = new Radio100046TrackInfoCallback(this, finalTrack);
					// Condition: the track is an asset
					if (finalTrack.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingLoader = task;
						try {
							AssetManager assets = getAssets();
							String uri = finalTrack.uri;
							// An asset path is joined under the playlist's asset folder. For
							// example, folder "music" and uri "a.mp3" open "music/a.mp3", while a
							// null or empty folder keeps the uri as is.
							String prefix = (playlist != null) ? playlist.folder : "Radio100046/radio_playlist_2";
							// Condition: there is a path prefix
							if (prefix != null && !"".equals(prefix)) {
								uri = prefix + "/" + uri;
							}
							AssetFileDescriptor[] fdArr = { assets.openFd(uri) };
							task.execute(fdArr);
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingLoader = null;
							pendingTrack = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio100046ShowTrackInfoRunnable(this, finalTrack));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingLoader = task;
						String[] args = { finalTrack.uri };
						task.execute(args);
					}
				}
			}
			// Condition: there is no track waiting for information
			else {
				// With no pending track, the progress dialog is removed through a post rather than
				// directly, so it goes away after the current showDialog call has finished.
				if (mainHandler != null) {
					mainHandler.post(new Radio100046TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	/**
	 * Method to prepare the options menu to be displayed.
	 *
	 * @param menu options menu
	 * @return true by default
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Callback method to handle permissions request response.
	 *
	 * @param requestCode integer request code originally supplied to
	 *                    requestPermissions(), allowing you to identify who this
	 *                    result came from.
	 * @param permissions String array containing the requested permissions.
	 * @param grantResults int array of values indicating whether permissions
	 *                     were denied or granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			// Condition: the request was for ringtone file permission
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = 1;
					setRingtone(permissionRingtoneType, ringtoneType);
				}
				break;
			// Condition: the request was for notification file permission
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = 2;
					setRingtone(permissionRingtoneType, ringtoneType);
				}
				break;
			// Condition: the request was for alarm file permission
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = 4;
					setRingtone(permissionRingtoneType, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including codes passed to the
		// superclass.
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}
	/**
	 * Callback method for when the activity restarts.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only refreshable playlists are revisited on restart. An expanded playlist is expanded
		// again, and a saved one is reloaded only if older than one day (86400000 ms).
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio100046_PlaylistManager.readStatus(this);
			// Condition: the playlist has been expanded
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			// Condition: the playlist has been saved
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the playlist if it is older than a day
				long milliSeconds = 86400000L;
				loadPlaylist(milliSeconds);
			}
		}
	}
	/**
	 * Callback method to restore state from a previous State
	 * @param savedInstanceState object that contains values saved
	 *                           by onSaveInstanceState().
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Callback method for resume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * Callback method that flags a configuration change in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Callback method to save the activity state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Every key written here must match the key read in onCreate. A renamed key silently
		// restores null, false or 0.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Condition: the track info dialog is showing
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
		// Save the volatile stuff
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Method to bind the audio player service and register the broadcast receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Condition: the audio service is neither bound nor being bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, Radio100046.this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Condition: we need to initialize the broadcast receiver
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// Condition: constructor succeeded
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Condition: we need to initialize the ringtone broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			// Condition: constructor succeeded
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// Condition: we need to initialize the playlist manager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			// Condition: constructor succeeded
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// This refreshes the controls in case the service changed state while the activity was
		// stopped.
		updateNowPlaying();
	}
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			// The playlist is not written while the manager is already saving, so two saves never
			// overlap.
			boolean isSaving = Radio100046_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylistFile();
			}
		}
		// Condition: the cache sync task is running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Condition: the audio service is bound to this activity, or the binding is pending
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Condition: the activity is listening for audio service updates
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Condition: the activity is listening for ringtone service updates
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Condition: the activity is listening for playlist manager updates
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress tick and the blinker start again from onStart and the service connection.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so the next updateNowPlaying looks them up again and rewrites
		// the title.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	/**
	 * Callback method to apply a color swatch to Toolbar content.
	 *
	 * @param themeColor integer theme color identification value
	 * @param color a color integer value
	 */
	@Override
	protected void onToolbarSwatchReady(int themeColor, int color)
	{
		// -1 means no theme color, so only the controls' own color is applied.
		if (themeColor != -1) {
			toolbarColor = themeColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(color);
	}
	/**
	 * Callback method for the user leaving the app.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	// Returns the analytics event category name.
	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100046_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * Callback method that asks if we are a detail activity.
	 *
	 * @return boolean flag that indicates whether we are a detail activity or not.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * Method to get an array of names for the parent activities in the hierarchy.
	 *
	 * @return array String containing all hierarchical parent names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Method to check whether the parent activity is reachable.
	 *
	 * @return true if reachable; otherwise false
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	/**
	 * Method to set the content view for the activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Method to make a given track the current one and start playback.
	 *
	 * @param index 0-based track index
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			// The playlist's current index moves even if no adapter or service is available to
			// play the track.
			playlist.setCurrentIndex(index);
		}
		AudioItem track;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is taken from the adapter's rows, so index must be a row position.
		track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		// Condition: the track is not null and the audio service exists
		if (track != null && audioService != null) {
			// Tell the service what playlist to use:
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// Start playback with the track index
			Intent intent = new Intent(
																audioService.getPlayAction(),
																null,
																Radio100046.this,
																audioService.getClass());
			intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateNowPlaying look up and rewrite the title for the new
			// track.
			titleView = null;
			// Condition: the audio service is not bound to this activity
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			// Condition: the audio service is bound to this activity
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Method to create the text to be shared for a track.
	 *
	 * @param track AudioItem to be shared
	 * @return String containing the "listening to" text for the track.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String text = "";
		if (track != null) {
			String title = track.title;
			// Condition: the track has a title
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean artistPresent = (artist != null && artist.length() > 0);
				boolean albumPresent = (album != null && album.length() > 0);
				boolean yearPresent = (year != null && year.length() > 0);
				// Condition: there is some data
				if (artistPresent || albumPresent || yearPresent) {
					// Worked example: title "Song", artist "A", no album, year "2000" gives "Song
					// (A, 2000)". With only the album "B" the result is "Song (B)". The
					// parentheses are added only when at least one of the three fields is present.
					title += " (";
					if (artistPresent) {
						title += artist;
						if (albumPresent) {
							title += ", " + album;
						}
						if (yearPresent) {
							title += ", " + year;
						}
					}
					// Condition: no artist, album present
					else if (albumPresent) {
						title += album;
						if (yearPresent) {
							title += ", " + year;
						}
					}
					// Condition: only the year is present
					else if (yearPresent) {
						title += year;
					}
					title += ")";
				}
				// For remote tracks the URI follows after a space, for example "Song (A)
				// http-uri".
				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				text = title;
			}
			// Condition: there is just a file path or URI
			else {
				// Without a title, the track's URI alone stands in for it.
				String filePath = track.uri;
				// Condition: there is a file name
				if (filePath != null && filePath.length() > 0) {
					text = track.uri;
				}
			}
		}
		// A non-empty result is wrapped in the "listening to" resource string.
		String msg = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
		return msg;
	}
	/**
	 * Method to ask the playlist manager to load the playlist file.
	 *
	 * @param cacheTimeMilliSeconds maximum age of the playlist file in milliseconds
	 */
	private void loadPlaylist(long cacheTimeMilliSeconds)
	{
		final Intent intent = new Intent(
																"com.ixlevan.usarock.Radio100046.PlaylistManager.action.LOAD",
																null,
																this,
																Radio100046_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100046_playlist.json");
		// The manager reuses the saved file only while it is younger than this age in
		// milliseconds. 0 forces a reload.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMilliSeconds);
		startService(intent);
	}
	private void expandPlaylist()
	{
		Intent intent = new Intent(
															"com.ixlevan.usarock.Radio100046.PlaylistManager.action.EXPAND",
															null,
															getApplicationContext(),
															Radio100046_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio100046/radio_playlist_2";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The template playlist is handed to the manager through a static setter before the
		// service starts, so the service finds it when it runs.
		Radio100046_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100046_track_files);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100046_track_titles);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100046_track_descriptions);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100046_track_types);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100046_playlist.json");
		// The manager writes the file after expanding, so the next start can load it instead of
		// expanding again.
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	/**
	 * Method to create a new List Adapter and attach it to the RecyclerView.
	 */
	private void refreshPlaylistView()
	{
		// Condition: the recycler view does not exist
		if (recyclerView == null) {
			return;
		}
		// Condition: there is no RecyclerView adapter yet
		RecyclerView.Adapter adapterItem = recyclerView.getAdapter();
		// The adapter is built once. Later calls only swap its playlist, which keeps RecyclerView
		// state such as scroll position.
		if (adapterItem == null) {
			PlaylistAdapter.ItemClickListener clickListener = Radio100046.this;
			PlaylistAdapter.ContextMenuListener menuListener = Radio100046.this;
			PlaylistAdapter adapter = new PlaylistAdapter(
															this,
															clickListener,
															menuListener,
															playlist,
															R.layout.audio_list_row_radio100046
															);
			recyclerView.setAdapter(adapter);
		}
		// Condition: there already is an adapter
		else {
			// Set the data in the views
			PlaylistAdapter adapter = (PlaylistAdapter) adapterItem;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore scrolling position
		restoreListPosition();
		// Condition: the current playlist is not null and the audio service exists
		if (playlist != null && audioService != null) {
			boolean needChange;
			// Condition: autoplay of a specific track is scheduled
			if (autoPlayTrack >= 0) {
				int index = autoPlayTrack;
				Playlist srvPlaylist = audioService.getPlaylist();
				needChange = !playlist.isSameAs(srvPlaylist);
				// Condition: the audio service is stopped, or paused and we need to switch the playlist
				if (audioService.isStopped() || (audioService.isPaused() && needChange)) {
					int trackIndex = index;
					playTrack(trackIndex);
				}
				autoPlayTrack = -1;
			}
			// Condition: general autoplay is scheduled
			else if (autoPlayPending) {
				Playlist srvPlaylist = audioService.getPlaylist();
				needChange = !playlist.isSameAs(srvPlaylist);
				// Condition: the audio service is stopped, or paused and we need to switch the playlist
				if (audioService.isStopped() || (audioService.isPaused() && needChange)) {
					playTrack(0);
				}
			}
			else {
				// Neither kind of autoplay is scheduled, so there is nothing to clear.
				return;
			}
		}
		else {
			// With no playlist or no bound service yet, autoPlayPending stays set, and
			// onServiceConnected gets a second chance to honour it.
			return;
		}
		// Reached only after one of the autoplay branches ran, whether or not it started playback.
		autoPlayPending = false;
	}
	/**
	 * Method to get the audio preferences from the permanent store.
	 *
	 * @return SharedPreferences object
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Method to return the current playlist mode.
	 *
	 * @return Playlist.ShuffleMode. Default is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			// Condition: there is a playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			// Condition: no playlist yet
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	/**
	 * Method to restore the last list position.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	/**
	 * Method to save the current list position and playlist state.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as 0. Player state and current track
			// are saved only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = (index != -1 ? index : 0);
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further into the background.
					editor.commit();
				}
			}
		}
	}
	/**
	 * Method to check whether the current playlist is the one being played by the audio service.
	 *
	 * @return true if it is; else false
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	/**
	 * Method to check whether the app may write system settings.
	 *
	 * @return true if allowed; else false
	 */
	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs an explicit user grant. Earlier versions
		// always allow it.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Method to check whether the device has telephony.
	 *
	 * @return true if there is a phone (or no telephony service to ask); else false
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony manager counts as having a phone, so the ringtone option is
		// not hidden there.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Method to check whether external storage is mounted.
	 *
	 * @return true if mounted; else false
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	private void savePlaylistFile()
	{
		Intent intent = new Intent(
															"com.ixlevan.usarock.Radio100046.PlaylistManager.action.SAVE",
															null,
															this,
															Radio100046_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100046_playlist.json");
		// The playlist is handed over through a static setter before the save service starts, as
		// the service reads it from there.
		Radio100046_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Method to check whether a cached file exists.
	 *
	 * @param fileName relative cache file name
	 * @return true if the file exists; else false
	 */
	private boolean cacheFileExists(String fileName)
	{
		// A null or empty name, or an unbound cache service, gives false without touching the file
		// system.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	/**
	 * Method to bring the service playlist in line with a newly loaded playlist.
	 *
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Condition: the audio service is running and there is a playlist
		if (audioService != null && newPlaylist != null) {
			Playlist playlist2 = audioService.getPlaylist();
			if (playlist2 != null) {
				Playlist.prepare();
				// Condition: the service playlist is not this activity's playlist object
				if (!playlist2.equals((Object) playlist)) {
					// Condition: the service is playing another playlist
					if (!playlist2.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service is playing. Otherwise the item is looked up in the new playlist,
					// first by item and then by URI. For example, an item whose URI now sits at
					// index 4 makes trackIndex 4, and no match leaves it at -1.
					int trackIndex = playlist2.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(playlist2.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied even when no index was carried over, so the list
				// shows the service's real state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Method to handle a touch of a list item.
	 *
	 * @param position index for the selected item (0 .. [size of the list] -1)
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Overriding method to create a context menu to be popped up when the user long-presses a playlist row.
	 *
	 * @param menu default menu supplied by RecyclerView
	 * @param position index of the row item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Condition: there is a track for the selected row position
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			// Condition: there is a track
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// Group ids here must match the cases in onContextItemSelected, and the item id
				// carries the row position.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Condition: set as ringtone is valid
			if (showRingtoneOption) {
				// Condition: the device has a telephone system
				if (hasTelephony()) {
					// The ringtone item appears only on devices with telephony. setRingtone checks
					// this again.
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			// Condition: set as notification sound is valid
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			// Condition: set as alarm is valid
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			// Condition: share track is valid
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Method to ask the user for permission to write system settings.
	 *
	 * @param requestCode integer request code for the ringtone type
	 * @param ringtoneType index of the selected track
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
	{
		int title = R.string.write_settings_permission_request;
		// The second argument holds the track position, as callers pass the row id. Both values
		// are kept until onActivityResult for request 50 replays them.
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;
		// Invoke the function to display the alert dialog
		showPermissionDialog(getString(title),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Branch on the user's response
					switch (whichButton) {
						// don't give permission
						case DialogInterface.BUTTON_NEGATIVE:
							// Every path that does not open the settings screen clears the pending
							// request, so a later result cannot replay it.
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							break;
						// give permission
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// This URI points the write-settings screen at this app's own package.
							Uri uri = Uri.parse("package:com.ixlevan.usarock");
							intent.setData(uri);
							startActivityForResult(intent, 50);
							break;
						// for any other event
						default:
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
				}
			}
		);
	}
	/**
	 * Method to show a permission request dialog.
	 *
	 * @param msg Message to display in the alert dialog
	 * @param listener click listener to handle positive or negative response.
	 * @param cancel cancel listener to handle a canceled request.
	 */
	private void showPermissionDialog(
																final String msg,
																final DialogInterface.OnClickListener listener,
																final DialogInterface.OnCancelListener cancel)
	{
		// Create the alert dialog
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create().show();
	}
	/**
	 * Method to set a ringtone once the storage permission is available.
	 *
	 * @param requestCode integer request code for the permission request.
	 * @param position index of the selected track
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		// The request code and position are stored before any permission dialog, so
		// onRequestPermissionsResult knows which track and type to set.
		this.permissionRequestCode = requestCode;
		this.permissionRingtoneType = position;
		// Condition: permission is needed to set the ringtone
		if (ContextCompat.checkSelfPermission(Radio100046.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Condition: should display the permission alert dialog
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Branch on the user's response
							switch (whichButton) {
								// don't give permission
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRingtoneType = -1;
									break;
								// give permission
								case DialogInterface.BUTTON_POSITIVE:
									// The stored request code is echoed back by the system. It
									// must stay 1, 2 or 3 for onRequestPermissionsResult to act on
									// it.
									ActivityCompat.requestPermissions(
										Radio100046.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;
								// for any other event (e.g., dismiss)
								default:
									permissionRequestCode = -1;
									permissionRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
						}
					}
				);
			}
			// Condition: permission dialog does not need to be displayed
			else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		// Condition: permission has been granted
		else {
			// Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the values
			// getRingtoneTypeName accepts.
			switch (requestCode) {
				case 1:
					setRingtone(position, 1);
					break;
				case 2:
					setRingtone(position, 2);
					break;
				case 3:
					setRingtone(position, 4);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}
	/**
	 * Method to set a track as ringtone, notification sound or alarm sound.
	 *
	 * @param position int index of the track to be set.
	 * @param ringtoneType type of sound to set
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		AudioItem track = null;
		// Condition: there is no external storage
		if (!isStorageMounted()) {
			String type = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// Condition: the playlist contains the given position
			if (playlist.isValidIndex(position)) {
				track = playlist.getItem(position);
			}
			// Condition: there is a valid audio item
			if (track != null) {
				// Condition: it's a live stream
				if (track.type.isLiveStream()) {
					String typeName = getRingtoneTypeName(ringtoneType);
					String text = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
				// Condition: the device has no phone, so no ringtone
				if (!hasTelephony() && ringtoneType == 1) {
					String text = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
				// Start service to set ringtone
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			// Condition: track is null
			else {
				int textId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
			}
		}
		// Condition: playlist is null
		else {
			int textId = R.string.error_no_playlist;
			Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Method to return the Ringtone type String name.
	 *
	 * @param type Ringtone type (1 ringtone, 2 notification, 4 alarm)
	 * @return String name of the ringtone type
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only 1, 2 and 4 are valid. Any other type throws rather than showing a wrong
				// label.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = getString(resId);
		return name;
	}
	/**
	 * Method to set the timer text field.
	 *
	 * @param time - string text to display in the time view
	 */
	private void setTimeText(String time)
	{
		// Condition: the current time view has not yet been set
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Method to show or hide the play and pause buttons.
	 *
	 * @param playing true if audio is playing
	 */
	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when audio is playing and the service is playing this activity's
		// playlist. Otherwise play shows.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				// Returning here keeps the pause button visible. Falling through would hide it.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Method to color the media controls to fit the toolbar theme.
	 *
	 * @param color control color, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// If the theme has no toolbar theme attribute, controlColor keeps its previous value,
			// which starts as 0xdfffffff.
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}
		controlTint = controlColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			controlTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN paints the icon shape in the control color and keeps its transparency.
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Method to show track metadata to the user.
	 *
	 * @param track AudioItem the information belongs to
	 * @param info TrackInfo object obtained from the stream
	 */
	void showTrackInfo(final AudioItem track, final StreamStatus info)
	{
		// The pending fields are cleared first, so a later cancel of the progress dialog finds no
		// loader and does nothing.
		pendingLoader = null;
		pendingTrack = null;
		if (mainHandler != null) {
			// This is posted to the main handler because lookup callbacks may arrive off the UI
			// thread. The progress dialog is removed before the info dialog is shown.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}
	/**
	 * Method to fill the track info fields shown by the track info dialog.
	 *
	 * @param track AudioItem the information belongs to
	 * @param info TrackInfo object obtained from the stream
	 */
	private void setTrackInfo(AudioItem track, StreamStatus info)
	{
		String textToShow;
		String title;
		// Condition: there is no real track info
		if (info == null || info == StreamStatus.empty()) {
			title = track.title;
			textToShow = "";
		}
		// Condition: there was a valid track info
		else {
			String lineSeparator = System.getProperty("line.separator");
			// Build the string to display
			String msg = info.getSongTitle();
			if (msg.length() > 0) {
				// The song title from the stream goes two line breaks below the track title. An
				// empty song title leaves the track title alone.
				title = track.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				title = track.title;
			}
			String status;
			// Any non-zero status counts as online.
			if (info.online != 0) {
				status = getString(R.string.metadata_status_online);
			}
			else {
				status = getString(R.string.metadata_status_offline);
			}
			String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String max = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			StringBuilder sb = new StringBuilder();
			sb.append(status).append(lineSeparator).append(current).append(lineSeparator).append(peak).append(lineSeparator).append(max).append(lineSeparator).append(bitrate);
			textToShow = sb.toString();
		}
		trackInfoTitle = title;
		trackInfoShoutcast = textToShow;
		// Artist, album and year are cleared so values from an earlier track do not show for this
		// one.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	//==========================================================================
	//// I N N E R   C L A S S   B L O C K
	//========================
	/**
	 * Class to receive Intents broadcast by the audio player service.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * onReceive() is the method to receive an Intent and perform the corresponding operation.
		 *
		 * @param context the context
		 * @param intent Intent data
		 */
		@Override
		public void onReceive(
														Context context,
														Intent intent)
		{
			String action = intent.getAction();
			// Condition: we're not playing this playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			// Condition: the playback state has changed
			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
				// This state defines whether we are preparing, playing, stopped, etc:
				String name = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
					// Condition: we're preparing to play the streaming radio station
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Condition: we are currently playing the streaming radio station
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Condition: we were playing/streaming but now we're paused
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Condition: playback is stopped
					case Stopped:
						// Condition: the seek bar has not yet been initialized
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Condition: the current status is not empty or "No Track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						// Do nothing
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			/*
			 * The Now Playing text has changed, meaning we should update just the
			 * title text view in the media controller:
			 */
			else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
				// Condition: no text was supplied
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Condition: playback is stopped and the status is not "No Track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			// Condition: the playback position has changed
			else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The position is formatted the same way with or without a seek bar. Only the
					// bar update depends on it.
					String time = TimeFormatter.format(position);
					setTimeText(time);
				}
				// Condition: there is no seek bar
				else {
					int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setTimeText(time);
				}
			}
			// Condition: the track has changed
			else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			// Condition: the service reports an error; display the error message
			else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * onReceive() is the method to receive an Intent and perform the corresponding operation.
		 *
		 * @param context the context
		 * @param intent Intent data
		 */
		@Override
		public void onReceive(
													Context context,
													Intent intent)
		{
			// Do nothing
		}
	}
	/**
	 * Class to receive Intents broadcast by the SetRingtoneService.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		/**
		 * onReceive() is the method to receive an Intent and perform the corresponding operation.
		 *
		 * @param context the context
		 * @param intent Intent data
		 */
		@Override
		public void onReceive(
													Context context,
													Intent intent)
		{
			String action = intent.getAction();
			// Condition: the ringtone was set to the chosen file
			if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			}
			// Condition: the ringtone could not be set
			else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}
	/**
	 * Class to receive Intents broadcast by the playlist manager.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * onReceive() is the method to receive an Intent and perform the corresponding operation.
		 *
		 * @param context the context
		 * @param intent Intent data
		 */
		@Override
		public void onReceive(
													Context context,
													Intent intent)
		{
			String action = intent.getAction();
			// Condition: the playlist was loaded from the file
			if ("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying is computed before the field is replaced, so it compares the service's
				// playlist with the old one. It is true when the service has no playlist or was
				// playing the one about to be swapped out, and only then is the new playlist
				// handed over below.
				boolean isPlaying = (audioService != null &&
																(audioService.getPlaylist() == null ||
																	audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio100046_PlaylistManager.getCurrentPlaylist();
				// Condition: the playlist manager has a playlist
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Put up the view
					refreshPlaylistView();
					// A playlist loaded from file is written straight back, here after being
					// synced with the service.
					savePlaylistFile();
					// Condition: the service was playing this playlist or none
					if (isPlaying) {
						// Tell the service what playlist to use:
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// Condition: the audio service is playing this playlist
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState status = audioService.getState();
						// Condition: the player is paused, so blink the time display
						if (status == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null &&
																(audioService.getPlaylist() == null ||
																	audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio100046_PlaylistManager.getCurrentPlaylist();
				// Condition: the playlist manager has a playlist
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Put up the view
					refreshPlaylistView();
					// Condition: the service was playing this playlist or none
					if (isPlaying) {
						// Tell the service what playlist to use:
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returns no playlist.
				stopRefreshSpinner();
			}
			// Condition: we saved the playlist
			else if ("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			// Condition: the PlaylistManager is reporting an error
			else if ("com.ixlevan.usarock.Radio100046.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a STATUS value that is not a PlaylistStatus name. Only an
					// expansion error stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Inner class to check the cache status of the playlist items and
	 * update their status.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Radio100046 activity = Radio100046.this;

		@Override
		protected void onCancelled()
		{
			// No post-processing needed
		}
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Condition: the task was not cancelled and items were changed
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean dataWasChanged = false;
			// This runs on a background thread, so the playlist and the audio service are read
			// once, as the main thread may replace or clear them. Each pass checks isCancelled so
			// onStop can end it early.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			// Condition: a playlist has been defined and the cache service has been bound
			if (playlist != null && activity.audioCacheService != null) {
				boolean canStream = NetworkState.isStorageReady();
				boolean canDownload = NetworkState.isAvailable();
				// Condition: the audio service is bound
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack = isPlayingPlaylist ?
																audioService.getCurrentItem() :
																AudioItem.empty();
					// Loop to update items' status:
					int total = playlist.size();
					for (int index = 0; index < total && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						// Condition: there is an audio item
						if (item != null) {
							String key = item.uri;
							boolean sameTrack = item.isSameAs(currentTrack);
							// Condition: the item is in the cache
							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								// Condition: the item is marked as cached
								if (cacheItem.flagged) {
									// Condition: we thought we had a cached file but we actually don't
									if (!(canStream && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										dataWasChanged = true;
									}
								}
								// Condition: the status is downloaded (i.e., ready)
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Condition: the file exists
									if (canStream && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									}
									// Condition: the file does not exist
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									dataWasChanged = true;
								}
								// Check if we need to start the queued download
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads start only when downloading is allowed, and
								// never for live streams.
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									// Condition: the track can be downloaded
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								// Condition: the item is marked as playing but is not the current track
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !sameTrack)) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									dataWasChanged = true;
								}
							}
							// Condition: this is the current track
							if (isPlayingPlaylist && sameTrack) {
								CacheItem.CacheState newState;
								// Condition: the playback state is playing
								if (audioService.isPlaying()) {
									// Condition: it's streaming
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									// Condition: it's playing a downloaded item
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// Condition: the playback state is not paused
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(key, newState);
								dataWasChanged = true;
							}
						}
					}
				}
				// Condition: the audio service is not bound
				else {
					// Loop to update items' status:
					int total = playlist.size();
					for (int index = 0; index < total && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						// Condition: there is an audio item
						if (item != null) {
							String key = item.uri;
							// Condition: the item is in the cache
							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem trackData = activity.audioCacheService.getCacheItem(key);
								// Condition: the item is marked as cached
								if (trackData.flagged) {
									// Without a bound audio service only the file checks run.
									// Playing states are left as they are.
									if (canStream && activity.cacheFileExists(trackData.fileName)) {
										continue;
									}
									// We thought we had a cached file but we actually don't
									activity.audioCacheService.setItemFlag(key, false);
								}
								else {
									// Condition: the status is not downloaded
									if (trackData.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Condition: the file exists
									if (canStream && activity.cacheFileExists(trackData.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									}
									// Condition: the file does not exist
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								dataWasChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return dataWasChanged;
		}
	}

	private void startRefreshSpinner()
	{
		// With no refresh item yet, the request is remembered in refreshSpinning and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void updateNowPlaying()
	{
		// Condition: the audio service is running and the current playlist is playing
		if (audioService != null && isPlayingPlaylist()) {
			// Condition: the player has an active track
			if (audioService.hasTrack()) {
				// Condition: the title is not set yet
				if (titleView == null) {
					// Set status text to title:
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				// A position of -1 means no time is known and shows as "0:00".
				if (position != -1) {
					String timeStr = TimeFormatter.format(position);
					setTimeText(timeStr);
				}
				// Condition: there is no time value
				else {
					setTimeText("0:00");
				}
				boolean playerIsPlaying = audioService.isPlaying();
				// Condition: the player is playing and the timer view exists
				if (playerIsPlaying && currentTimeView != null) {
					// The progress tick starts only while playing. progressRunnable reschedules
					// itself every 1000 ms until playback stops.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			// Condition: the player has no active track
			else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText holds the shown title so onSaveInstanceState can restore it after recreation.
		statusText = title;
		// Condition: the title view has not been set yet
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			String toShow = title;
			titleView.setText(toShow);
		}
	}

	/**
	 * Method to set the repeat mode of the playlist and the audio service,
	 * and save it in the shared preferences.
	 * @param mode RepeatMode.OFF or RepeatMode.ONE_TRACK or RepeatMode.ALL_TRACKS
	 * @param msg String to be toasted on the screen
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// The mode goes to the service, to the playlist and to preferences under "REPEAT_MODE". A
		// null or empty msg changes the mode without a toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Update the playlist if present
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Condition: there is a non-empty string to show to the user
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		// Update the playlist if present
		if (playlist != null) {
			// Both the activity's playlist and the service's playlist get the mode, since the two
			// may be separate objects. The mode is stored under "PLAYLIST_MODE".
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		// Update the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Condition: there is a non-empty string to show to the user
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Method to show a temporary status message to the user.
	 *
	 * @param msg String text to be toasted
	 */
	private void showToast(String msg)
	{
		// Condition: there is a non-empty string to show to the user
		if (msg != null && msg.length() > 0) {
			// Condition: there is not yet a toast object
			if (toast == null) {
				// One Toast is created and reused, so rapid messages replace each other instead of
				// queueing.
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}
			// Condition: a valid toast object
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String url)
	{
		// A null URL never counts as new. Any other URL is new unless it equals lastHtml.
		boolean isNew = (url != null && !url.equals(lastHtml));
		return isNew;
	}

	//==========================================================================
	//// P R I V A T E   F I E L D   B L O C K
	//========================
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	TrackInfoTask pendingLoader;
	/**
	 * volatile because the value may be read and written from different threads.
	 */
	volatile String lastHtml;
	private final Handler mainHandler = new Handler();
	private Toast toast = null;
	/** Color of the media controls */
	private int controlColor = 0xdfffffff;
	/** Tint color derived from the control color */
	private int controlTint = 0xdfffffff;

	/** Flag indicating whether the audio service is bound */
	private boolean serviceBound = false;
	/** Flag indicating whether the audio service is being bound */
	private boolean serviceBinding = false;
	/** indicates whether the set-as-ringtone option is shown */
	private boolean showRingtoneOption = false;

	private SetRingtoneReceiver ringtoneReceiver;
	/** indicates whether the set-as-notification-sound option is shown */
	private boolean showNotificationOption = false;
	/** indicates whether the set-as-alarm-sound option is shown */
	private boolean showAlarmOption = false;
	/** indicates whether the share option is shown */
	private boolean showShareOption = true;
	// flag to show the share action

	private boolean showShareAction = true;
	private ImageButton playButton;
	/** The pause button for the media controls */
	private ImageButton pauseButton;
	/** The stop button for the media controls */
	private ImageButton stopButton;
	/** Seek bar for time */
	private SeekBar seekBar;

	private boolean blinkVisible = false;
	/** Local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	// android broadcast receiver for audio service events

	private AudioServiceReceiver audioReceiver;
	// android broadcast receiver for PlaylistManager events

	private PlaylistManagerReceiver playlistReceiver;
	/** Task that syncs the cache status of the playlist items */
	private CacheSyncTask cacheSyncTask;
	/** Progress update runnable helper: */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// The tick updates the time and the seek bar when present. It reposts itself after
			// 1000 ms only while the service reports playing.
			if (audioService != null) {
				// Condition: the seek bar has been initialized
				if (seekBar != null) {
					int position = audioService.getPosition();
					// Condition: there is a position
					if (position != -1) {
						String timeStr = TimeFormatter.format(position);
						seekBar.setProgress(position);
						setTimeText(timeStr);
					}
					// Condition: there is no position
					else {
						seekBar.setProgress(position);
						String timeStr = "0:00";
						setTimeText(timeStr);
					}
					boolean isPlaying = audioService.isPlaying();
					// Condition: audio is playing
					if (isPlaying) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				// Condition: the seek bar has not been initialized
				else {
					int position = audioService.getPosition();
					// Condition: there is a position
					if (position != -1) {
						String timeStr = TimeFormatter.format(position);
						setTimeText(timeStr);
					}
					// Condition: there is no position
					else {
						String timeStr = "0:00";
						setTimeText(timeStr);
					}
					boolean isPlaying = audioService.isPlaying();
					// Condition: audio is playing
					if (isPlaying) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/** Interface for the current service, if bound */
	private AudioService audioService;
	/** Interface for the current Cache service, if bound */
	private AudioCacheService audioCacheService;
	/** Variable to store boolean flag indicating whether the audio cache service is bound */
	private boolean cacheBound;

	private Playlist playlist;
	private PlaylistLoader cacheHandle;
	/** Flag to indicate that regular playlist updates are needed */
	private boolean playlistExpandable;
	/** Connection to the audio player service */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Because we have bound to an explicit service that is running in our
			// application's process, we can cast its binder to
			// our concrete class and directly access its methods:
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// Condition: the audio service is playing this playlist
			if (audioService != null && isPlayingPlaylist()) {
				// Condition: the audio service is paused
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// If, before the bind to the service, we had decided to play a track,
			// we can now actually do it since there's a service to play it:
			if (playlist != null && audioService != null) {
				Playlist srvPlaylist = audioService.getPlaylist();
				// Condition: the audio service has no playlist
				if (srvPlaylist == null || srvPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Condition: if the audio service and this playlist are the same, use the service's playlist
				else if (playlist.isSameAs(srvPlaylist)) {
					playlist = srvPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
					if (pla != null) {
						pla.setPlaylist(srvPlaylist);
					}
				}
				// Condition: the audio service is stopped, or paused on another playlist
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Condition: autoplay of a specific track is scheduled
				if (autoPlayTrack >= 0) {
					int trackIx = autoPlayTrack;
					if (canAutoPlay) {
						playTrack(trackIx);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Condition: general autoplay is scheduled
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to the in-process ServiceBinder, so this works only for a service
			// running in this process.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Connect the cache service to the cache files
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio100046_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Blinks the time display while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so the time display blinks while paused.
			if (currentTimeView != null) {
				// Condition: the time text should be visible
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				// Condition: the time text should be invisible
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/** The TextView that displays the current time */
	private TextView currentTimeView;
	/** The TextView that displays the track title */
	private TextView titleView;
	/** Screen rotation when the activity was created */
	private int rotation = -1;
	/** Index of the track to play automatically, or -1 */
	private int autoPlayTrack = -1;
	/** Flag indicating that the first track should be played automatically */
	private boolean autoPlayPending;
	/** Flag indicating that a configuration change is in progress */
	private boolean configChanging;
	/** RecyclerView instance for this activity */
	protected RecyclerView recyclerView;
	/** LinearLayoutManager instance for the RecyclerView */
	protected LinearLayoutManager layoutManager;
	/** MenuItem object for the refresh menu option */
	private MenuItem refreshItem;
	/** Flag to indicate that the refresh indicator should be displayed */
	private boolean refreshSpinning;
	/** Flag to indicate that the refresh action is needed */
	private boolean refreshNeeded;
	/** Flag to indicate that a show track information dialog is currently open. */
	boolean showingTrackInfo;
	/** Message for the title text view */
	private String statusText;
	/** Current streaming radio toolbar color */
	private int toolbarColor;
	/** Application name resource ID */
	int appNameResId = -1;
	// p e r m i s s i o n   f i e l d s
	/** Request code of the pending permission request */
	private int permissionRequestCode = -1;
	/** Track index of the pending permission request */
	private int permissionRingtoneType = -1;
	/** Identifier for the audio player being used */
	private PlayerType playerType = PlayerType.STREAM;
}
