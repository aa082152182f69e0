/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives AudioService and
 * AudioCacheService through start intents and bindings, and reacts to their local broadcasts.
 * onCreate either asks Radio100072_PlaylistManager to load the saved playlist file or builds the
 * playlist from resource arrays, and PlaylistManagerReceiver later installs the loaded or expanded
 * playlist, syncs it with the service and attaches the adapter. onStart binds both services and
 * registers the receivers, and onStop saves, cancels, unbinds and unregisters in the reverse
 * direction. Per-track context menu entries dispatch on group id, and ringtone entries pass
 * through write-settings and storage permission steps that carry their request in
 * pendingRingtoneType and pendingTrackIndex. Track info runs as a progress dialog whose
 * onPrepareDialog starts a background fetch, and showTrackInfo fills the fields that the info
 * dialog displays.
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
import android.text.format.DateUtils;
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
 * Serves as its own click listener for the player buttons and as both the item click and context
 * menu listener handed to PlaylistAdapter, so all per-row actions come back into this class.
 */
public class Radio100072 extends AndromoActivity
												   implements View.OnClickListener,
												   			  PlaylistAdapter.ItemClickListener,
												   			  PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means no title index chosen yet; onCreate replaces it with DefaultTitles.getDefaultIndex,
	 * and the share actions pass it to DefaultTitles.getTitle when no track text is available.
	 */
	private int themeColor = -1;
	/**
	 * Updated only by onToolbarSwatchReady when it gets a background colour other than -1, which
	 * is also painted onto the music_controls bar.
	 */
	private int toolbarColor;
	private static boolean DEBUG = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/*
	 * Context menu groups (also used as permission request codes for the ringtone entries)
	 */
	private static final int RINGTONE_MENU = 1;
	private static final int NOTIFICATION_MENU = 2;
	private static final int ALARM_MENU = 3;
	private static final int SHARE_MENU = 4;
	/**
	 * onCreateItemContextMenu adds entries from the track info, ringtone, notification, alarm and
	 * share groups only; onContextItemSelected also handles the remaining groups whenever an item
	 * carries their id.
	 */
	private static final int TRACK_INFO_MENU = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int DOWNLOAD_MENU = 12;
	private static final int CANCEL_DOWNLOAD_MENU = 13;
	private static final int PLAY_TRACK_MENU = 14;
	private static final int CONTINUE_MENU = 15;
	private static final int PAUSE_MENU = 16;
	private static final int STOP_MENU = 17;
	private static final int CLEAR_PROGRESS_MENU = 18;
	private static final int DELETE_DOWNLOAD_MENU = 19;

	/*
	 * Services and Managers
	 */

	private AudioService audioService;
	/**
	 * Null until cacheConnection connects; many download and progress actions fall back to intents
	 * or do nothing while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and onStop
	 * unregisters it and nulls the field so the next onStart registers a fresh one.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Started from cacheConnection after the cache service connects, and cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask syncTask;

	/*
	 * Views
	 */
	private View trackInfoView;

	/*
	 * Track info data
	 */
	String trackInfoTitle;
	/**
	 * These fields hold the text shown by the track info dialog. showTrackInfo and onCreate, from
	 * saved state, write them, and onPrepareDialog reads them, hiding any section whose text is
	 * null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured in onSaveInstanceState while the dialog shows and re-applied by onPrepareDialog;
	 * showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated
	 * activity can restart the request, and it is cleared when a fetch ends, is cancelled or the
	 * activity is destroyed.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream uri by isDifferentFromLastHtml and saved and restored under the
	 * "LastBad7Html" key; volatile makes writes from one thread visible to reads on another.
	 */
	volatile String lastTrackHtml;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel paths
	 * clear it, and it is saved so onCreate can tell that a dialog was open.
	 */
	boolean showingTrackInfo;

	/*
	 * Player UI
	 */
	private SeekBar seekBar;
	/**
	 * The player views are looked up lazily by the helpers that use them; onStop nulls seekBar and
	 * trackTitleView so they are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists so it can be
	 * saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * Both colours are recomputed by applyThemeColors; controlColor tints the player buttons and
	 * texts.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/*
	 * Audio service connection
	 */
	private boolean serviceBound = false;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested marks that
	 * bindService was already called. Together they stop onStart and playTrackAt from binding
	 * twice, and onStop unbinds when either is set, then clears both.
	 */
	private boolean bindRequested = false;	

	/*
	 * Audio cache service connection
	 */
	private boolean cacheBound;

	/*
	 * Playlist Data
	 */
	private boolean playlistExpandable;
	/**
	 * Replaced when the playlist manager reports a loaded or expanded playlist, and swapped for
	 * the service's own instance in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;


	/*
	 * Context Menu
	 */
	private boolean showRingtoneMenu = false;
	/**
	 * Both onCreateItemContextMenu and onContextItemSelected check these flags, so an entry that
	 * is switched off is neither shown nor acted on.
	 */
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;

	/**
	 * Read by onCreateOptionsMenu to keep or remove the share action.
	 */
	private boolean showShareAction = true;
	/**
	 * Set only when needRefreshAction is true; its action view is expanded and collapsed as the
	 * refresh progress indicator.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can replay it; it is also saved with the instance state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is consumed
	 * once, by setupPlaylistAdapter or by onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These hold a ringtone request across the permission dialog, the system settings screen and
	 * the permission result; -1 in either means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlaylistLoader pendingTask;
	/**
	 * Created with the activity, so posted work runs on the thread that built it; showTrackInfo
	 * and the fetch error paths use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * One Toast is reused so a new message replaces the text of the previous one instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only for a fresh launch that did not come from the play notification; cleared once
	 * auto-play has been decided.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Both are created in onCreate; the layout manager provides the first visible row saved in
	 * savePlaylistState and the scroll target in restoreScrollPosition.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100072_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    /**
     * With a title, any non-empty artist, album and year follow in parentheses, in that order and
     * comma-separated. Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A
     * remote item adds a space and its uri. Without a title the uri alone is used, and a non-empty
     * text is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
	    // An empty result tells callers to use a default title instead.
	    String text = "";
        if (item != null) {
	        String title = item.title == null ? "" : item.title;
	        if (title != null && title.length() > 0) {
		        String artist = item.artist == null ? "" : item.artist;
		        String album = item.album == null ? "" : item.album;
		        String year = item.year== null ? "" : item.year;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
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
		        if (item.isRemote()) {
			        if (title.length() > 0) {
				        title += " ";
			        }
			        title = title + item.uri;
		        }
		        text = title;
	        } else {
		        text = item.uri;
		        if (text == null || text.length() <= 0) {
			        text = "";
		        }
	        }
        }
	    // A null item, or an item whose title and uri are both empty, returns "" rather than an
	    // empty listening_to sentence.
	    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
	
	/**
	 * The request is stored first so the dialog and permission callbacks can resume it. With
	 * WRITE_EXTERNAL_STORAGE already granted the ringtone is set at once: ALARM_MENU with index 5
	 * calls setRingtoneFor(5, TYPE_ALARM) and then clears the pending values.
	 */
	private void checkStoragePermissionAndSet(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, a confirm dialog asks first;
			// otherwise the permission is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The menu group value doubles as the request code, so
										// onRequestPermissionsResult can map the grant back to the
										// sound type.
										ActivityCompat.requestPermissions(Radio100072.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
									}
									break;
									// Cancel, like dismissing the dialog, drops the stored request
									// so a later result cannot act on it.
									default: {
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
									}
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Only the three ringtone groups map to a sound type; any other value sets nothing but
			// still clears the pending request.
			switch (ringtoneType) {
				case RINGTONE_MENU:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and maxAge is passed in the
	 * MAX_AGE_MILLISECS extra: onCreate passes one day, or 0 while track info is shown or
	 * restored, and onRestart passes one day.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent;
		intent = new Intent("com.ixlevan.usarock.Radio100072.PlaylistManager.action.LOAD", null, this, Radio100072_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100072_playlist.json");
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when a track info fetch finishes. The task and pending item are cleared at once so a
	 * state save no longer restores the request. StreamStatus.empty() is compared by reference and
	 * means no stream data.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Fetch callbacks may run off the UI thread, so all dialog work is posted to the
			// handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so it is rebuilt by
					// onCreateDialog next time.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (info != null && info != StreamStatus.empty()) {
						String eoln = System.getProperty("line.separator");
						String title = "";
						// A stream song title is appended after a blank line: item title "Station"
						// with song "Song" gives "Station", an empty line, then "Song".
						if (info.getSongTitle().length() > 0) {
							title = item.title + eoln + eoln + info.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle	= title;

						// Five lines in this order: online state, current and unique listeners,
						// peak listeners, maximum listeners and bitrate.
						title = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eoln +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eoln +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eoln +
								getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = title;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so those dialog sections
					// stay hidden for fetched results.
					trackInfoArtist		= "";
					trackInfoAlbum		= "";
					trackInfoYear		= "";
					trackInfoDescription = item.description;
					trackInfoScrollY	= 0;
					showingTrackInfo	= true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same listener serves both OK and Cancel, so it must tell them apart by the button id;
	 * back or outside touches reach only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause ends up visible when both views exist. Pause shows only when
	 * play is true and the service is playing this playlist, so state from another playlist always
	 * leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean active = play && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * A null uri never counts as different, and a null lastTrackHtml makes any non-null uri
	 * different.
	 */
	private boolean isDifferentFromLastHtml(final String s) {
		return s != null && !s.equals(lastTrackHtml);
	}
	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * derives for it exists on disk.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles by resuming through
	 * checkStoragePermissionAndSet.
	 */
	private void requestWriteSettingsPermission(int ringtone_type, int trackIndex) {
		pendingRingtoneType = ringtone_type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlevan.usarock"));
								startActivityForResult(intent, 50);
							}
							break;
							default: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
    /**
     * Null or empty messages are ignored; the single Toast is created lazily with empty text and
     * then given each message.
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
	/**
	 * Writes the mode into the activity's playlist and into the service's playlist, which may be
	 * the same object, then stores its name under PLAYLIST_MODE in the app preferences. Options
	 * menu callers pass a null message, so no toast is shown for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
		SharedPreferences preferences = getPreferencesForApp();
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
	/**
	 * The service gets the mode through setRepeatMode while the activity's playlist field is set
	 * directly; the name is stored under REPEAT_MODE with commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPreferencesForApp();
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
	/**
	 * A background of -1 keeps the current bar colour, while the text colour, including -1, is
	 * passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * A text colour of -1 is resolved from the toolbar_theme attribute; if that attribute does not
	 * resolve, controlColor keeps its previous value. accentColor then starts as controlColor and
	 * is replaced by the theme's tint when the attribute exists.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = textColor;
			}
		} else {
			controlColor = textColor;
		}
		accentColor = controlColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
		}
		// controlColor tints the play, pause and stop icons with SRC_IN and colours the title and
		// time texts; missing views are skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array.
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

	/**
	 * Before Android M writing system settings needs no runtime grant, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * Counts as active when there is no TelephonyManager or the phone type is anything but
	 * PHONE_TYPE_NONE; the ringtone entry and ringtone setting depend on it.
	 */
	private boolean isPhoneServiceActive() {
		boolean active = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		active = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return active;
	}
	/**
	 * Any storage state other than MEDIA_MOUNTED, including read-only mounts, counts as
	 * unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * With the refresh item present its action view is expanded at once; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean needBar = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needBar = false;
		}
		startProgressWhenReady = needBar;
	}
	/**
	 * Also clears the remembered request, so a later menu creation will not restart the indicator.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Compares with isSameAs rather than by reference, so a reloaded copy of the same playlist
	 * still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Does nothing unless the service is playing this playlist. The title is set only when
	 * trackTitleView is null, which playTrackAt and onStop arrange, and a position of -1 shows
	 * "0:00".
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String sTime = "0:00";
				if (pos != -1) {
					sTime = TimeFormatter.format(pos);
				}
				setCurrentTimeText(sTime);

				// Pending updates are removed before posting, so repeated calls leave one
				// positionUpdater scheduled one second later.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(positionUpdater);
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				String sTime = "0:00";
				setCurrentTimeText(sTime);
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	private void setupPlaylistAdapter() {
		// Nothing happens before onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as all three listeners and the row
		// layout; later playlists are swapped into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100072);
			recyclerView.setAdapter(listAdapter);
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSameAs(servicePlaylist);
				// Plays when the service reports stopped, or when it is paused on another playlist.
				// A pause on this same playlist is left alone. autoPlayTrack is consumed either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no requested track and no pending auto-play there is nothing more to do.
				if (!pendingAutoPlay) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0); // Play the first track
				}
			}
			pendingAutoPlay = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// mode starts null, so the fallback chain runs on every call: the activity's playlist
		// first, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (null == mode) {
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
	/**
	 * Scrolls to the row stored under "listIndex" in the activity's own preferences, or row 0 when
	 * none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getDefaultPreferences();
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Checks run in order: external storage, playlist, a valid index, a non-live item, and for
	 * TYPE_RINGTONE an active phone. A passing item, its folder and the type go to
	 * SetRingtoneService, whose result broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneFor(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneServiceActive() && RingtoneManager.TYPE_RINGTONE == type) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * A named preferences file, so the shuffle and repeat modes saved here sit apart from the
	 * activity-only preferences used for scroll state.
	 */
	private SharedPreferences getPreferencesForApp() {
		return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Runs only when the layout manager exists. The first fully visible row is stored, with
	 * NO_POSITION stored as 0, along with the playlist's playback state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentListIndex == RecyclerView.NO_POSITION) {
				currentListIndex = 0;
			}
			SharedPreferences preferences = getDefaultPreferences();
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * A playlist shell with folder, source, modes and id is handed to the manager through a static
	 * setter before the EXPAND intent, which carries the resource arrays for files, titles,
	 * descriptions and types and asks the manager to save afterwards. The result comes back as
	 * PLAYLIST_EXPANDED, and the refresh indicator shows until then.
	 */
	private void refreshPlaylistFromResources() {
		Intent intent = new Intent("com.ixlevan.usarock.Radio100072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100072_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio100072/radio_playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio100072_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100072_track_files);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100072_track_titles);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100072_track_descriptions);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100072_track_types);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100072_playlist.json");
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * The playlist is passed through the manager's static setter before the SAVE intent starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		final String name = "Radio100072_playlist.json";
		Intent intent = new Intent("com.ixlevan.usarock.Radio100072.PlaylistManager.action.SAVE", null, this, Radio100072_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", name);
		Radio100072_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * The current index is updated even when nothing can be played. The item comes from the
	 * adapter, and play is sent only when both an item and the service exist; clearing
	 * trackTitleView makes the next updateNowPlayingUi write the new title.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) (adapter.getItem(trackIndex)) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;

			// Binding with the play intent lets onServiceConnected refresh the UI; when already
			// bound the refresh happens here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}
	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	// Adopts the service's current track and playback state for a newly loaded playlist.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match the activity's playlist, it must at
				// least be the same as newPlaylist, or the method returns without touching the
				// service.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it is set and still points at the
					// service's current item. Otherwise the current item is searched in
					// newPlaylist by item, then by uri; for example a stale index 4 whose item now
					// sits at 2 becomes 2.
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
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied whenever it has a playlist; with no
				// service playlist the new one is still handed over below.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Looks up the seek bar lazily, puts it at 0 when it exists and always resets the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/*
	 * Callbacks
	 */
	private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
            	if (seekBar != null) {
		            int pos = audioService.getPosition();
		            if (pos != -1) {
			            seekBar.setProgress(pos);
			            String sTime = TimeFormatter.format(pos);
			            setCurrentTimeText(sTime);
		            } else {
			            seekBar.setProgress(pos);
			            String sTime = "0:00";
			            setCurrentTimeText(sTime);
		            }
		            if (audioService.isPlaying()) {
			            seekBar.postDelayed(positionUpdater, 1000);
		            }
	            } else {
		            int pos = audioService.getPosition();
		            if (pos != -1) {
			            String sTime = TimeFormatter.format(pos);
			            setCurrentTimeText(sTime);
		            } else {
			            String sTime = "0:00";
			            setCurrentTimeText(sTime);
		            }
		            if (audioService.isPlaying()) {
			            currentTimeView.postDelayed(positionUpdater, 1000);
		            }
	            }
            }
        }
    };
	/**
	 * Finds the time view on first use; without it the text is dropped.
	 */
	private void setCurrentTimeText(String sTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(sTime);
		}
	}
	/**
	 * The binder holds a reference to the service. After connecting, the now-playing UI is
	 * refreshed, a paused state of this playlist starts the blinking time, and an empty service
	 * playlist is given this playlist, while one that isSameAs this playlist replaces the
	 * activity's copy so both share one instance.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className,
	    		IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
	        serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
	            	audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
	            	audioService.setAutoStart(false);
	            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.setPlaylist(servicePlaylist);
	            	}
				}
                // A requested track wins over the first-track default. Both flags are cleared so
                // auto-play runs only once. As in setupPlaylistAdapter, it plays only when the
                // service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
			}
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // Only the bound flag is cleared here; the audioService reference stays until
	        // onDestroy.
	        serviceBound = false;
	    }
	};
	/**
	 * Switches the service to "audio_cache.dat", merges "Radio100072_cache.dat" into it, then
	 * starts a CacheSyncTask holding this activity, so the sync sees the cache records of this
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className,
	    		IBinder rawBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio100072_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio100072.this;
			syncTask.execute();
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // cacheBound is cleared so the next onStart binds again.
	        cacheBound = false;
	        pendingTask = null;
	    }
	};

	/**
	 * Each tick shows or hides the time text and flips blinkVisible, producing the paused blink;
	 * the tick rate is set by BlinkTimer.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Only expandable playlists react to a restart. After refreshing ads, an EXPANDED status
	 * expands from resources again and a SAVED status reloads the file with a one-day limit; any
	 * other status leaves the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio100072_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		// Supplies the layout the base class inflates; onCreate then fills its music_controls
		// stub.
		setContentView(R.layout.audio_main);
	}
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and
	 * both pending values are set, the request continues into the storage permission step; if not,
	 * it is dropped. Every result still reaches the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Codes 1 to 3 are the ringtone groups used as request codes, and only the first grant result
	 * is checked. The pending request is cleared whatever the outcome, so a denial needs a new
	 * menu selection.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[],
										   final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go through the service only when it plays this playlist; otherwise
	 * they move the local playlist's index and redraw the list without playing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// Any mode other than SEQUENTIAL counts as on, so a toggle from it switches
				// shuffle off.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and a missing
				// playlist or mode starts from OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The item id carries the track position set in onCreateItemContextMenu; -1 goes to the base
		// class. Each ringtone group re-checks its show flag, so a disabled entry does nothing
		// even if selected.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case RINGTONE_MENU:
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(RINGTONE_MENU, trackIndex);
						} else {
							requestWriteSettingsPermission(RINGTONE_MENU, trackIndex);
						}
					}
					break;
				case NOTIFICATION_MENU:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(NOTIFICATION_MENU, trackIndex);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_MENU, trackIndex);
						}
					}
					break;
				case ALARM_MENU:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(ALARM_MENU, trackIndex);
						} else {
							requestWriteSettingsPermission(ALARM_MENU, trackIndex);
						}
					}
					break;
				case SHARE_MENU:
					if (showShareMenu) {
						intent = null;
						AudioItem item2;
						if (playlist != null) {
							item2 = playlist.getItem(trackIndex);
							if (item2 != null) {
								// An empty listening text falls back to the default title chosen
								// by themeColor.
								String text = buildListeningText(item2);
								if (text.length() == 0) {
									String title = DefaultTitles.getTitle(this, themeColor);
									text = getString(R.string.listening_to, title);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				case DOWNLOAD_MENU:
					// A download is requested only for downloadable, non-live items: directly when
					// the cache service is bound, otherwise through a DOWNLOAD intent with
					// auto-play off.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item2.uri);
							} else {
								intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case CANCEL_DOWNLOAD_MENU: {
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				case PLAY_TRACK_MENU:
				case CONTINUE_MENU:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the track the service is playing from this playlist,
				// so selecting them on another row does nothing.
				case PAUSE_MENU: {
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case STOP_MENU: {
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CLEAR_PROGRESS_MENU: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// When this playlist is the service's, playback is stopped before the
						// stored progress is set to 0. Otherwise only the stored progress is
						// reset, and only while the cache service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								String fileName = playlist.getItemUri(trackIndex);
								audioCacheService.setItemProgress(fileName, 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							String fileName = playlist.getItemUri(trackIndex);
							audioCacheService.setItemProgress(fileName, 0);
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
				}
				// Deletes through the bound cache service, or through a DELETE intent when it is
				// not bound.
				case DELETE_DOWNLOAD_MENU: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(item2.uri);
							} else {
								Intent intent2 = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent2.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
								startService(intent2);
							}
						}
					}
					break;
				}
				// Builds a play intent for this track and playlist, with the manager's prefix, the
				// title when non-empty and a pending load intent for the playlist file, and wraps
				// it in a PendingIntent the cache service fires when the download finishes.
				// Distinct RequestCodes.next values keep the two PendingIntents from replacing
				// each other.
				case DOWNLOAD_AND_PLAY_MENU: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null
								&& item2.isDownloadable()
								&& !item2.type.isLiveStream()) {
							intent = null;
							PendingIntent finishedIntent = null;
							int requestCode = RequestCodes.next();
							Playlist ownerPlaylist = playlist;
							String title = item2.title;

							intent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
							if (ownerPlaylist != null) {
								intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", ownerPlaylist.id);
							}
							intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100072_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
							}
							Intent loadIntent = Radio100072_PlaylistManager.createLoadIntent(this, "Radio100072_playlist.json");
							intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadIntent,
											0));
							finishedIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (finishedIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri, false, true, finishedIntent);
								} else {
									intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item2.uri);
									intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", finishedIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case TRACK_INFO_MENU:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							pendingTrackInfoItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports true, including those whose checks skipped the action.
		return true;
	}
	// This callback is invoked when the user touches a track item.
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	// This callback is invoked to set the context menu for each track item.
	@Override
	public final void onCreateItemContextMenu(final ContextMenu cm, int position) {
		// The item id of each entry is the row position, which onContextItemSelected reads back as
		// the track index. The ringtone entry also requires an active phone, and an invalid
		// position adds no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				cm.setHeaderTitle(item.title);
				cm.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
			} else {
				cm.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isPhoneServiceActive()) {
				cm.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				cm.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				cm.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				cm.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Track info gets an alert dialog built around a freshly inflated trackInfoView, whose OK and
	 * cancel paths clear showingTrackInfo. The progress dialog's cancel cancels the running fetch
	 * and removes itself so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs every time a managed dialog is shown, including when the activity restores one after
	 * recreation, so the info view is refilled and a pending fetch starts again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// The info view is filled only while showingTrackInfo is set; a title that is null
				// or empty shows the track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;					View trackInfoSectionLayout;					boolean hasData;
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = trackInfoTitle;
						if (title != null && title.length() > 0) {
								tv.setText(title);
						} else {
							String none = getString(R.string.track_has_no_title);
							tv.setText(none);
						}
					}

					// Each section has a heading, a line and a text view; all three show only when
					// the field has text and are otherwise GONE, and the same pattern repeats for
					// album, year, stream status and description.
					trackInfoSectionLayout = trackInfoView.findViewById(R.id.artist_heading);					View _trackInfoSectionLayout2 = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					hasData = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if (hasData) {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.VISIBLE);
						}
						if (_trackInfoSectionLayout2 != null) {
							_trackInfoSectionLayout2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.GONE);
						}
						if (_trackInfoSectionLayout2 != null) {
							_trackInfoSectionLayout2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					trackInfoSectionLayout = trackInfoView.findViewById(R.id.album_heading);					View _trackInfoSectionLayout4 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					hasData = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if (hasData) {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.VISIBLE);
						}
						if (_trackInfoSectionLayout4 != null) {
							_trackInfoSectionLayout4.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.GONE);
						}
						if (_trackInfoSectionLayout4 != null) {
							_trackInfoSectionLayout4.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					trackInfoSectionLayout = trackInfoView.findViewById(R.id.year_heading);					View _trackInfoSectionLayout6 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					hasData = trackInfoYear != null && trackInfoYear.length() > 0;
					if (hasData) {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.VISIBLE);
						}
						if (_trackInfoSectionLayout6 != null) {
							_trackInfoSectionLayout6.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.GONE);
						}
						if (_trackInfoSectionLayout6 != null) {
							_trackInfoSectionLayout6.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					trackInfoSectionLayout = trackInfoView.findViewById(R.id.shoutcast_heading);					View _trackInfoSectionLayout8 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					hasData = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if (hasData) {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.VISIBLE);
						}
						if (_trackInfoSectionLayout8 != null) {
							_trackInfoSectionLayout8.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.GONE);
						}
						if (_trackInfoSectionLayout8 != null) {
							_trackInfoSectionLayout8.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					trackInfoSectionLayout = trackInfoView.findViewById(R.id.description_heading);					View _trackInfoSectionLayout10 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					hasData = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if (hasData) {
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.VISIBLE);
						}
						if (_trackInfoSectionLayout10 != null) {
							_trackInfoSectionLayout10.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it applies after the dialog lays out its new
							// text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (trackInfoSectionLayout != null) {
							trackInfoSectionLayout.setVisibility(View.GONE);
						}
						if (_trackInfoSectionLayout10 != null) {
							_trackInfoSectionLayout10.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			} break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Live streams use StreamInfoTask unless the uri equals lastTrackHtml, in which
				// case an empty status is shown at once. Assets use AssetInfoTask and any other
				// item uses RemoteInfoTask.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final Radio100072StreamStatusListener callback = new Radio100072StreamStatusListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						final Radio100072TrackInfoCallback callback = new Radio100072TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								// The asset path joins folder and uri: folder
								// "Radio100072/radio_playlist_28" and uri "a.mp3" give
								// "Radio100072/radio_playlist_28/a.mp3", and an empty folder
								// leaves the uri alone.
								String folder = playlist != null ? playlist.folder : "Radio100072/radio_playlist_28";
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(afd);
							} catch (IOException e) {
								// An asset that cannot be opened clears the request and reports
								// through Radio100072ShowTrackInfoRunnable on the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio100072ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no pending item, Radio100072TrackInfoErrorRunnable is posted instead of starting a
					// fetch.
					handler.post(new Radio100072TrackInfoErrorRunnable(this));
				}
			} break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Marks that the activity is handing over a non-configuration instance; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the keys that onCreate reads back. The scroll offset is saved only while the info
	 * dialog is showing, and the pending item only while a fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastTrackHtml);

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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's static
	 * playlist with repeat OFF and the current shuffle mode, then sync the service and set up the
	 * adapter; LOADED also saves the file, since an expand was already asked to save.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one that isSameAs the old one, and in that case the service is given
				// the new instance.
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio100072_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupPlaylistAdapter();
					savePlaylistToFile();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					// A paused service on this playlist restarts the blinking time after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist file, or an error loading the saved playlist file.
				refreshPlaylistFromResources();
			} else if ("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio100072_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupPlaylistAdapter();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The indicator is hidden even when no playlist was delivered.
				hideRefreshAction();
			} else if (!"com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches here; its status extra names a PlaylistStatus,
				// and only ERROR_EXPANDING hides the refresh indicator.
				String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus cause = PlaylistStatus.valueOf(status);
					switch(cause) {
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
	 * Reconciles cache records with the playlist and network settings off the UI thread and
	 * reports whether anything changed. activity must be set before execute. Its playlist and
	 * service are read once, since the UI thread may change them.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads it first.
		 */
		Radio100072 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// The two NetworkState results are read once per run; isStorageReady gates flag
				// changes, while isAvailable gates queued downloads.
				boolean isWifiOk = NetworkState.isStorageReady();
				boolean isCellOk = NetworkState.isAvailable();
				if (audioService != null) {
					boolean isInSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isInSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								// A flagged record is unflagged unless isWifiOk holds and its file
								// exists. An unflagged DOWNLOADED record is flagged when both
								// hold, and otherwise reset to NONE.
								if (cacheItem.flagged) {
									if (!(isWifiOk && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifiOk && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fileName, true);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records are handed to the download queue when isCellOk
								// holds. PLAYING or STREAMING records that are not this playlist's
								// current track become STOPPED.
								if (isCellOk && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isInSamePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the live player state; a stopped player leaves it unchanged.
							if (isInSamePlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(fileName, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the flag and DOWNLOADED reconciliation
					// runs, and every record that passes the checks counts as a change.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.audioCacheService.isDownloaded(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.flagged) {
									if (isWifiOk && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isWifiOk && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fileName, true);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task finished without being cancelled and reported
			// a change.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Every broadcast is ignored unless the service is playing this playlist. A state change
	 * updates title, buttons, progress and blinking for that state, then redraws the list whatever
	 * the state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(sState)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					} break;
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					} break;
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					} break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position extras default to 0; the seek bar moves when present, and the time
					// text always updates.
					int pos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String sTime = TimeFormatter.format(pos);
					setCurrentTimeText(sTime);
				} else {
					int pos = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
					String sTime = TimeFormatter.format(pos);
					setCurrentTimeText(sTime);
				}
			} else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While stopped, a non-empty text is
				// replaced by "" unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Registered in onStart for RINGTONE_SET and ERROR; receiving either runs no further code
	 * here.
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
	 * The audio service is bound with a START intent, and bindRequested is set first so a second
	 * onStart before the connection does not bind again. Receivers are registered through
	 * LocalBroadcastManager, so they hear only broadcasts sent inside this app's process.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service connection names the cache files and starts the cache sync.
		if (!cacheBound) {
			// bindService's return value becomes the flag, so a failed bind is tried again on the
			// next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlevan.usarock.Radio100072.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Refreshes the player UI at once in case the service was already connected.
		updateNowPlayingUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels the sync task, unbinds both services, unregisters the receivers and stops position
	 * updates. Dropping the cached title and seek bar views makes later calls look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio100072_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Sets up the controls stub, buttons and list, restores saved fields, then decides the
	 * playlist source. If the manager is idle, an expandable playlist is loaded from its saved
	 * file, and any other playlist is built directly from resource arrays. If the manager is busy,
	 * a fresh start only recomputes expandability and shows progress while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100072_activity_title);

		// The music_controls stub is inflated with the radio_controls layout, and is hidden only
		// if inflating returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//
		// Setup the theme.
		//
		if (themeColor == -1) {
			themeColor = DefaultTitles.getDefaultIndex(this);
		}

		boolean containsBundle = savedInstanceState != null;
		// Every restored value falls back to null, false or 0 when there is no saved state.
		showingTrackInfo = containsBundle && savedInstanceState.getBoolean("ShowingTrackInfo");
		boolean restoringTrackInfo = showingTrackInfo;
		lastTrackHtml = containsBundle ? savedInstanceState.getString("LastBad7Html") : null;
		pendingTrackInfoItem = containsBundle ? (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo") : null;
		// A saved pending fetch counts as restoring track info, which sets the playlist load's max
		// age to 0.
		if (pendingTrackInfoItem != null) {
			restoringTrackInfo = true;
		}
		trackInfoTitle = containsBundle ? savedInstanceState.getString("TrackInfoTitle") : null;
		trackInfoAlbum = containsBundle ? savedInstanceState.getString("TrackInfoAlbum") : null;
		trackInfoArtist = containsBundle ? savedInstanceState.getString("TrackInfoArtist") : null;
		trackInfoYear = containsBundle ? savedInstanceState.getString("TrackInfoYear") : null;
		trackInfoShoutcast = containsBundle ? savedInstanceState.getString("TrackInfoShoutcast") : null;
		trackInfoDescription = containsBundle ? savedInstanceState.getString("TrackInfoDescription") : null;
		trackInfoScrollY = containsBundle ? savedInstanceState.getInt("TrackInfoScrollY", 0) : 0;

		statusText = containsBundle ? savedInstanceState.getString("StatusText") : null;
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		startProgressWhenReady = containsBundle ? savedInstanceState.getBoolean("StartProgressWhenActionReady") : false;
		needRefreshAction = containsBundle ? savedInstanceState.getBoolean("NeedRefreshAction") : false;
		playlistExpandable = containsBundle ? savedInstanceState.getBoolean("PlaylistIsExpandable") : false;

		boolean fromPlayNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation never repeats auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromPlayNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = savedInstanceState == null && !fromPlayNotification;

		if (!Radio100072_PlaylistManager.isLoadingOrExpanding(this)) {
			int[] ids = { R.array.Radio100072_track_types, R.array.Radio100072_track_files };
			playlistExpandable = Playlist.isExpandable(this, ids[0], ids[1]);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio100072/radio_playlist_28";
				expander = expander.withResources(this, ids[1], R.array.Radio100072_track_titles, R.array.Radio100072_track_descriptions, ids[0]);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		} else {
			int[] ids;
			if (savedInstanceState == null) {
				ids = new int[] { R.array.Radio100072_track_types, R.array.Radio100072_track_files };
				playlistExpandable = Playlist.isExpandable(this, ids[0], ids[1]);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100072_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded once per creation.
			screenRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}
	private int screenRotation = -1;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Scroll position and playback state are saved at every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}
	/**
	 * Preferences private to this activity, holding listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getDefaultPreferences() {
		return getPreferences(MODE_PRIVATE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any running fetch, drops the pending item, stops the blinker and drops the service
	 * reference before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		audioService = null;

        super.onDestroy();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Share is pinned as an always-visible action with its icon, or removed when showShareAction
	 * is false. The refresh item is kept only when needRefreshAction is set and replays a progress
	 * request made earlier; other cases remove it and forget the reference.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Repeat entries act only with a playlist, and shuffle entries do not set handled, so they
	 * also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			case R.id.shuffle_mode_on: {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			} break;
			case R.id.shuffle_mode_off: {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			} break;
			// The scroll position is saved before expanding from resources so the reloaded list
			// can return to it.
			case R.id.refresh: {
				savePlaylistState();
				refreshPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			} break;
			// The text prefers the service's now-playing text, skipping the no_track text, with a
			// remote item's uri appended after a space. Without a track it uses the playlist's
			// current item, and the default title when both are empty.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, audioTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        title = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeColor));
                }
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			} break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Blinking runs whenever the blinker exists, even before the time view is found.
	 */
	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}
	/**
	 * Stopping needs the time view, which is then forced visible so a blink cannot leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
