/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, next and previous intents and redrawing the title, elapsed time
 * and buttons from its local broadcasts. onStart binds the audio and cache services and registers
 * the receivers, and onStop unbinds and unregisters them, so user actions check audioService and
 * cacheService for null. The playlist comes from resource arrays or, when expandable, from
 * Radio100063_PlaylistManager, which loads, expands and saves it and answers through broadcasts.
 * Row context menus also fetch track info, share text, manage cached downloads and set sounds
 * after permission prompts.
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
 * The activity is its own click, row-click and row context-menu listener; refreshPlaylistView
 * passes `this` three times to the PlaylistAdapter constructor, so row taps arrive in onItemClick
 * and menu building in onCreateItemContextMenu.
 */
public class Radio100063 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /** the maximum age of a previously-saved playlist */
    static final long PLAYLIST_MAX_AGE = (DateUtils.DAY_IN_MILLIS) * 1;
    /* the filename to use when saving the playlist */
    private static final String PLAYLIST_RESTORE_FILENAME = "Radio100063_playlist.json";
    /**
     * Assigned as the builder's folder both when onCreate builds the playlist from resources and
     * when expandPlaylist prepares the template handed to the playlist manager.
     */
    private static final String PLAYLIST_CLASS_NAME_KEY = "Radio100063/radio_playlist_19";
    /**
     * Codes 1 to 3 serve both as the runtime-permission request code and as the key that picks the
     * RingtoneManager type in requestStorageAndSetSound and onRequestPermissionsResult, so each
     * must stay distinct and must not collide with 50.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches on it to continue with the storage step.
     */
    private static final int REQUEST_CODE_SYSTEM_WRITE_SETTINGS = 50;

    /** the player type passed to the AudioService */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Managed-dialog ids used with showDialog and removeDialog: DIALOG_GETTING_TRACK_INFO shows a
     * spinner and, in onPrepareDialog, starts the metadata fetch; DIALOG_TRACK_INFO then displays
     * the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /* context menu groups */
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * A context menu item carries the action in its group id and the list position in its item id
     * (see onCreateItemContextMenu), so onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_CACHE_START = 12;
    private static final int MENU_CACHE_STOP = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_CACHE_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_CACHE_DELETE = 19;

    /**
     * Both extras are read in onCreate only when there is no saved state, so recreating the
     * activity does not replay an auto-play request.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /** preference key used to save/restore the play list scroll position */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Written by saveListState next to the list index, under the activity's own preferences.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /** tracks current device rotation */
    private int displayRotation = -1;
    /** the color associated with the toolbar */
    private int toolbarColor;
    /** the color to use for text in the toolbar */
    private int primaryColor = -536870913;
    /** the color to use for accents in the toolbar */
    private int accentColor = -536870913;
    /** tags the recycler view */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position in restoreListPosition and to find the first fully
     * visible row in saveListState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Nulled in onStop and looked up again lazily by resetProgress; progressUpdater and the
     * position broadcast branch on whether it is present.
     */
    private SeekBar seekBar;
    /** the text widget showing the time elapsed */
    private TextView currentTimeView;
    /** the text widget showing the title */
    private TextView trackTitleView;
    /**
     * The three control buttons are looked up lazily, so onCreate and updatePlayPauseButtons only
     * call findViewById when the field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /** the default album art resource identified */
    int defaultArtRes = -1;
    /** the request code to identify the request when getting permissions */
    private int pendingRequestCode = -1;
    /** the list position of the track in a pending ringtone change */
    private int pendingRingtoneType = -1;
    /** the player mode used to determine whether streaming or podcast mode is in effect */
    private PlayerType playerMode = PlayerType.STREAM;

    /** the toast used when showing a short-interval, bottom-of-screen message */
    private Toast toast = null;
    /** the current playlist object */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    /** true if the playlist expanded from asset files can be refreshed */
    private boolean playlistExpandable;
    /** true if the current playlist should be refreshed */
    private boolean needRefresh;
    /** the metadata scan task to get information about a track */
    TrackInfoTask metadataTask;
    /** the audio item being expanded while getting the title */
    AudioItem pendingTrackItem;
    /** indicates whether the track info is shown or not */
    boolean showingTrackInfo;
    /**
     * isNewHtml treats a stream uri equal to this value as already fetched, so onPrepareDialog
     * then shows track info with StreamStatus.empty() instead of starting a StreamInfoTask; the
     * value is saved and restored under the key "LastBad7Html".
     */
    volatile String lastLoadedHtml;
    /**
     * These fields are the track info dialog's model: showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** the scroll position of the track info dialog */
    int trackInfoScrollY;
    /** the view used in the track info dialog */
    private View trackInfoView;
    /** the receiver used to listen to AudioService state changes */
    private AudioServiceReceiver audioServiceReceiver;
    /** the receiver used to listen to SetRingtoneService results */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** the receiver used to listen to PlaylistManagerService state changes */
    private PlaylistManagerReceiver playlistReceiver;
    /** the local broadcast manager used to register the receivers */
    private LocalBroadcastManager broadcastManager;
    /** the task that syncs the cache state with the playlist */
    private CacheSyncTask syncTask;
    /** the AudioService used to play audio files */
    private AudioService audioService;
    /**
     * cacheBound is set from the bindService result in onStart, set again when the connection
     * arrives, and cleared in onStop, which also drops cacheService so later calls fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /** the status text shown as the track title */
    private String statusText;

    /**
     * Set by showRefreshItem when the refresh menu item does not exist yet; onCreateOptionsMenu
     * starts the animation once the item is created, and the flag survives recreation through the
     * saved state.
     */
    private boolean progressWhenReady;
    /** true if the first track should be played once the playlist is ready */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    /**
     * With ringtone, notification and alarm items off and sharing on, onCreateItemContextMenu adds
     * only the track-info and share entries, and onContextItemSelected ignores the sound groups.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * serviceBound is set when the AudioService connection arrives; serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind twice while a connection is still
     * pending, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /** pending auto-play track index */
    private int pendingAutoPlayTrack = -1;
    /**
     * Flipped on each blinker tick; starting from false, the first tick hides the elapsed time and
     * the next shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here, such as the track
     * info display, run on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Held from onCreateOptionsMenu so the refresh action view can be expanded and collapsed
     * later; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;

    /** the result of binding to the AudioService */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference; audioService is checked for null
            // below before the playlist is synchronised.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // If the service is already paused on this playlist when the activity reconnects, the
            // elapsed time starts blinking at once instead of waiting for the next state
            // broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startProgressBlinker();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service holds the same list, its object replaces ours so both sides
                    // share one playlist and index changes made by the service show in the
                    // adapter; a service with no or an empty playlist instead receives ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        /* use the service's copy of this playlist */
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }
                // A track may be started only if the service is stopped, or paused on a different
                // playlist; a track that is playing, or paused on this list, is left alone. For
                // example, paused on another radio's list gives canPlay true.
                final boolean canPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the launch intent takes precedence over the plain
                // auto-play of track 0; both flags are cleared even when nothing plays, so a later
                // reconnection does not try again.
                if (pendingAutoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** the result of binding to the AudioCacheService */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The cache file is switched to the shared file and this screen's file merged into it
            // before the sync task starts, so the task reconciles items against the combined
            // cache.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100063_cache.dat");
            // The task gets a snapshot of the current playlist; if the playlist is still being
            // loaded and is null, doInBackground does nothing and returns false.
            syncTask = new CacheSyncTask();
            syncTask.radio = Radio100063.this;
            syncTask.currentPlaylist = playlist;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /** the progressbar blinker, toggles the elapsed time while paused */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles visibility rather than text, so the last formatted time stays in
            // the view while it blinks; stopProgressBlinker makes it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** periodically refreshes the playback position while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report, so the text falls
                    // back to "0:00"; otherwise the position is formatted for display.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself once a second only while the service is playing,
                    // so the chain ends by itself after a pause or stop; onStop also removes it
                    // from currentTimeView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the time is still updated, and the repost goes through
                    // currentTimeView, which setCurrentTimeText has just looked up.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Constructs a description of a track used to update the current status
     *
     * @param item the AudioItem describing the track
     * @return the description
     */
    private String describeTrack(AudioItem item) {
        String status = "";
        // A null item, or one with neither title nor uri, gives an empty string, so the callers
        // fall back to the default title.
        if (item != null) {
            // Only non-empty metadata joins the parenthesised list, in album, artist, year order.
            // For example title "Song", album "", artist "Band", year "1999" gives "Song (Band,
            // 1999)"; with all three empty the title stays bare.
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
              /* if the title is known, then get the other metadata */
                String album = item.album;
                String artist = item.artist;
                String desc = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasDesc = ((desc != null) && (desc.length() > 0));
              /* title exists, build description: title (album, artist, description) */
                if (hasAlbum || hasArtist || hasDesc) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDesc) {
                            title += ", " + desc;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDesc) {
                            title += ", " + desc;
                        }
                    } else if (hasDesc) {
                        title += desc;
                    }
                  /* close the parenthesis */
                    title += ")";
                }
              /* if share link should be included, append the track url */
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                status = title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                status = item.uri;
            }
        }
        // The built text is wrapped in the listening_to format string; an empty result is returned
        // as is, so callers can detect it and use their own fallback.
        return (status.length() > 0) ? getString(R.string.listening_to, status) : "";

    }

    /**
     * Requests the storage permission if needed, then sets the sound.
     *
     * @param requestCode identifies the kind of sound to set
     * @param position    the list position of the track
     */
    private void requestStorageAndSetSound(final int requestCode, final int position) {
      /* store info in instance fields */
        pendingRequestCode = requestCode;
        // The request code and position are stored because the rationale dialog and the permission
        // result both arrive later and need them; every outcome resets them to -1.
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown first only when the system says one is due; otherwise
            // the permission is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              /* show AlertDialog with the reason for the request */
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            /**
                             * Handles when the user dismisses the permission
                             * request dialog box.
                             *
                             * @param dialog the parent dialog of the button that
                             *               was clicked
                             * @param which  the button that was clicked
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // showPermissionDialog wires OK and Cancel to this one listener,
                                // so the button id decides between requesting the permission and
                                // dropping the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                      /* OK button, request the WRITE_EXTERNAL_STORAGE permission */
                                        ActivityCompat.requestPermissions(Radio100063.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                      /* cancel button, just cancel and clean up */
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            /**
                             * Handles when the user presses the Back button
                             * when asked for a permission.
                             *
                             * @param dialog the canceled dialog box
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Back or a tap outside the dialog cancels it, which must clear
                                // the pending values like the Cancel button does.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
              /* request the WRITE_EXTERNAL_STORAGE permission (no AlertDialog is shown) */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
          /* WRITE_EXTERNAL_STORAGE permission is already granted */
            switch (requestCode) {
                // With storage access already granted, the request code maps straight to a
                // RingtoneManager type and the sound is set at once, without waiting for a
                // callback.
                case REQUEST_CODE_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Starts the PlaylistManager service to load the playlist using a saved
     * file under the default name.
     *
     * @param timestamp the age in milliseconds within which the file is
     *                  considered valid; to force a reload, pass zero
     */
    private void startPlaylistLoad(long timestamp) {

        // PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the loaded playlist,
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist. The max age limits how old the saved
        // file may be; zero forces a reload.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100063.PlaylistManager.action.LOAD", null,
                this, Radio100063_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_RESTORE_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", timestamp);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the item on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Clearing these first means the spinner's cancel listener, which acts only while
        // metadataTask is set, does nothing once results exist, and onSaveInstanceState stops
        // saving a pending item.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String status;
                            // removeDialog discards the spinner entirely, so the next showDialog
                            // for it builds a fresh one and onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String sep = System.getProperty("line.separator");
                            String empty = "";
                            // != compares identity, so only the very object returned by
                            // StreamStatus.empty() counts as "no data". Any other StreamStatus is
                            // treated as filled in.
                            if ((info != null) && (info != StreamStatus.empty())) {
                                // A known song title is added under the station title after a
                                // blank line; for example station "Rock FM" and song "Band - Song"
                                // give "Rock FM", an empty line, then "Band - Song".
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // info.online selects the online or offline label, followed by one
                                // line each for current and unique listeners, peak, maximum and
                                // bitrate, joined with the platform line separator.
                                status = getString((info.online != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                status = empty;
                            }
                            trackInfoShoutcast = status;
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // sections; the scroll offset returns to 0 so a new description starts
                            // at the top.
                            trackInfoArtist = empty;
                            trackInfoAlbum = empty;
                            trackInfoYear = empty;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog leads to onPrepareDialog, which copies the fields just
                            // set into the dialog views.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    @Override  // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override  // AndromoActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100063_activity_title);
    }

    @Override  // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override  // AndromoActivity
    public String[] getParentClassNamesArray() {
        // The parent screens this activity can navigate up to come from the activity_000_classes
        // string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override  // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override  // AndromoActivity
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override  // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen: if writing is now allowed and a request is
            // still pending, the flow continues to the storage permission step; otherwise the
            // pending request is dropped. Every result still reaches super.
            case REQUEST_CODE_SYSTEM_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                        requestStorageAndSetSound(pendingRequestCode, pendingRingtoneType);
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Intercepts taps on the system back button.
     */
    @Override  // Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();
            // Play first hands this playlist to the service, so the TRACK_INDEX extra, the
            // playlist's current index or 0 without a playlist, refers to this list rather than
            // whatever the service held before.
            if (i == R.id.play) {
                if (audioService != null) {
                /* let the player handle it if the service is available */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
            /* let the player handle it if the service is available */
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                /* stop the player if active */
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the list is redrawn so the highlighted
                // row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (i == R.id.next) {
                // Mirrors previous: the service advances its own track, or the local playlist
                // advances with a MANUAL reason and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with its own toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (i == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF, so the first tap turns on single-track
                // repeat.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onCreateItemContextMenu; -1 marks an item
        // that is not tied to a row and is passed to super.
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            // Track info is handled in the else branch below, so every other group goes through
            // this switch.
            if (menuGroup != MENU_TRACK_INFO) {
                switch (menuGroup) {
                    case MENU_SET_AS_RINGTONE:
                        // Each sound action checks its show flag again, then takes the two
                        // permission steps in order: write settings first, storage second.
                        if (showRingtoneItem) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(REQUEST_CODE_SET_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                            }
                        }
                        break;
                    case MENU_SET_AS_NOTIFICATION_SOUND:
                        if (showNotificationItem) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(REQUEST_CODE_SET_NOTIFICATION, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                            }
                        }
                        break;
                    case MENU_SET_AS_ALARM:
                        if (showAlarmItem) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(REQUEST_CODE_SET_ALARM, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                            }
                        }
                        break;
                    case MENU_SHARE:
                    /* action to share current track link */
                        if (showShareItem) {
                            Intent intent = null;
                            String status;
                            if (playlist != null) {
                                AudioItem currItem = playlist.getItem(position);
                                if (currItem != null) {
                                    status = describeTrack(currItem);
                                /* if no status was generated, just use the default title */
                                    if (status.length() == 0) {
                                        status = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultArtRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                                } else {
                                    Toast.makeText(Radio100063.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            } else {
                                Toast.makeText(Radio100063.this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            if (intent != null) startActivity(intent);
                        }
                        break;
                    case MENU_CACHE_PLAY_AFTER_DOWNLOAD:
                    /* download the item to cache and play it when the download completes */
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(position);
                            // Only downloadable, non-live items are cached; live streams and other
                            // items fall through with no message.
                            if ((downloadItem != null) &&
                                    downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                // A fresh request code from RequestCodes.next() keeps this
                                // PendingIntent distinct from earlier ones, since the platform
                                // treats pending intents with equal request codes and equal
                                // intents as the same token.
                                int code = RequestCodes.next();
                                Playlist currPlaylist = playlist;
                                String itemTitle = downloadItem.title;
                                Intent intent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                                if (currPlaylist != null) {
                                    intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currPlaylist.id);
                                }
                                intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio100063_PlaylistManager.getActionPrefix());
                                if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                    intent.putExtra("com.ixlevan.usarock.extra.TITLE", itemTitle);
                                }
                                /* the playlist is loaded before the play intent is handled */
                                Intent loadIntent = Radio100063_PlaylistManager.createLoadIntent(this, PLAYLIST_RESTORE_FILENAME);
                                intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, code, intent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service gets the download call directly;
                                    // otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying the uri, the auto-play flag and the pending
                                    // play intent.
                                    if (cacheService != null) {
                                        cacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_CACHE_START:
                    /* download the corresponding item to cache */
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(position);
                            if ((downloadItem != null) &&
                                    downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                // Without a bound cache service the download is requested by
                                // starting AudioCacheService with auto-play off; with one,
                                // requestDownload is called directly.
                                if (cacheService == null) {
                                /* service is not bound, so start it with the request */
                                    Intent downloadIntent =
                                            new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.requestDownload(downloadItem.uri);
                                }
                            }
                        }
                        break;
                    case MENU_CACHE_STOP:
                    /* stop downloading the corresponding item to cache */
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem downloadItem = playlist.getItem(position);
                            if (downloadItem != null) {
                                cacheService.cancelDownload(downloadItem.uri);
                            }
                        }
                        break;
                    case MENU_PLAY:
                    // Playing a cached item and playing from the menu take the same path as
                    // tapping the row.
                    case MENU_CACHE_PLAY:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case MENU_PAUSE:
                        // Pause and stop act only when the service holds this playlist and the
                        // menu row is its current track, so another row's menu cannot interrupt
                        // what is playing.
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            Intent pauseTrackIntent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(pauseTrackIntent);
                        }
                        break;
                    case MENU_STOP:
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            Intent stopTrackIntent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(stopTrackIntent);
                        }
                        break;
                    case MENU_RESET:
                    /* reset track to starting position */
                        if ((audioService != null) && (playlist != null)) {
                            // Reset on the playing track stops playback and clears its saved
                            // progress; on any other row it only clears progress, which needs the
                            // cache service. For example, with no cache service and another row
                            // chosen, changed becomes false and the list is not redrawn.
                            boolean changed = true;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(position), 0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            } else {
                                changed = false;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case MENU_CACHE_DELETE:
                    /* delete the cache file for the corresponding track */
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(position);
                            if (downloadItem != null) {
                                // Deleting works with or without a bound cache service: a DELETE
                                // intent carries the uri when unbound, deleteCacheFile is called
                                // directly when bound.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", downloadItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCacheFile(downloadItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                    /* pass up any unhandled events to base class */
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
            /* action to show track information */
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Every group handled above, including one whose show flag is off, counts as consumed.
            return true;
        }
      /* this is a menu group header item */
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
      /* open a local broadcast manager */
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100063_activity_title);
        // The stub is given the radio controls layout and inflated here, before the play, pause
        // and stop buttons are looked up, since those views live in the inflated layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the content layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtRes == -1) {
            defaultArtRes = DefaultTitles.getDefaultIndex(this);
        }
        boolean reloadPlaylist = false;
        // A track info dialog that was showing, or a fetch that was pending, sets reloadPlaylist,
        // which later forces a fresh playlist load with a max age of 0.
        if (savedInstanceState != null) {
            // restore field values from saved state
            reloadPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reloadPlaylist;
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                reloadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, before any service
            // connection or broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Auto-play extras are read only on a fresh start, since after recreation they would start
        // the track a second time.
        if ((intent != null) && (savedInstanceState == null)) {
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Plain auto-play of track 0 applies only to a fresh launch that did not come from the
        // notification; for example, a rotation or a notification tap leaves it false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        /* check whether the playlist got interrupted while loading */
        if (!Radio100063_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are restored asynchronously from the saved file, and the
            // refresh action is offered for them; other playlists are built synchronously from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100063_track_types, R.array.Radio100063_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                /* restore the playlist asynchronously */
                long maxAge = (showingTrackInfo || reloadPlaylist) ? 0 : PLAYLIST_MAX_AGE;
                startPlaylistLoad(maxAge);
            } else {
                /* build the playlist from the resource arrays */
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_CLASS_NAME_KEY;
                Playlist.PlaylistExpander built = builder.withResources(
                        this,
                        R.array.Radio100063_track_files,
                        R.array.Radio100063_track_titles,
                        R.array.Radio100063_track_descriptions,
                        R.array.Radio100063_track_types
                );
                // The resource-built playlist gets the class name as its id, which the
                // service-side isSameAs comparisons then use to recognise it.
                built.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point both playlist and audioService are still null in a new instance,
                // since binding starts in onStart, so getPlaylistMode returns SEQUENTIAL here.
                built.shuffleMode = getPlaylistMode();
                built.repeatMode = Playlist.RepeatMode.OFF;
                built.id = this.getClass().getName();
                playlist = built.build();
                // Binding the adapter now lets the resource-built list appear at once, without
                // waiting for any broadcast.
                refreshPlaylistView();
            }
        } else {
            /* if this is the first start, assume refresh is needed */
            if (savedInstanceState == null) {
                // When a load or expansion is already running, a fresh start recomputes the
                // expandable flag; after recreation the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio100063_track_types,
                        R.array.Radio100063_track_files
                );
            }
            /* animate the refresh if it's still expanding */
            if (Radio100063_PlaylistManager.isExpanding(this)) {
                // If an expansion is still running, the refresh animation is requested; with no
                // menu yet it is deferred through progressWhenReady.
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    /* initialize the display rotation */
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette colour yet, so the controls are tinted from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
          /* the track info dialog box */
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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

            case DIALOG_GETTING_TRACK_INFO:
                /* show a progress indicator */
                final ProgressDialog progressDialog = new ProgressDialog(this);
                // The spinner has no buttons; it ends when showTrackInfo or the error runnable
                // removes it, or when the user cancels it.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            /**
                             * Handles when the user cancels the track info request.
                             *
                             * @param dialog the dialog box to be canceled
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Cancelling stops the running fetch with interruption and drops
                                // the pending item, so no result dialog follows; with no task
                                // running, the cancel is only a dismissal.
                                if (metadataTask != null) {
                                /* cancel the AsyncTask then reset all pending fields and hide the dialog */
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its share icon; when sharing is off the
        // item is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for refreshable playlists; a deferred animation request from
        // showRefreshItem is carried out as soon as the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same container onCreate uses.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
    /* destroy the track metadata retriever */
        if (metadataTask != null) {
            // A metadata fetch still running is cancelled and the blinker stopped, so neither
            // touches the activity after it is destroyed.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (progressBlinker != null)
            progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    /* handle item selection */
        boolean handled = true;
        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition puts the
                // list back where it was when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one they are passed on to super.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.share:
                String message = "";
                // Share text prefers the service's now-playing text, unless it equals the no_track
                // string, plus the uri of a remote current item; without a track it describes this
                // playlist's current item. For example an empty text and a local item give the
                // default title.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String currSongName = audioService.getNowPlayingText();
                    if ((currSongName != null) &&
                            (currSongName.length() > 0) &&
                            !currSongName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currSongName);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if ((currItem != null) && currItem.isRemote()) {
                        /* some things in it already, so add a space */
                        if (message.length() > 0) message += " ";
                        message += currItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String shareText = (message.length() == 0) ?
                        getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultArtRes)) :
                        message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stopping needs a connected service, like the stop button.
                if (audioService != null) {
                    Intent sendIntent =
                            new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(sendIntent);
                }
                break;
            default:
                handled = false;
        }
        /* pass up this unhandled event */
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving here means every departure, including rotation, records the scroll index,
        // playback state and current track in the activity's preferences.
        super.onPause();
      /* save the playlist position */
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The track info sections each hide their heading, divider line and text together when the
        // value is empty, so an empty field leaves no blank block behind.
        super.onPrepareDialog(id, dialog);
        switch (id) {
          /* the track info dialog box */
            case DIALOG_TRACK_INFO:
            /* populate the dialog box with the track info fields */
                if (showingTrackInfo && (trackInfoView != null)) {
              /* title */
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title text instead of an
                    // empty line.
                    if (titleView != null) {
                        titleView.setText(
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
              /* artist */
                    View artistHdrView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist is shown only when non-empty; showTrackInfo blanks it, so for live
                    // streams this section stays hidden.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHdrView != null)
                            artistHdrView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHdrView != null)
                            artistHdrView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
              /* album */
                    View albumHdrView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    // Album follows the same show-or-hide rule as artist.
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHdrView != null)
                            albumHdrView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHdrView != null)
                            albumHdrView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
              /* year */
                    View yearHdrView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    // Year follows the same show-or-hide rule; showTrackInfo also blanks it.
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHdrView != null)
                            yearHdrView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHdrView != null)
                            yearHdrView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
              /* shoutcast */
                    View scHdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section holds the listener and bitrate summary built by showTrackInfo;
                    // StreamStatus.empty() leaves it blank and therefore hidden.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (scHdrView != null)
                            scHdrView.setVisibility(View.VISIBLE);
                        if (scLineView != null)
                            scLineView.setVisibility(View.VISIBLE);
                        if (scView != null) {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHdrView != null)
                            scHdrView.setVisibility(View.GONE);
                        if (scLineView != null)
                            scLineView.setVisibility(View.GONE);
                        if (scView != null)
                            scView.setVisibility(View.GONE);
                    }
              /* description */
                    View deHdrView = trackInfoView.findViewById(R.id.description_heading);
                    View deLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView deView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores a scroll position, since it is the one
                    // that can be long.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (deHdrView != null)
                            deHdrView.setVisibility(View.VISIBLE);
                        if (deLineView != null)
                            deLineView.setVisibility(View.VISIBLE);
                        if (deView != null) {
                            deView.setText(trackInfoDescription);
                            deView.setVisibility(View.VISIBLE);
                            /* scroll to the previous position */
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling before layout would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (deHdrView != null)
                            deHdrView.setVisibility(View.GONE);
                        if (deLineView != null)
                            deLineView.setVisibility(View.GONE);
                        if (deView != null)
                            deView.setVisibility(View.GONE);
                    }
                }
                break;
            // The fetch starts here rather than when the menu item is chosen, so it runs whenever
            // this dialog is prepared for the pending item.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams query the stream status; other items get a file metadata scan,
                    // from the assets when the item is an asset and over the network otherwise.
                    if (audioItem.type.isLiveStream()) {
                        // A stream uri already loaded skips the network query and shows the dialog
                        // at once with StreamStatus.empty(), so only title and description appear.
                        if (isNewHtml(audioItem.uri)) {
                            /* retrieve the stream metadata in the background */
                            pendingTrackItem = audioItem;
                            // The listener holds the activity and the item so the result can be
                            // routed back to this screen.
                            final RemoteTrackInfoTask.ResultListener callback = new Radio100063StreamStatusListener(this, audioItem);
                            StreamInfoTask newTask = new StreamInfoTask(callback);
                            /* cache the task so it can be canceled */
                            metadataTask = newTask;
                            newTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    } else {
                        /* it's a local file or a remote file, do a metadata scan */
                        pendingTrackItem = audioItem;
                        final TrackInfoCallback callback = new Radio100063TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask newTask = new AssetInfoTask(callback);
                            /* cache the task so it can be canceled */
                            metadataTask = newTask;
                            try {
                                // Asset items are opened relative to the playlist folder when one
                                // is set; for example folder "F" and uri "a.mp3" open "F/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String path = audioItem.uri, folderName = (playlist != null) ? playlist.folder : null;
                                if ((folderName != null) && (!"".equals(folderName))) {
                                    path = folderName + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                newTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100063ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Remote files are scanned from their uri by a RemoteInfoTask, which
                            // can be cancelled like the other tasks.
                            RemoteInfoTask newTask = new RemoteInfoTask(callback);
                            /* cache the task so it can be canceled */
                            metadataTask = newTask;
                            newTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    /* nothing to retrieve; hide the dialog */
                    handler.post(new Radio100063TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The handler for the request permissions callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The position saved by requestStorageAndSetSound is used here because the permission
        // callback carries only the request code. For example, a granted notification request for
        // row 4 calls startSetRingtone(4, TYPE_NOTIFICATION); a denied or cancelled one, with
        // empty results, sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
            /* if request is cancelled, the result arrays are empty. */
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override  // Activity
    protected void onRestart() {
        super.onRestart();
        // On returning from the background, the manager's saved status decides the refresh:
        // EXPANDED expands again, SAVED reloads the saved file if it is at most a day old, and any
        // other status leaves the playlist alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Radio100063_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE); /* age in millisecs */
            }
        }
    }

    @Override  // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override  // Activity
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override  // Activity
    public void onSaveInstanceState(Bundle outSaveState) {
        // The keys written here mirror the ones onCreate reads; the pending item is stored only
        // when a fetch is in progress.
        super.onSaveInstanceState(outSaveState);
        if (pendingTrackItem != null) {
            outSaveState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outSaveState.putString("LastBad7Html", lastLoadedHtml);
        outSaveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise no offset is
        // stored and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outSaveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outSaveState.putString("TrackInfoTitle", trackInfoTitle);
        outSaveState.putString("TrackInfoAlbum", trackInfoAlbum);
        outSaveState.putString("TrackInfoArtist", trackInfoArtist);
        outSaveState.putString("TrackInfoYear", trackInfoYear);
        outSaveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outSaveState.putString("TrackInfoDescription", trackInfoDescription);
        outSaveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outSaveState.putBoolean("NeedRefreshAction", needRefresh);
        outSaveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outSaveState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start, so a change made elsewhere applies
        // when the screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START intent with the radio player type is used only for binding, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.ixlevan.usarock.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(startIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind leaves it false and the
            // next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only while its field is
        // null; onStop unregisters it and nulls the field, keeping registrations paired.
        if (audioServiceReceiver == null) {
        /* start listening to AudioService broadcasts */
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
        /* start listening to SetRingtoneService broadcasts */
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
        /* start listening to PlaylistManagerService broadcasts */
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // On a first start audioService is still null, so this does nothing until
        // onServiceConnected calls it again.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Radio100063_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        /* cancel the cache sync task */
        if (syncTask != null) {
            // The sync task is cancelled before the cache service is unbound, so its loop stops at
            // the next item instead of working against a dropped service.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds a completed or pending connection. Clearing serviceBindRequested lets the next
        // onStart bind again.
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind requested but not yet connected; clearing both flags
            // lets the next onStart bind again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            // Removing the updater ends the once-a-second refresh while the screen is stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping these view references makes them be looked up again, and a null trackTitleView
        // lets updateNowPlayingUi rewrite the title after the next connection.
        trackTitleView = null;
        seekBar = null;
        // Hiding the refresh animation also clears any deferred request, so it does not restart on
        // its own.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contentSwatch) {
    /* apply the palette colors to the player panel */
        if (swatch != -1) {
            // The palette colour becomes the player panel's background, and the content swatch
            // tints the controls through applyToolbarTheme.
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(contentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the shared audio layout; the radio controls are added into its stub in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the shuffle mode to use for the playlist: the playlist's, else the service's, else
     * sequential.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The fallback order matters early on: before the playlist exists the service's mode is
        // used, and with neither present the result is SEQUENTIAL.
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

    /**
     * Convenience method to return the shared preferences object that holds AudioActivity state.
     *
     * @return the object holding the AudioActivity preferences
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat choices are stored here under PLAYLIST_MODE and REPEAT_MODE,
        // separately from the per-activity list position prefs.
        return this.getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // Produces the lower-cased event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
    /* set the current playlist to expand */
        Intent intent = new Intent("com.ixlevan.usarock.Radio100063.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100063_PlaylistManager.class);
        // The manager receives an empty template carrying folder, id, source and modes; it fills
        // it from the resource arrays whose ids travel in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_CLASS_NAME_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio100063_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100063_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100063_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100063_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100063_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_RESTORE_FILENAME);
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as PLAYLIST_EXPANDED, whose handler reads the playlist from the
        // manager and collapses the refresh animation.
        startService(intent);
    /* show the animated refresh item while expanding */
        showRefreshItem();

    }

    /**
     * Called by RecyclerView when an item is clicked.
     *
     * @param position the list position to which the user clicked
     */
    @Override
    public void onItemClick(int position) {

      /* ignore invalid positions */
        if (position < 0) {
            // Negative positions, such as a row no longer in the adapter, are ignored.
            return;
        }
        // A tap plays the row through playTrack, which also moves the playlist's current index.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Called by RecyclerView when a context menu is needed.
     *
     * @param menu the context menu to populate
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no items at all; a valid position whose item is null
        // still gets a generic header and the enabled actions.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is added only when the item exists, with the position
                // stored as the item id for onContextItemSelected.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without a phone radio never
            // offer it.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(MENU_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(MENU_SET_AS_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refreshes the playlist view in response to a broadcast intent.
     */
    private void refreshPlaylistView() {
        // Broadcasts can arrive before the view exists, so a missing recycler view ends the call
        // early.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the activity as all three listeners; later calls
        // only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            /* if the list hasn't been bound yet */
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100063);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            /* simply update the contents with the new playlist */
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play runs here only when both the playlist and the service are present; otherwise
        // the pending flags remain for onServiceConnected to handle.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean sameAsCurrent = playlist.isSameAs(currentPlaylist);
                final boolean isActive = audioService.isStopped();
                // Plays when the service is stopped, or when it is paused on a different playlist.
                if (isActive || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean sameAsCurrent = playlist.isSameAs(currentPlaylist);
                final boolean isActive = audioService.isStopped();
                if (isActive || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flag is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing entry restores to row 0, the top of the list.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list view position to prefs.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = (first != -1) ? first : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        // The playback state is stored by constant name, with the current index
                        // beside it; commit writes the prefs before returning.
                        String playerState = playlist.playbackState.name();
                        editor.putString(PLAYER_STATE_KEY, playerState);
                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, then requests the storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
      /* store info in instance fields */
        pendingRequestCode = requestCode;
        // Same pending-value rule as requestStorageAndSetSound; the values wait here across the
        // system settings screen.
        pendingRingtoneType = position;
        final DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    /**
                     * Handles when the user dismisses the permission request dialog box via OK or Cancel
                     *
                     * @param dialog the parent dialog of the button that was clicked
                     * @param which  the button that was clicked
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                      /* open the system screen to grant the permission */
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                      /* cancel button, just cancel and clean up */
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            /**
             * Handles when the user presses the Back button
             * when asked for a permission.
             *
             * @param dialog the canceled dialog box
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE reports a device without voice calls.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs external storage mounted; startSetRingtone checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show a permission dialog (OK and Cancel).
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
    /* both buttons go to the same click handler */
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean canWriteSettings() {
    /* system settings can always be written before API 23 */
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /** true if the cached file exists on storage */
    private boolean isCachedFile(String fileName) {
        // The service is read once into a local because this also runs on CacheSyncTask's
        // background thread, where onStop can null the field; a null service or an empty name
        // gives false without touching storage.
        final AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getCachePath(fileName)).exists();
    }

    /** true if the uri differs from the last loaded page */
    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so a live stream without a uri gets the empty-status
        // dialog instead of a network query.
        return (uri != null) && !uri.equals(lastLoadedHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // This compares playlists with isSameAs only, so it holds while the service is paused or
        // stopped on this list too, not just while it plays.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showRefreshItem() {
        // Expanding the refresh action view shows the progress animation; without the menu item
        // the request is deferred until onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            /* if the progress indicator can't be shown yet, start it when it is available */
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the elapsed time text.
     */
    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily, so the text can be set before the controls are first
        // found.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    /**
     * Stores the status text and shows it as the track title.
     */
    private void setTrackTitle(String text) {
        // The text is kept even when no title view exists, so it can be saved in the instance
        // state and shown again after recreation.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Shows the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service is on this playlist; otherwise
        // play is shown, and the two buttons are never visible together.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the shuffle mode in the playlists and the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The mode is written to both the local and the service playlist, since they can be
        // different objects, and saved in the prefs; a null or empty toast text shows nothing.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Notifies the audio service that the repeat mode changed and stores it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service is told directly so its player follows the new repeat mode, then the local
        // playlist and the prefs are updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Displays the specified message in a toast.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One toast is reused, so rapid taps on the indicators replace the text instead of
            // queueing several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startProgressBlinker() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    private void stopProgressBlinker() {
        // The view is made visible again after stopping, so the time is not left hidden on an
        // invisible blink phase.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again if onStop cleared it; the time text returns to "0:00"
        // either way.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Gives the new playlist to the AudioService, keeping the current track if possible.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service without a playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match, it is kept if it is a different list
                // altogether; if it is the same list, the service's current item is looked up in
                // the new one, by item and then by uri, so a reloaded list keeps pointing at the
                // playing track.
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service plays item "B" but its index no longer points at
                    // "B", and "B" sits at index 3 in the new list, the new playlist's current
                    // index becomes 3.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show the right
                // state as soon as it is installed.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void updateNowPlayingUi() {
        // Nothing is redrawn unless the service holds this playlist, so another screen's playback
        // does not leak into this one.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is copied from the service only when the view was dropped, as after
                // onStop or playTrack; otherwise the text set by broadcasts is left as is.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single once-a-second updater chain even when
                    // this method runs several times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The index moves even when nothing can be played, so the selection still follows the
            // tap.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter, an item or a service nothing is
        // played.
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The service gets this playlist before the intent, so TRACK_INDEX selects the tapped
            // row of this list.
            playTrackIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
            startService(playTrackIntent);
            // Clearing the title view makes the next updateNowPlayingUi copy the new track's text
            // from the service.
            trackTitleView = null;
            // If no connection exists yet, the play intent is also used to bind, and
            // onServiceConnected finishes the screen update.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playTrackIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Tints the player controls with the toolbar colors.
     */
    private void applyToolbarTheme(int accentSwatch) {
        // A palette colour becomes the controls' colour; -1 falls back to the text colour of the
        // toolbar theme, and without such a theme the previous colour stays.
        if (accentSwatch != -1) {
            primaryColor = accentSwatch;
        } else {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int toolbarSwatch = ThemeUtils.getThemedContext(this, theme);
                primaryColor = ThemeUtils.getTextColor(toolbarSwatch);
            }
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int toolbarSwatch = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getTintColor(toolbarSwatch, primaryColor);
        }
    /* use theme colors to tint the controls */
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timerView = (TextView)findViewById(R.id.time_current);
        if (timerView != null) {
            timerView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the playlist through the PlaylistService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usarock.Radio100063.PlaylistManager.action.SAVE", null, this, Radio100063_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", Radio100063.PLAYLIST_RESTORE_FILENAME);
        // The playlist is handed to the manager before the SAVE intent starts, and saved under the
        // same file name startPlaylistLoad reads.
        Radio100063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startSetRingtone(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid item, a non-live item, then
        // telephony, which only the ringtone type needs. For example, an alarm sound on a device
        // without a phone radio is still set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // The item, the playlist folder and the RingtoneManager type are sent
                            // to SetRingtoneService, whose result arrives as a RINGTONE_SET or
                            // ERROR broadcast.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        final int identifier;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                identifier = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                identifier = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                identifier = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(identifier);
    }

    /**
     * BroadcastReceiver that handles state changes from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives intents from the AudioService when the state changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, which also covers the
            // time before the service connects.
            if (!isPlayingThisPlaylist()) return;
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                /* get the intent extra that passes the new state */
                String stateText = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    // Preparing already shows the pause button and resets the time to "0:00", so
                    // the controls respond before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlinker();
                        // On stop the title is blanked, unless it already shows the no_track text,
                        // which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlinker();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast's seek position, default 0, updates the seek bar when present
                    // and the time text in all cases.
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves it
                // unchanged.
                String msg = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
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
     * BroadcastReceiver that handles state changes from the PlaylistService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives intents from the PlaylistService when the state changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The comparison runs before the playlist is replaced: no service, or a service
                // holding another list, gives false; a service with no playlist or the same list
                // gives true.
                boolean sameAsCurrent = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still sees the old playlist here, so the loaded playlist
                // inherits the current shuffle mode while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synchronised first, then the list redrawn, which also runs
                    // any pending auto-play, then the loaded playlist saved again through the
                    // manager.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        startProgressBlinker();
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from the file is rebuilt by expansion, which
                // shows the refresh animation.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load, except that the playlist is not saved here, since
                // the expand request asked the manager to save it.
                boolean sameAsCurrent = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshItem();
            } else if ("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usarock.Radio100063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // refresh animation.
                String error = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(error);
                    switch (playlistError) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * BroadcastReceiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that reconciles the cache state of the playlist items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(), like currentPlaylist, which the main thread takes. The
         * services are read once, since the main thread clears them.
         */
        Radio100063 radio;
        Playlist currentPlaylist;

        @Override
        protected Object doInBackground(Object[] details) {
            // Both services are read once into locals, since the main thread can clear the fields
            // while this runs.
            final AudioService audioService = radio.audioService;
            final AudioCacheService cacheService = radio.cacheService;
            boolean updated = false;
            if ((currentPlaylist != null) && (cacheService != null)) {
                // File checks need storage to be ready, and queued downloads start only while the
                // network is available.
                final boolean cacheEnabled = NetworkState.isStorageReady();
                final boolean autoDownload = NetworkState.isAvailable();
                if (audioService != null) {
                    final boolean isPlaylistActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When this playlist is not the service's, the empty item stands in for the
                    // current track, so no row matches it.
                    final AudioItem currItem = (isPlaylistActive) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks for cancellation on each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrentTrack = (item.isSameAs(currItem));
                            // Only items the cache reports as downloaded are reconciled; their
                            // flag must match whether the file still exists.
                            if (cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // A flagged item whose file is gone, or whose storage is not
                                // ready, loses the flag.
                                if (cacheItem.flagged) {
                                    /* the cache file may no longer exist */
                                    if (!(cacheEnabled && radio.isCachedFile(cacheItem.fileName))) {
                                        cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requested again while the network is up,
                                // provided they are downloadable and not live.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                        /* the item is not the current track; reset its cache state */
                                    if (!isPlaylistActive || !isCurrentTrack) {
                                        // A PLAYING or STREAMING mark left on any row other than
                                        // the active current track is reset to STOPPED.
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The active current track's status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isPlaylistActive && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cache flags and files are reconciled; play
                    // states are left alone.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.flagged) {
                                    /* the cache file may no longer exist */
                                    if (!(cacheEnabled && radio.isCachedFile(cacheItem.fileName))) {
                                        cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry changed.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && (radio.recyclerView != null)) {
                /* refresh the list to show the changed items */
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
