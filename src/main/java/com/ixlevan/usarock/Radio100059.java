/*
 * Runs a radio playlist screen: a RecyclerView of audio items with play, pause and stop controls,
 * using a bound AudioService for playback and a bound AudioCacheService for downloaded copies. The
 * playlist is built from resource arrays in onCreate, or loaded and expanded by the
 * Radio100059_PlaylistManager service, whose results come back as local broadcasts, as do playback
 * changes. onStart binds both services and registers the receivers, and onStop undoes it. Track
 * details flow from showDialog through onPrepareDialog, which starts a metadata task, to
 * showTrackInfo. Ringtone requests pass write-settings and storage-permission steps, kept in
 * pendingRequestCode and pendingRingtoneType until a callback replays them.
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
 * Acts as click listener for the control buttons and as both item-click and context-menu listener
 * for PlaylistAdapter; refreshAdapter passes this activity in all three roles when it creates the
 * adapter.
 */
public class Radio100059 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // constants

    final static String PLAYLIST_FILENAME = "Radio100059_playlist.json";

    private static boolean enabledFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for the managed showDialog/removeDialog calls; onCreateDialog builds each dialog
     * once and onPrepareDialog refills it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds every entry with the playlist index as
     * its item id, so onContextItemSelected switches on the group and reads the track index back
     * from getItemId().
     */
    static final int MENU_RINGTONE = 1;
    static final int MENU_NOTIFICATION = 2;
    static final int MENU_ALARM = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_TRACK_INFO = 6;
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_PLAY_ALTERNATE = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESET_PROGRESS = 18;
    static final int MENU_DELETE_DOWNLOAD = 19;

  // permissions

  final static int REQUEST_SET_RINGTONE = 1;
  final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
  final static int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Passed only to startActivityForResult for the system write-settings screen and checked in
   * onActivityResult; the REQUEST_SET_* codes above double as permission request codes and as
   * values of pendingRequestCode.
   */
  final static int REQUEST_WRITE_SETTINGS = 50;


  // FIELDS
  // ======

  private PlaylistLoader playlistLoader;
  /**
   * Created in cacheConnection.onServiceConnected and cancelled and cleared in onStop, so at most
   * one sync runs per start.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * -1 means no title index yet; onCreate replaces it with DefaultTitles.getDefaultIndex, and the
   * share paths use it to fall back to the app title.
   */
  int iconResId = -1;


  // permission helpers

  private int pendingRequestCode = -1;
  /**
   * Despite its name this holds the playlist position of the item to use, not a RingtoneManager
   * type; -1 together with pendingRequestCode == -1 means no ringtone request is waiting.
   */
  private int pendingRingtoneType = -1;

  // track info

  TrackInfoTask metadataTask;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
   * onSaveInstanceState; null until the track-info dialog is first created.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the description, saved across recreation so the dialog reopens at
   * the same place; showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are what onPrepareDialog shows; they are saved in onSaveInstanceState
   * and restored in onCreate so a rotated dialog keeps its content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; non-null while DIALOG_GETTING_METADATA is pending. It
     * is saved as "GettingTrackInfo", and a restored value makes onCreate ask for a playlist load
     * with age limit 0.
     */
    AudioItem pendingTrackItem;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; it decides whether
     * onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;

  /**
   * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
   * another toast.
   */
  private Toast toast = null;

  /**
   * Starting tint values; applyThemeColors overwrites them from the toolbar theme or the swatch
   * colour.
   */
  private int defaultTint = 0xDFFFFFFF;
  private int activeTint = 0xDFFFFFFF;

  /**
   * True only on a fresh launch not started from a notification; refreshAdapter or
   * playerConnection clears it after the first auto-start attempt.
   */
  private boolean autoPlayPending;
  private boolean activityPaused;

  /**
   * Null until onCreate builds it or a PlaylistManager broadcast delivers one; playerConnection
   * may swap it for the service's own instance when both describe the same playlist.
   */
  private Playlist playlist;  // active playlist

  // service connection

  private boolean serviceBound = false;
  /**
   * True between bindService and onStop; onStart checks it with serviceBound so a bind still in
   * progress is not started twice.
   */
  private boolean serviceBinding = false;


  // UI

  protected RecyclerView recyclerView;
  /**
   * Also used by saveListPosition and restoreListPosition to keep the scroll position across
   * recreation.
   */
  protected LinearLayoutManager layoutManager;

    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * True when the resource arrays call for expansion by the playlist manager; decides whether
     * the refresh action is offered and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;


  // UI and widget management

  private boolean needRefreshAction;
  /**
   * Null while the menu is not yet created or the refresh entry was removed; showRefreshSpinner
   * then only records the request in refreshSpinning.
   */
  private MenuItem refreshMenuItem;
  /**
   * Request to start the refresh spinner once the menu exists; saved across recreation as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Visibility state toggled by progressBlinker on each tick while paused.
   */
  private boolean progressVisible = false;
  /**
   * These views are looked up lazily on first use; onStop resets trackTitleView and seekBar to
   * null so they are found again after a restart.
   */
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  /**
   * Last title shown; saved as "StatusText" so onCreate can restore it after rotation.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * When true, onCreateOptionsMenu shows the share entry as an always-visible action; otherwise it
   * removes it.
   */
  private boolean shareMenuShown = true;

  /**
   * Each receiver is non-null exactly while it is registered with localBroadcastManager between
   * onStart and onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

    // services

  private AudioService audioService;
  /**
   * Set by cacheConnection when the cache service binds and cleared in onStop; while it is null,
   * download and delete requests are sent as startService intents instead of direct calls.
   */
  private AudioCacheService audioCacheService;

  /**
   * Holds the result of bindService, so onStop unbinds only a connection that was actually made.
   */
  private boolean cacheServiceBound;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Created on the thread that constructs the activity; showTrackInfo and the metadata error paths
   * post their dialog work through it.
   */
  private final Handler handler = new Handler();

  /**
   * The value compared by isNewBadHtml; saved and restored under "LastBad7Html". Volatile because
   * it may be read from threads other than the UI thread.
   */
  volatile String lastBadHtml;

  // track screen rotation
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; refreshAdapter or
   * playerConnection uses it at most once and then resets it to -1.
   */
  private int autoPlayTrack = -1;

    /**
     * Picks the shuffle mode in order of precedence: the activity's playlist, then the service's,
     * then the saved "PLAYLIST_MODE" preference, else SEQUENTIAL. The stored string must be an
     * enum constant name, as setPlaybackOptions writes it with name(); valueOf throws on any other
     * value.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                // Reached only when neither a playlist nor a bound service exists, such as early
                // in onCreate before the first playlist is built.
                String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
                playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (playlistMode);
    }

    /**
     * Private preferences file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys written by
     * setPlaybackOptions and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return (getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE));
    }


  /**
   * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist
   * and the saved preference, then shows the optional toast. A null or empty message shows
   * nothing.
   */
  private void setPlaybackOptions(Playlist.ShuffleMode playlistMode, String message)
  {
      // playlist

      if (playlist != null) {
        playlist.shuffleMode = playlistMode;
      }

      // service copy

      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      // The service may hold a different Playlist object than the activity, so both are updated to
      // keep them in step.
      if (servicePlaylist != null) {
          servicePlaylist.shuffleMode = playlistMode;
      }

      SharedPreferences preferences = getAudioPreferences();

      if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {

          editor.putString("PLAYLIST_MODE", playlistMode.name());
          // commit writes synchronously, so the mode is stored before getPlaylistMode could fall
          // back to the preference.
          editor.commit();
        }
      }

      if (message != null && message.length() > 0) {
          showToast(message);
      }
  }

  /**
   * Same pattern as setPlaybackOptions for the repeat mode: service first, then the local
   * playlist, then the "REPEAT_MODE" preference and the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
      if (audioService != null) {
          audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
          playlist.repeatMode = repeatMode;
      }

      SharedPreferences preferences = getAudioPreferences();

      if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {

          editor.putString("REPEAT_MODE", repeatMode.name());
          editor.commit();
        }
      }


      if (message != null && message.length() > 0) {
          showToast(message);
      }
  }

    //==============================================================================================
    private String buildShareText(AudioItem item)
    //----------------------------------------------------------------------------------------------
    {
        // Builds "listening to" text from title, album, artist and year. For title "Song", album
        // "Live", no artist and year "1999" the title part becomes "Song (Live, 1999)"; a remote
        // item then gets " " and its uri appended. With no title only the uri is used, and with
        // neither the result is an empty string.
        String shareInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part lists only the fields present, comma-separated in album,
                // artist, year order; with none of them no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                shareInfo = title;
                // Only remote items get their uri appended; local items share the title text
                // alone.
                if (item.isRemote()) {
                    if (shareInfo.length() > 0) {
                        shareInfo += " ";
                    }
                    shareInfo += item.uri;
                }
            } else {
                // Without a title the uri is used alone, whether or not the item is remote.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareInfo = item.uri;
                }
            }
        }

        // An empty result tells the callers to fall back to the app title.
        String shareText = shareInfo.length() > 0 ? getString(R.string.listening_to, shareInfo) : "";

        return (shareText);
    }

    //==============================================================================================
    private void requestStoragePermissionAndSetRingtone(int requestCode, int itemPosition)
    //----------------------------------------------------------------------------------------------
    {
        // save request state so we can repeat on callback

        pendingRequestCode = requestCode;  // one of REQUEST_SET_*
        pendingRingtoneType = itemPosition;

        // Flow: if storage writing is already granted, act at once and clear the pending state; if
        // Android suggests a rationale, show a dialog whose OK asks for the permission; otherwise
        // ask directly. The answer arrives in onRequestPermissionsResult, which uses the saved
        // position.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int checkResult = ContextCompat.checkSelfPermission(this, permission);

        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the prompt
            // explains the need before the system dialog appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // Cancel and any other button clear the saved request so a later callback
                        // cannot replay it.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses the saved field rather than the requestCode parameter, so
                                // the code returned in onRequestPermissionsResult is whatever
                                // request is still pending when OK is pressed.
                                ActivityCompat.requestPermissions(Radio100059.this, permissions, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };


                // Dismissing the dialog by back or by an outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(prompt, handler, cancelListener);
            } else {
                // ActivityCompat callback handles result

                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                // The system dialog reports back through onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // permission already granted
            switch (requestCode) {
                // Maps each REQUEST_SET_* code to its RingtoneManager type; any other code does
                // nothing here but still clears the pending state below.
                case REQUEST_SET_RINGTONE: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // clear request state
            pendingRequestCode = -1;
            // Clearing here keeps onActivityResult and onRequestPermissionsResult from acting on a
            // request that has already been carried out.
            pendingRingtoneType = -1;
        }
    }


  /**
   * Asks the playlist manager service to load the saved playlist file, passing an age limit in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * PlaylistManagerReceiver answers the latter by starting an expansion.
   */
  private void startPlaylistLoad(long maxTimeMilliSecs)
  {
      // Started rather than bound, so the load keeps running while the activity is recreated.
      Intent intent = new Intent("com.ixlevan.usarock.Radio100059.PlaylistManager.action.LOAD", null, this, Radio100059_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeMilliSecs);

      startService(intent);
  }


    /**
     * Fills the track-info fields from a stream status and shows the dialog; onPrepareDialog calls
     * it with StreamStatus.empty() when no lookup is made. The task and pending item are cleared
     * first so onDestroy and the cancel listener no longer treat the lookup as running.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posting moves the dialog calls onto the handler's thread, so this may be called from
            // wherever a lookup finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);

                    String infoText = "";

                    // StreamStatus.empty() is compared by identity, so only that exact instance is
                    // treated as no info.
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String sep = System.getProperty("line.separator");

                        // With item title "Station" and song "Tune" the title becomes "Station",
                        // two line separators, then "Tune"; with no song title only the item title
                        // is used.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // shoutcast info
                        infoText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each status line is appended after the platform line separator, so the
                        // shoutcast section shows one value per line.
                        infoText += sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        infoText += sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        infoText += sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        infoText += sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stream status carries no artist, album or year, so those are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content starts scrolled to the top, unlike a restored dialog, which
                    // keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


  /**
   * Both buttons share one click listener that switches on the button id; dismissing without a
   * button goes to the cancel listener instead.
   */
  private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(prompt)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create().show();

  }

    //==============================================================================================
    private void updatePlayPauseButtons(boolean isPlaying)
    //----------------------------------------------------------------------------------------------
    {
        // The pause button is shown only when the service is playing and the playlist it holds is
        // this activity's; otherwise play is shown. For example, the service playing another
        // screen's playlist still shows play here.
        boolean isPlayingThis = isPlaying && isPlaylistPlaying();

        // Views are looked up lazily because onStop drops some cached references and the controls
        // come from an inflated stub.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
      if (playButton != null) {
          if (isPlayingThis) {
              playButton.setVisibility(View.GONE);
          } else {
              playButton.setVisibility(View.VISIBLE);
          }
      }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
      if (pauseButton != null)
      {
          if (isPlayingThis) {
              pauseButton.setVisibility(View.VISIBLE);
          } else {
              pauseButton.setVisibility(View.GONE);
          }
      }
    }


    /**
     * True when html is non-null and differs from lastBadHtml; a null value is never new.
     * onPrepareDialog uses it to decide whether a live stream's uri is fetched.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean result = (html != null && !html.equals(lastBadHtml));

        return (result);
    }

    /**
     * Saves the request like the storage path does, then asks the user to grant write-settings
     * access. OK opens the system screen for this package; onActivityResult with
     * REQUEST_WRITE_SETTINGS rechecks access and continues into the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition)
    {
        // save request state so we can repeat on callback

        pendingRequestCode = requestCode;  // one of REQUEST_SET_*
        pendingRingtoneType = itemPosition;

        {
            final String prompt = getString(R.string.write_settings_permission_request);

            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name is written out, so it has to match the application
                            // id for the settings screen to open the right app.
                            Uri packageUri = Uri.parse("package:com.ixlevan.usarock");

                            intent.setData(packageUri);
                            // The result code is ignored on return; onActivityResult checks
                            // canWriteSettings instead.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            };


            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            };

            showPermissionDialog(prompt, handler, cancelListener);
        }
    }


    // uses a single toast

  private void showToast(String message)
  {
      // Null or empty messages are ignored, and the toast is created on first use.
      if (message != null && message.length() > 0) {
          if (toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }

          if (toast != null) {
              toast.setText(message);
              toast.show();
          }
      }
  }

  /**
   * Sets the control tint. baseColor -1 means take the toolbar theme's text colour, any other
   * value is used as given; when the theme attribute resolves to 0 with -1 passed, defaultTint
   * keeps its previous value. The result is applied to the play, pause and stop icons and to the
   * title and time text.
   */
  private void applyThemeColors(int baseColor)
  {
    // onCreate passes -1, while onToolbarSwatchReady passes the swatch's tint colour.
    if (baseColor == -1) {
        // default to the app theme color
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int toolbarBaseColor = ThemeUtils.getThemedContext(this, themeId);
            baseColor = ThemeUtils.getTextColor(toolbarBaseColor);
            defaultTint = baseColor;
        }
    } else {
        defaultTint = baseColor;
    }

    // activeTint starts from defaultTint and is recomputed against the toolbar theme when one
    // resolves.
    activeTint = defaultTint;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
        int toolbarBaseColor = ThemeUtils.getThemedContext(this, themeId);
        activeTint = ThemeUtils.getTintColor(toolbarBaseColor, defaultTint);
    }

    // tint icons for toolbar base theme color

    ImageView imageView;
    // SRC_IN paints the tint over the icon's own shape, so its transparent areas stay transparent.
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

      // text colors
    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
        textView.setTextColor(defaultTint);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(defaultTint);
    }
      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
          imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
      }
  }


  /**
   * Checks run in order: external storage mounted, playlist present, valid position, not a live
   * stream, and for ringtones a cellular device. Only then are the item, folder and type handed to
   * SetRingtoneService. ringtoneType must be one of the three RingtoneManager types, since
   * ringtoneTypeName throws on any other.
   */
  private void setRingtoneFromItem(int position, int ringtoneType)
  {
      if (!isExternalStorageMounted()) {
          String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
      }

      // An out-of-range position counts as no item, producing the could-not-get-selected-item
      // message rather than an exception.
      if (playlist != null) {
          AudioItem selectedItemInfo = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
          if (selectedItemInfo != null) {
              // Live streams have no file to copy, so every sound type is refused for them.
              if (selectedItemInfo.type.isLiveStream()) {
                  // can't set a ringtone to a stream
                  String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
              } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
              } else {
                  {
                      // build request and pass to service

                      Intent intent = new Intent(this, SetRingtoneService.class);
                      // The service receives everything it needs in the intent and reports back
                      // through the RINGTONE_SET or ERROR broadcast.
                      intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", selectedItemInfo);
                      intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                      startService(intent);
                  }
              }
          } else {
              String message = getString(R.string.error_could_not_get_selected_item);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
      } else {
          String message = getString(R.string.error_no_playlist);
          Toast.makeText(this,message, Toast.LENGTH_LONG).show();
      }
  }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Radio100059_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }

  /**
   * Creates nothing: if the time view is not found the text is silently dropped.
   */
  private void setTimeText(String text)
  {
      if (timeCurrentView == null) {
          timeCurrentView = (TextView) findViewById(R.id.time_current);
      }

      if (timeCurrentView != null) {
          timeCurrentView.setText(text);
      }
  }

    /**
     * Makes trackIndex current in the local playlist, then, only when the adapter has that item
     * and the service is bound, hands the playlist to the service and sends a play intent. Without
     * a bound service only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Assumes onCreate has set up recyclerView; the adapter, not the playlist, supplies the
        // item checked here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItemInfo =  (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItemInfo != null && audioService != null)
        {
            // The service plays from this activity's playlist object, so index and playback state
            // changes are shared with the list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);


            // launch the service and bind to it
            final String playAction = audioService.getPlayAction();

            // startService keeps playback going after the activity unbinds in onStop.
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updatePlayerUi set the title again,
            // since it does so only while that reference is null.
            trackTitleView = null;

            // If the service is not bound yet, binding now makes playerConnection update the UI
            // once it connects.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }


    /**
     * The text is stored in statusText even if the view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }

    }

    /**
     * Gives the localized name used in the failure messages; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return (getString(resId));
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }


  //////////////////////////////////////////////////////////////////////////////////////////////////
  // AndromoActivity overrides
  //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The base class decides reachability through the shared static checker.
        return (parentChecker.isReachable(this, "material"));
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


  /**
   * Only the write-settings round trip matters here. If access is now granted and a request is
   * saved, it continues with the storage-permission step; otherwise the saved request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
          if (canWriteSettings()) {
              if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                  requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
              }
          } else {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
          }
      }

    // Every result, including this one, is still passed to the base class.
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
  protected void setContentView()
  {
      this.setContentView(R.layout.audio_main);
  }

    /**
     * Builds the screen: inflates the controls, sets up the list, restores saved dialog and title
     * state, chooses auto-play, and either asks the playlist manager to load or expand the
     * playlist or builds a fixed one directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside the app process; onStart and onStop register and unregister
        // the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100059_activity_title);

        // audio controls

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The control strip comes from a ViewStub; if inflation returns no view the stub is hidden
        // instead.
        if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.radio_controls);
                // -1 leaves the inflated view without a new id, so its ids stay as defined in
                // radio_controls.
                viewStub.setInflatedId(-1); // no need for id
                View subView = viewStub.inflate();
                if (subView == null) {
                    viewStub.setVisibility(View.GONE);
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


      // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
      // itself.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

        // Chosen once per instance, because the field starts at -1.
        if (iconResId == -1) {
            iconResId  = DefaultTitles.getDefaultIndex(this);
        }

        boolean getTrackInfo = false;

        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a metadata lookup was interrupted; getTrackInfo forces
            // an immediate playlist load below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // take last read position

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored through setTrackTitle, so the view shows the old text before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request is restored and replayed by onCreateOptionsMenu once the refresh
            // menu item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


      boolean fromNotification = false;

      Intent intent = getIntent();
      // Launch extras are read only on a fresh start; after recreation the intent would replay the
      // same auto-play request.
      if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

        // A fresh launch auto-plays; a recreated activity or one opened from a notification does
        // not. For example, rotating the screen gives savedInstanceState non-null, so
        // autoPlayPending becomes false.
        autoPlayPending = savedInstanceState != null || fromNotification ? false : true; // autoplay until user changes tracks


        // if the service isn't loading the playlist, start playlist expansion

        if (!Radio100059_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays, and only when the manager is not
            // already busy with this playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100059_track_types, R.array.Radio100059_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms, one day, unless a track-info lookup was pending or
                // showing, in which case 0 is passed.
                startPlaylistLoad((getTrackInfo || showingTrackInfo ? 0 : 86400000L));  // don't load on every rotation

            } else {
                // A playlist that needs no expansion is built at once from the resource arrays;
                // its folder string matches the one startPlaylistExpand uses and must stay the
                // same.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100059/radio_playlist_15";
                expander = expander.withResources(this, R.array.Radio100059_track_files, R.array.Radio100059_track_titles, R.array.Radio100059_track_descriptions, R.array.Radio100059_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which isSameAs comparisons and the
                // download intents rely on.
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100059_track_types, R.array.Radio100059_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, the spinner is requested so the refresh action
            // shows it.
            if (Radio100059_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }


      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // The current rotation is recorded in displayRotation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
          displayRotation = display.getRotation(); // Surface.ROTATION_0, Surface.ROTATION_90, ...
      }

      // -1 applies the theme's default colours until onToolbarSwatchReady delivers real ones.
      applyThemeColors(-1);
    }


  /**
   * toolbarColor -1 means no swatch colour, so only the tint is applied; otherwise the control
   * strip's background is matched to the toolbar first.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
  {
    if (toolbarColor != -1) {
      // update GUI colors to match toolbar
      this.toolbarColor = toolbarColor;

      LinearLayout infoLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (infoLayout != null) {
        infoLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(tintColor);
  }

  /**
   * Creates each managed dialog once; Android then reuses it and calls onPrepareDialog before
   * every show, until removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_GETTING_METADATA: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Backing out of the progress dialog cancels a running lookup and removes the dialog, so
        // the next request builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
                pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_METADATA);
            }
          }
        });
        break;
      }

      case DIALOG_TRACK_INFO: {
        // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        // reach its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Both OK and cancel end the showing state, so a later rotation will not reopen the
              // dialog.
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
      }

      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return (dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
      // Entries are adjusted after inflation: share and refresh are kept or removed according to
      // the flags.
      MenuInflater menuInflater = this.getMenuInflater();

      menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its own icon.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

      // Passes the inflater and menu to the base class overload with false as its third argument.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

  @Override
  public void onDestroy()
  {
    // Cancels any running metadata lookup and stops the pause blinker so neither acts on the
    // destroyed activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
      pendingTrackItem = null;
      if (progressBlinker != null) {
          progressBlinker.stop();
      }
      // Only the reference is dropped here; unbinding already happened in onStop.
      audioService = null;

    super.onDestroy();
  }

  /**
   * Repeat entries need a playlist and are handled here; shuffle entries change the mode but
   * report false so the base class also sees them; refresh, stop, go-to-current and share are
   * handled here; anything else goes to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean itemHandled = true;

    switch (item.getItemId())
    {

        // Each repeat entry reports false when there is no playlist, passing the item on to the
        // base class.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                itemHandled = false;
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                itemHandled = false;
            }
            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                itemHandled = false;
            }
            break;
        }


        // The shuffle entries persist the mode through setPlaybackOptions with no toast.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;

            setPlaybackOptions(playlistMode, null);

            itemHandled = false;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;

            setPlaybackOptions(playlistMode, null);
            itemHandled = false;
            break;
        }

        case R.id.refresh: {
            // The scroll position is saved before expansion so refreshAdapter can restore it when
            // the new playlist arrives.
            saveListPosition();

            startPlaylistExpand();  // refresh items

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }


      case R.id.stop: {
          // Stop goes to the service as an intent and needs a bound service; without one the item
          // does nothing.
          if (audioService != null) {
              final String stopAction = audioService.getStopAction();

              Intent intent = new Intent(stopAction, null, this, audioService.getClass());
              startService(intent);
          }
          break;
      }

      case R.id.goto_current_track: {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

        case R.id.share: {
            // Share text comes from the service's now-playing text when it has a track, otherwise
            // from the playlist's current item, and finally from the app title.
            String shareInfo = "";
            if (audioService != null && audioService.hasTrack()) {

                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    // The no-track placeholder is not shared, so an idle service falls through to
                    // the app-title fallback.
                    if (!title.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, title);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    // A remote current item adds its uri after the title, or alone when no title
                    // text was usable.
                    if (currentItem.isRemote()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += currentItem.uri;
                    }
                }
            } else if (Radio100059.this.playlist != null) {
                // -1 means the playlist has no current item, leaving the text empty for the
                // fallback.
                int trackIndex = Radio100059.this.playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    shareInfo = buildShareText(Radio100059.this.playlist.getCurrentItem());
                }
            }


            // if no title fits the bill, fall back to the app title

            if (shareInfo.length() == 0) {
                shareInfo = getString(R.string.listening_to, DefaultTitles.getTitle(this, iconResId));
            }

          String shareText = shareInfo;

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(intent);
          break;
        }

      default:
        itemHandled = false;
        break;
    }

    // When handled here the base class is not called at all.
    return (itemHandled || super.onOptionsItemSelected(item));
  }


  // Save the position in the list if the activity gets paused

  @Override
  public void onPause()
  {
    super.onPause();

      // Saving on every pause means restoreListPosition finds the last position when the list is
      // rebuilt.
      saveListPosition();

    activityPaused = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Handles the two ids: the track-info dialog is refilled from the saved fields, while the
    // progress dialog starts the metadata lookup suited to the pending item.
    super.onPrepareDialog(id, dialog);

    // Fields are copied only while showingTrackInfo is set and the dialog view exists.
    if (id == DIALOG_TRACK_INFO) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title;
                // An empty or missing title shows the no-title string instead of a blank heading.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            // Each section has a heading, a divider and a text view; all three are shown when the
            // field has text and hidden when it is null or empty. The same pattern repeats for
            // album, year, shoutcast and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            // The shoutcast section holds the status lines built in showTrackInfo; it is empty for
            // non-stream items.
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

                    // Only the description section restores scrolling, because it is the one long
                    // enough to need it.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the view is laid out, so scrollTo has content to
                        // move over; trackInfoScrollY holds the saved or reset offset.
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
    } else if (id == DIALOG_GETTING_METADATA) {
        // The lookup type follows the item: live streams query stream status, assets are read from
        // the app's packaged files, and other items are read by uri.
        if (pendingTrackItem != null) {
            final AudioItem item = pendingTrackItem;

            // A live stream is queried only when its uri differs from lastBadHtml; otherwise the
            // dialog opens straight away with empty status.
            if (item.type.isLiveStream()) {
                // load stream info from a web source

                if (isNewBadHtml(item.uri)) {
                    pendingTrackItem = item;
                    // The listener gets the item so the result can be shown for it; metadataTask
                    // keeps the task so it can be cancelled.
                    RemoteTrackInfoTask.ResultListener listener = new Radio100059StreamListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // use empty trackInfo

                    showTrackInfo(item, StreamStatus.empty());
                }
            } else {
                pendingTrackItem = item;
                TrackInfoCallback listener = new Radio100059TrackInfoCallback(this, item);
                // Asset tracks are opened from the playlist folder when it is set, for example
                // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String fileName = item.uri;
                        // Folder comes from the playlist, so the lookup needs the same folder the
                        // playlist was built with.
                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName)) {
                            fileName = folderName + "/" + fileName;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, which leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        // On failure the lookup state is cleared and a runnable for the item is
                        // posted instead of running a task.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Radio100059ShowInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are looked up from their uri.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        } else {
            // Without a pending item, such as a dialog restored with nothing to fetch, an error
            // runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio100059ErrorRunnable(this));
            }
        }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

    /**
     * Each REQUEST_SET_* code replays setRingtoneFromItem with the saved position when the first
     * result is a grant; an empty result means the request was cancelled. Other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
             // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
             break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            }

        }

        // Cleared for every code, granted or not, so a request is replayed at most once.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status starts a new expansion and
     * returns; a SAVED status loads the file with the one-day age limit; any other status leaves
     * the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void saveListPosition()
    {
        // Records the first fully visible row, plus the playback state name and current index when
        // a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no row fully visible, is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // getPreferences is private to this activity, so "listIndex" does not collide with
            // other screens.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets activityPaused before the base class returns its retained object.
        activityPaused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveData)
    {
        // Writes every key onCreate reads; the base class saves first.
        super.onSaveInstanceState(saveData);

        // Stored only while a lookup is pending; onCreate treats its presence as a reason to load
        // the playlist with age limit 0.
        if (pendingTrackItem != null) {
            // trigger metadata reload

            saveData.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Kept so the last value compared by isNewBadHtml survives recreation.
        saveData.putString("LastBad7Html", lastBadHtml);

        saveData.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // get scroll position if scrollview currently exists

        if (showingTrackInfo && trackInfoView != null) {
            // The offset is saved only while the dialog is showing and its view exists; otherwise
            // the key is absent and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveData.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Strings are saved even when null; onCreate then restores them as null.
        saveData.putString("TrackInfoTitle", trackInfoTitle);
        saveData.putString("TrackInfoAlbum", trackInfoAlbum);
        saveData.putString("TrackInfoArtist", trackInfoArtist);
        saveData.putString("TrackInfoYear", trackInfoYear);
        saveData.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveData.putString("TrackInfoDescription", trackInfoDescription);

        // restore progress spinner for refresh action

        saveData.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // The refresh-action flags are saved with the spinner request so onCreateOptionsMenu
        // rebuilds the same menu.
        saveData.putBoolean("NeedRefreshAction", needRefreshAction);
        saveData.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveData.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, since it may have changed while
        // stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; playerConnection then
        // adopts or supplies the playlist and may auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 3 go with the bind intent.
            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

            // receivers

        if (audioServiceReceiver == null) {
            // The receiver reacts to state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with the local manager, so only broadcasts sent inside this process
                // reach it.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver listens for the two results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Covers every outcome of the playlist manager: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


            // update the display

        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
      // Undoes onStart: saves an expandable playlist, stops the cache sync, unbinds both services,
      // unregisters the receivers, stops progress updates and clears cached views.
      super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio100059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
        // from refreshing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from audio service

        if (serviceBound || serviceBinding) {
            // A pending bind is unbound too; unbindService throws only for one never bound.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // audioCacheService is cleared with the binding so later menu actions fall back to
        // startService intents.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

            // release receivers

        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart registers a fresh one next time.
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

        // progressUpdater may be queued on either view, depending on whether seekBar existed, so
        // it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared so the next start looks the views up again and updatePlayerUi resets the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped so no animation keeps running while stopped.
        hideRefreshSpinner();  // stop animation in case it was running
    }

    protected void onToolbarSwatchReadyUnused() { }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop go to the service as intents; previous and next either ask the
        // service or move the local index; the two indicators cycle shuffle and repeat modes.
        if (view != null) {

            switch (view.getId()) {

                case R.id.play: {

                    // Play first gives the service this playlist, then starts it at the current
                    // index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // getCurrentIndex may return -1 when nothing is current; that value is
                        // sent unchanged.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                // Pause and stop need a bound service; without one the click is ignored.
                case R.id.pause: {
                  if (audioService != null)
                  {

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                  }
                  break;
                }

                case R.id.stop: {
                  if (audioService != null)
                  {

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                  }
                  break;
                }

                case R.id.prev: {
                    // isPlaylistPlaying already ensures audioService is non-null; when the service
                    // holds this playlist, it moves the track itself.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Without the service, only the local current index moves and the list is
                        // redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // A manual advance in the playlist marks the move as user-driven rather
                        // than end-of-track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles between the two modes and tells the user which one is now on.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOptions(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOptions(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or
                    // no mode the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }

                    default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        int groupId;
        boolean itemHandled = true;

        // A menu item id of -1 is passed to the base class without looking at the group.
        if (itemId != -1) {
            groupId = item.getGroupId();
            int menuIndex;

            switch (groupId) {

        // track info

        case MENU_TRACK_INFO: {
            // The item id is the playlist index added by onCreateItemContextMenu.
            menuIndex = itemId;

            if (playlist != null)
            {
                // Storing the item before showDialog lets onPrepareDialog find it and start the
                // lookup.
                AudioItem item0 = playlist.getItem(menuIndex);
                if (item0 != null) {

                        // request the metadata

                    pendingTrackItem = item0;
                    showDialog(DIALOG_GETTING_METADATA);
                }
            }
            break;
        }

        case MENU_RINGTONE: {
            if (ringtoneAllowed)
            {
                menuIndex = itemId;

                // When system settings can already be written, the request goes straight to the
                // storage step; otherwise the write-settings step runs first and onActivityResult
                // continues it.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSetRingtone(REQUEST_SET_RINGTONE, menuIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuIndex);
                }
            }
          break;
        }

        case MENU_NOTIFICATION: {
            if (notificationAllowed)
            {
                menuIndex = itemId;

                if (canWriteSettings()) {
                    requestStoragePermissionAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                }
            }
            break;
        }

        case MENU_ALARM: {
          if (alarmAllowed)
            {
              menuIndex = itemId;

                if (canWriteSettings()) {
                    requestStoragePermissionAndSetRingtone(REQUEST_SET_ALARM_SOUND, menuIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, menuIndex);
                }
            }
          break;
        }

        case MENU_SHARE: {
            if (shareAllowed)
            {
                Intent intent = null;
                // Share builds text for the chosen item and falls back to the app title when the
                // item has neither title nor uri.
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(itemId);
                    if (item0 != null) {
                        String shareText = buildShareText(item0);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, iconResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        }

          case MENU_DOWNLOAD_AND_PLAY: {
              if (playlist != null)
              {
                  AudioItem item0 = playlist.getItem(itemId);
                  // Only downloadable non-stream items are fetched; other items do nothing.
                  if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                      // Each PendingIntent gets its own request code from RequestCodes.next(), so
                      // a new one does not match and reuse an earlier one with different extras.
                      int requestCode = RequestCodes.next();
                      String title = item0.title;

                      Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                      playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
                      playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                      if (playlist != null) {
                          playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlist.id);
                      }
                      playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100059_PlaylistManager.getPreferencesName());
                      if (title != null && !title.isEmpty()) {
                          playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                      }
                      Intent loadIntent = Radio100059_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                      // The playlist load intent travels inside the play intent, wrapped as a
                      // PendingIntent.
                      playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                      // The cache service fires this play intent once the download finishes.
                      PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                      if (autoplayIntent != null) {
                          // A bound cache service is called directly; otherwise the same request
                          // goes out as a DOWNLOAD intent with the autoplay extras.
                          if (audioCacheService != null) {
                              audioCacheService.download(item0.uri, false, true, autoplayIntent);
                          } else {
                              Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item0.uri);
                              intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                              intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", autoplayIntent);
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

          case MENU_DOWNLOAD:  {
              if (playlist != null)
              {
                  AudioItem item0 = playlist.getItem(itemId);
                  if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                      // Plain download uses the bound service when available, else a DOWNLOAD
                      // intent with AUTOPLAY false.
                      if (audioCacheService == null) {
                          Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item0.uri);
                          intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                          startService(intent);
                      } else {
                          audioCacheService.requestDownload(item0.uri);
                      }
                  }
              }
              break;
          }

          case MENU_CANCEL_DOWNLOAD:  {
              // Cancelling needs the bound cache service; without it the item is ignored.
              if (playlist != null && audioCacheService != null)
              {
                  AudioItem item0 = playlist.getItem(itemId);
                  if (item0 != null) {
                      audioCacheService.cancelDownload(item0.uri);
                  }
              }
              break;
          }

                case MENU_PLAY:
                case MENU_PLAY_ALTERNATE: {
                    // Both play entries start the chosen track through playTrack.
                    menuIndex = itemId;

                    playTrack(menuIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

        case MENU_PAUSE: {
            if (audioService != null && playlist != null)
            {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }

          case MENU_STOP: {
              if (audioService != null && playlist != null)
              {
                  boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                  if (isPlaying) {
                      audioService.playerType = 3;
                      audioService.setAutoStart(false);
                      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                      startService(intent);
                  }
              }
              break;
          }

          case MENU_RESET_PROGRESS: {
              boolean needRefresh = false;

              if (audioService != null && playlist != null)
              {
                  // For the playing track, playback is stopped before its progress is reset; for
                  // any other track only the saved progress is reset.
                  boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                  if (isPlaying) {
                      audioService.playerType = 3;
                      audioService.setAutoStart(false);
                      audioService.stopPlayback();
                      if (audioCacheService != null) {
                          audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                      }
                      needRefresh = true;
                  } else if (audioCacheService != null) {
                      // Without a bound cache service a non-playing track is left unchanged and no
                      // refresh happens.
                      audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                      needRefresh = true;
                  }

                  // The list is redrawn so the row shows the reset progress.
                  if (needRefresh) {
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
              }
              break;
          }

        case MENU_DELETE_DOWNLOAD: {
            if (playlist != null)
            {
                AudioItem item0 = playlist.getItem(itemId);
                if (item0 != null)
                {
                    // delete cached copy of the item

                    if (audioCacheService == null) {
                        // Without a bound cache service the delete request goes out as a DELETE
                        // intent.
                        Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item0.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCacheFile(item0.uri);
                    }
                }
            }
            break;
        }

          default: {
                itemHandled = super.onContextItemSelected(item);
                break;
            }
        }

    } else {
        // Items with id -1 come from menus not built by onCreateItemContextMenu.
        itemHandled = super.onContextItemSelected(item);
    }

        return (itemHandled);

  }

  /**
   * Adds entries only for a valid index, each with that index as its item id so
   * onContextItemSelected can find the track; the group id picks the action.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // add context menu items

    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);

      if (item != null) {
          menu.setHeaderTitle(item.title);

          // Track info is offered only when the item exists; a null item gets the generic header
          // and no info entry.
          menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

        // skip this feature if no telephony on this device

      if (this.ringtoneAllowed && this.isCellularPhone()) {
          // Ringtone needs both the flag and telephony; notification, alarm and share need only
          // their flags.
          menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationAllowed) {
            menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmAllowed) {
            menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

      if (shareAllowed) {
        menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Receivers
    //////////////////////////////////////////////////////////////////////////////////////////////

    //=============================================================================================
    // Class AudioServiceReceiver
    //---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service holds this activity's playlist. State changes
         * update the buttons, time and blinker and redraw the list; position and text changes
         * update the time and title; errors replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Checked first, so broadcasts about another screen's playlist never touch this
            // screen's controls.
            boolean playlistPlaying = isPlaylistPlaying();
            if (!playlistPlaying)
            {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; valueOf throws on
                // anything else.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);

                switch (audioState) {
                    // Preparing shows the new title, the pause button and a time of "0:00", and
                    // stops any pause blinking.
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets the seek bar and time, shows play, stops blinking and clears
                    // the title unless it is the no-track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing refreshes the whole control strip, which also restarts the
                    // once-a-second progress updates.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }

                }

                // The list is redrawn so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The time text is updated even without a seek bar; the position is formatted by
            // TimeFormatter.
            if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // A stopped service with a real title already showing gets a blank title
                        // rather than the service's text.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

                return;
            }

            if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A null error message leaves the current title unchanged.
            if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }


    //=============================================================================================
  // Class SetRingtoneReceiver
  //---------------------------------------------------------------------------------------------

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
      /**
       * Receives the two SetRingtoneService results and returns for both without changing the
       * screen.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        return;
      }

      if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action))
      {
        return;
      }
    }
  }

    // hands the new playlist to the audio service, keeping the current track where possible

    private void syncServicePlaylist(Playlist selectedPlaylist)
    {
        // When the service has no playlist, the new one is simply handed over. If the service's
        // playlist differs from the activity's and is not the same as the new one, the service
        // keeps its own. Otherwise the current track is carried over and the new playlist takes
        // the service's playback state.
        if (audioService != null && selectedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this compares the service's
                // playlist with the newly received one.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(selectedPlaylist)) {
                        return;
                    }
                    // The old current index is kept only while its item is still the service's
                    // current item.
                    int itemIndex = oldPlaylist.getCurrentIndex();
                    // Otherwise the service's current item is looked up in the new playlist, first
                    // by item and then by uri. For example, an item whose uri is at index 4 in the
                    // new list makes 4 current; a missing item gives -1.
                    if (itemIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = selectedPlaylist.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = selectedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (selectedPlaylist.isValidIndex(itemIndex)) {
                        selectedPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Copying the state lets rows and buttons show the same playback state as the
                // service.
                selectedPlaylist.playbackState = audioService.getState();
            }

            // The service is handed the playlist whether or not its old playlist existed.
            audioService.setPlaylist(selectedPlaylist);
            audioService.playerType = 3;
        }
    }

    //=============================================================================================
    // Class PlaylistManagerReceiver
    //---------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist with repeat off and the previous
         * shuffle mode, sync it with the service and redraw the list; LOADED also saves it and
         * refreshes the controls. NOT_LOADED starts an expansion, and an expanding error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one: true when the service had none or was playing the old
                // version.
                boolean needsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field changes, so the previous playlist's shuffle mode carries
                // over to the loaded one.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio100059_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Loaded playlists always start with repeat off, whatever mode was chosen
                    // before.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist may keep the current track; needsSync below then hands
                    // the playlist over again when the service was on the old version.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // When the service played the previous version, it now plays the loaded one,
                    // so indexes match the list.
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // A paused track restarts the time blinking, since the controls were just
                    // refreshed.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }

                }

                return;
            }

            // A missing or too-old file leads to rebuilding the playlist from resources.
            if ("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }

            if ("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, minus the save, which the expand request already
                // asked for with SAVE_AFTER_EXPANDING.
                boolean needsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio100059_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                } // newPlaylist != null

                // The spinner stops even when the manager returned no playlist.
                hideRefreshSpinner();
                return;
            }

            if ("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ixlevan.usarock.Radio100059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
  }

   /**
    * Background pass that brings each cached item's flag and state in line with the files on
    * storage and with what the player is doing, then reports whether anything changed so
    * onPostExecute can redraw the list. The services are read from the activity when the task
    * runs.
    */
   static class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    //============================================================================================
    // Class CacheSyncTask
    //--------------------------------------------------------------------------------------------

    Radio100059 radioActivity;
    /**
     * The playlist as it was when the cache service connected; a null playlist makes the task
     * return false without work.
     */
    Playlist playlist;


    @Override
    protected Object doInBackground(Object... args)
    {
        // Set whenever any cache record is changed; onPostExecute redraws only in that case.
        boolean changed = false;
        AudioService audioService = radioActivity.audioService;
        AudioCacheService audioCacheService = radioActivity.audioCacheService;

        if (playlist != null && audioCacheService != null)
        {

            // go down the list and bring the cache states in line with the files and the player

            boolean wifiFlag = (NetworkState.isStorageReady());
            // wifiFlag holds NetworkState.isStorageReady() and gates every file-existence check
            // below; networkFlag decides whether queued items are asked to download.
            boolean networkFlag = (NetworkState.isAvailable());

            if (audioService != null) {

                // sync to service instance if it exists

                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // When the service holds another playlist, AudioItem.empty() is compared instead,
                // and no item here is treated as current.
                AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i)
                {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only items with cache records are reconciled; the loop stops early once
                        // the task is cancelled.
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            boolean holdOnItem = cacheItem.flagged;

                            // An unflagged DOWNLOADED item is flagged when its file exists and
                            // reset to NONE when it does not.
                            if (!holdOnItem) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheItemExists = wifiFlag && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheItemExists) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            } else {
                                // A flagged item loses its flag when storage is not ready, it has
                                // no file name, or the file is gone.
                                if (!wifiFlag || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }

                            // if active and not current item, stop showing active

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With a network, QUEUED downloadable non-stream items are asked to
                            // download again; otherwise a PLAYING or STREAMING record that is not
                            // the service's current item is set to STOPPED.
                            if (!networkFlag || cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !isCurrentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                audioCacheService.requestDownload(item.uri);
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // player.
                        if (currentPlaylist && isCurrentItem) {

                            // mark the current item as playing, etc.
                            CacheItem.CacheState queueState;
                            if (audioService.isPlaying()) {
                                queueState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                queueState = CacheItem.CacheState.PAUSED;
                            } else {
                                // When the player is neither playing nor paused, the current
                                // item's record is left as it is.
                                continue;
                            }

                            audioCacheService.setItemStatus(uri, queueState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file and flag checks run; playback states
                // are left alone.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            boolean holdOnItem = cacheItem.flagged;
                            // Here existence is checked up front, and items needing no change are
                            // skipped with continue so changed stays false for them.
                            boolean cacheItemExists = wifiFlag && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!holdOnItem) {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheItemExists) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                if (cacheItemExists) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(uri, false);
                            }
                            changed = true;
                        }
                    }
                }
            }

        } else if (playlist != null) {
            AudioCacheService cacheService = radioActivity.audioCacheService;
        }

        return (changed);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // doInBackground returns a boxed boolean, so the cast always succeeds.
        Boolean changed = (Boolean) result;

        // A cancelled task makes no UI change, as onStop cancels it when the activity goes away.
        if (!isCancelled()) {
            if (changed && radioActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    }


    //=============================================================================================
  // Class AudioCacheServiceReceiver
  //---------------------------------------------------------------------------------------------

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
  }



    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void startPlaylistExpand()
    {
        // Built on the application context.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100059.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100059_PlaylistManager.class);

        // Folder, source, modes and id match the fixed playlist built in onCreate, except that no
        // resource arrays are attached here; the arrays go to the service as extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio100059/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The manager is given the built playlist before the service starts.
        Radio100059_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100059_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100059_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100059_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100059_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The expansion keeps running while the activity is recreated.
        startService(intent);  // use startService to survive rotation

        // Starts the spinner now, or requests it for when the menu is created.
        showRefreshSpinner();
    }

    private void refreshAdapter()
    {
        // Nothing happens before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100059));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        // need to do this when recreating adapters

        restoreListPosition();

        // Auto-play runs only with both a playlist and a bound service; otherwise playerConnection
        // does it when the service connects. A launch track index wins over the first-launch
        // default of track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean manualSync = playlist.isSameAs(audioService.getPlaylist());

                // Starts when the service is stopped, or paused on another playlist; a service
                // paused on this playlist is left paused for the user to resume.
                boolean autoStart = audioService.isStopped() || (audioService.isPaused() && !manualSync);

                if (autoStart)
                {
                    playTrack(autoPlayTrack);
                }
                // The launch request is used once even if no playback was started.
                autoPlayTrack = -1;  // one ask only
            } else {
                // Without a pending first-launch auto-play, the method stops here and leaves
                // autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }

                boolean manualSync = playlist.isSameAs(audioService.getPlaylist());

                boolean autoStart = audioService.isStopped() || (audioService.isPaused() && !manualSync);

                if (autoStart)
                {
                    playTrack(0);
                }
            }
            // Cleared after the first attempt so later refreshes never restart playback.
            autoPlayPending = false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // playlist manager
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylist()
    {
        // Asks the playlist manager to write the current playlist to PLAYLIST_FILENAME; completion
        // comes back as PLAYLIST_SAVED.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100059.PlaylistManager.action.SAVE", null, this, Radio100059_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager before the service starts.
        Radio100059_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);  // use startService to survive rotation
    }

  //============================================================================================
  // Class AudioServiceConnection
  //--------------------------------------------------------------------------------------------

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder wraps a reference to the service; get() may return null, which later checks
        // guard against.
        ServiceBinder wrapper = (ServiceBinder) service;
        audioService = (AudioService) wrapper.serviceReference.get();
        serviceBound = true;

        // Controls are refreshed first, then the blinker restarts if this playlist is paused.
        updatePlayerUi();

        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
        }

        // With a non-empty service playlist that is the same as this one, the activity adopts the
        // service's object so both share index and state; with none or an empty one, the service
        // is given this playlist.
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (playlist.isSameAs(servicePlaylist))
                {
                    // After this swap the list adapter must show the same object, so it is updated
                    // too.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // A service with no usable playlist gets this one without auto-start.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }

            // Same auto-play rule as refreshAdapter: launch track first, otherwise track 0 on
            // first launch, each attempted once.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;  // one ask only
                autoPlayPending = false;
                return;
            }

            // Reached only without a launch track.
            if (autoPlayPending) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                    playTrack(0);
                }
                autoPlayPending = false;  // one ask only
            }
        } // playlist != null && audioService != null
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Called when the service process goes away unexpectedly; audioService is kept, so later
        // calls still use the old reference.
        serviceBound = false;
    }
  };

  //============================================================================================
  // Class AudioCacheServiceConnection
  //--------------------------------------------------------------------------------------------

  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Called when the cache service binds; it names the shared and per-activity cache files and
      // starts a sync of this playlist.
      ServiceBinder wrapper = (ServiceBinder) service;
        audioCacheService = (AudioCacheService) wrapper.serviceReference.get();
      cacheServiceBound = true;

        // The shared cache file is selected before this activity's own cache file is merged into
        // it.
        audioCacheService.switchCacheFile("audio_cache.dat");

        audioCacheService.mergeCacheFile("Radio100059_cache.dat");
        // The task takes the playlist as it is now; a null playlist makes the sync return false.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radioActivity = Radio100059.this;
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };


    // blinks the elapsed time while paused

    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time text between visible and invisible; the tick rate
                    // is set inside BlinkTimer.
                    if(timeCurrentView != null) {
                        timeCurrentView.setVisibility(progressVisible ? View.VISIBLE: View.INVISIBLE);
                        progressVisible = !progressVisible;
                    }
                }
            }
    );

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Refreshes the seek bar and time from the service and queues itself again 1000 ms
            // later while playing; once playback stops it is no longer re-queued. It is queued on
            // the seek bar when one exists, otherwise on the time view.
            if (audioService != null)
            {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" in place of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio100059.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio100059.this.setTimeText("0:00");
                    }
                    // Re-queuing only while playing means a pause or stop ends the loop on its
                    // own.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);  // trigger at next second
                    }
                    return;
                } else {
                    // Without a seek bar only the time text is updated, on the time view's queue.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio100059.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio100059.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);  // trigger at next second
                    }
                }
            }
        }
    };

    private void updatePlayerUi()
    {
        // Updates only when the service holds this activity's playlist. With a track it sets title
        // and time and restarts progress updates; without one the time shows "0:00".
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack()) {
                // The title is set only when no view is cached, that is on the first update after
                // playTrack or onStop cleared it; later titles arrive as broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Any queued update is removed before posting, so repeated calls never run two
                // update loops.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);  // run at next second
                }
            } else {
                setTimeText("0:00");

            }

            // The buttons follow the service's playing state for every call that reaches this
            // point.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist that isSameAs this one, whether playing, paused
        // or stopped.
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return (isPlaying);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so access is assumed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularPhone()
    {
        // Devices without a telephony service count as phones; PHONE_TYPE_NONE marks a device with
        // no phone radio.
        boolean isCellularPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null) {
            int deviceType = telephony.getPhoneType();
            isCellularPhone = deviceType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return (isCellularPhone);
    }

    private static boolean isExternalStorageMounted()
    {
        String storage_status;
        storage_status = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storage_status);

        return (storageAvailable);
    }

    private static String getAnalyticsEventName()
    {
        // Lowercasing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    private void showRefreshSpinner()
    {
        // With the menu item present, expanding its action view shows the spinner; without it, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag keeps onCreateOptionsMenu from starting the spinner again.
        refreshSpinning = false;
    }

    private void restoreListPosition()
    {
        // Scrolls to the row saved by saveListPosition, or the top when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other index starts
        // that track.
        if (index < 0) {
          return;
        }
          playTrack(index);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
    }
}
