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

import java.io.File;
import java.io.IOException;

public class Radio100056 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes handed to requestPermissions; the same values serve as context menu group ids
     * for the ringtone, notification and alarm items, so onContextItemSelected,
     * requestRingtonePermission and onRequestPermissionsResult all switch on these numbers.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the showDialog and onCreateDialog mechanism: DIALOG_TRACK_INFO shows the filled-in
     * track details and DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a task
     * fetches them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in the activity's own preferences (getPreferences(0)) for the first fully visible list
     * row; saveListPosition writes it and restoreListPosition reads it.
     */
    final static String EXTRA_LIST_INDEX = "listIndex";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the index from DefaultTitles.getDefaultIndex, -1 until onCreate sets it;
     * DefaultTitles.getTitle uses it for the fallback name in share messages when no track text
     * exists.
     */
    int defaultColor = -1;

    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player should clear the title.
     */
    private String statusText;

    private PlaylistLoader dialogHelper;
    private boolean retainingInstance;

    /**
     * True when the playlist comes from Radio100056_PlaylistManager rather than straight from
     * resources; onStop then saves it and onRestart reloads or re-expands it. Saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Null until the options menu exists or when the menu has no refresh item; showRefreshMenuItem
     * and hideRefreshMenuItem work through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * A pending ringtone request: a PERMISSIONS_REQUEST_* code and the playlist index it applies
     * to, kept across the asynchronous dialogs, settings screen and permission callback. Both are
     * -1 when nothing is pending, and every finishing path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    // Hosts the connection to the audioService.
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnect;
     * serviceBindRequested marks that bindService was called, so onStart does not bind twice and
     * onStop still unbinds when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Broadcast receiver when audioService state changes.
    private AudioServiceReceiver audioServiceReceiver;

    // Hosts the connection to the audioCacheService.
    private AudioCacheService audioCacheService;
    /**
     * Set from the result of bindService in onStart, so it becomes true once binding is accepted,
     * before the connection callback supplies audioCacheService.
     */
    private boolean cacheServiceBound;
    /**
     * The cache reconciliation task started on each cache service connection; kept so onStop can
     * cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast receiver for SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver for Radio100056_PlaylistManager state changes.
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers register with this local broadcast manager, so only broadcasts sent
     * inside this app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    // Child views of the "radio_controls" and "audio_main" layouts.
    private ImageButton playButton;
    /**
     * Looked up with findViewById on first need and then cached; null means not found yet or
     * absent from the inflated layout.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays null until a Stopped broadcast looks it up, and onStop clears it again, so every use
     * checks for null and falls back to updating only the time text.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by setCurrentTimeText; blinkHelper toggles its visibility while paused.
     */
    private TextView timeCurrentView;
    /**
     * playTrack and onStop reset this to null; updatePlaybackUi only writes the now-playing title
     * while it is null, so clearing it forces a fresh title on the next update.
     */
    private TextView trackTitleView;

    /**
     * One toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // "Now playing" track info.
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, saved across recreation and reapplied by
     * onPrepareDialog after layout; showStreamInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * activity; results are posted through it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The address whose metadata fetch last failed; shouldFetchMetadata skips it. Volatile so a
     * write on any thread is visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched; saved as a parcelable so a fetch in progress is
     * noticed after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Values shown in the track info dialog and saved in the instance state; a null or empty value
     * hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Initial track index to start playing.
    private int autoPlayTrack = -1;
    /**
     * When no explicit track is given, asks for track 0 to start once playlist and service are
     * both ready; onCreate sets it only for a fresh start that did not come from the notification.
     */
    private boolean autoPlayPending;

    /**
     * The playlist shown in the list; null until built or loaded, and replaced whenever the
     * playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;
    /**
     * Blink phase for blinkHelper: the next tick shows the time text when true and hides it when
     * false.
     */
    private boolean statusTextVisible = false;

    /**
     * Start as ARGB values with alpha 0xDF over white; applyToolbarColor replaces them with colors
     * taken from the toolbar theme or the swatch.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;
    /**
     * Background color for the player controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set when the refresh progress is requested before the options menu exists;
     * onCreateOptionsMenu then shows it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Gate which context menu entries onCreateItemContextMenu adds and which group ids
     * onContextItemSelected acts on.
     */
    private boolean supportsRingtone = false;
    private boolean supportsNotificationSound = false;
    private boolean supportsAlarmSound = false;
    private boolean supportsShare = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Connection to AudioService; on connect it adopts or hands over the playlist and consumes any
     * pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Called when the audioService is connected to this activity.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service, so the result may be null; every
            // use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Brings title, time and buttons up to date with whatever the service was already
            // doing before this screen bound.
            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time display that
            // onStop stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Merge the loaded playlist with the playlist of the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already plays the same list, this screen adopts the
                    // service's object, so current index and playback state shown in the rows are
                    // the ones the service changes.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, takes this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // && binds tighter than ||, so this reads stopped OR (paused AND on another list).
                // For example a service paused on this playlist gives false, so auto-play does not
                // restart a track the user paused.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the intent wins over the default of track 0; both
                // requests are cleared even when mayAutoPlay is false, so a later reconnect does
                // not start playback.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Start immediately on the first track.
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Called when the audioService is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its old reference, and code that reads it
            // checks for null rather than serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect chooses the cache files and starts a new cache
     * sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is chosen before this screen's own cache file is merged, and
            // both happen before the sync task reads cache state.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100056_cache.dat");
            // The task reads activity fields from its worker thread, so activity must be set
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100056.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache service reference is kept; code that uses it checks audioCacheService for
            // null.
            cacheServiceBound = false;
            dialogHelper = null;
        }
    };

    /**
     * Blinks the current track time while the current playlist is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the text's space in the layout, so the controls do
            // not shift on each blink.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    /**
     * Updates seekBar.setProgress and timeCurrentView.setText every second while
     * the audio service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar is given -1 as well,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while playing, so the one-second loop ends on its own
                    // when playback stops; updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through a view uses that view's handler; onStop removes this
                        // runnable from timeCurrentView.
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Named preferences file shared under this key, holding PLAYLIST_MODE and REPEAT_MODE;
     * separate from getPreferences(0), which holds the list position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100056_activity_title);
    }

    /**
     * Builds the event name from the activity type: "Radio" lowercased plus "_event" gives
     * "radio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns a localized "Listening to" string for the audio item: the title,
     * followed by album, artist and year in parentheses when present, and the
     * item's address when it has one to share. Falls back to the address when
     * the item has no title.
     * @param item Audio item to describe.
     * @return A "Listening to" string, or an empty string for an item without title or address.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                itemTitle = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String description = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a year it gives "Song (1999)", and the parentheses are left
                // out when all three are empty.
                if (hasAlbum || hasArtist || hasDescription) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasDescription) {
                            itemTitle += ", " + description;
                        }
                    }
                    else if (hasArtist) {
                        itemTitle += artist;
                        if (hasDescription) {
                            itemTitle += ", " + description;
                        }
                    }
                    else if (hasDescription) {
                        itemTitle += description;
                    }
                    itemTitle += ")";
                }
                // The address is added only for remote items, after a space; an item with title
                // "Song" and a remote address u becomes "Song u".
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // Without a title, just use the address of the item.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        // A null item, or one without title or address, gives an empty string.
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are removed from the inflated menu when not wanted, so only the flags
        // decide which items remain.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Keeps share in the action bar with its own icon instead of the overflow menu.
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
        // The refresh item is only kept when the playlist can be expanded.
        if (!needRefreshAction) {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            // Remember the menu item so its progress can be shown and hidden.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is honoured now.
            if (this.startProgressWhenReady) {
                showRefreshMenuItem();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position before expanding the playlist again.
                saveListPosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // The text comes from the service's now-playing text and the current item's address
            // when the service has a track, else from the playlist's current item, else from the
            // default title.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    // Add the address of the current audio item, if it has one.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // Nothing is playing or selected, so use the default name.
                    String defaultName = DefaultTitles.getTitle(this, defaultColor);
                    message = getString(R.string.listening_to, defaultName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items update the mode silently and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent to the service's own class instead of a
                    // direct call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one listener, which switches on the button id; back or touching outside
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to allow this app to write system settings, which is needed
     * to set a ringtone on Android 6 (API 23) and higher. The result arrives in
     * onActivityResult.
     * @param requestCode 1=ringtone, 2=notification, 3=alarm
     * @param menuItemIndex The 0-based item index of the current list item.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuItemIndex) {
        // Stored before the dialog so onActivityResult knows which sound and which item to
        // continue with after the settings screen.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionArg = menuItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's package rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                Radio100056.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Makes sure the app may write external storage before setting the sound.
     * If the permission has already been granted, this delegates directly to
     * setRingtoneFromItem and resets the "pending" fields. Otherwise it asks for
     * the permission, showing a rationale first when Android asks for one.
     * @param requestCode See PERMISSIONS_REQUEST_* fields.
     * @param menuItemIndex The 0-based index of the current list item.
     */
    private void requestRingtonePermission(int requestCode, int menuItemIndex) {
        // Stored first because the rationale dialog's OK handler reads pendingPermissionRequest as
        // the request code.
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = menuItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is shown only when Android asks for one; otherwise the system request
            // goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission to write external storage.
                                        ActivityCompat.requestPermissions(
                                                Radio100056.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: map the request code to a RingtoneManager type and act now; for
            // example code 2 becomes TYPE_NOTIFICATION. An unknown code does nothing.
            int ringtoneType;
            switch (requestCode) {
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(menuItemIndex, ringtoneType);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(menuItemIndex, ringtoneType);
                    break;
                case PERMISSIONS_REQUEST_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(menuItemIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Callback from requestPermissions
     * @param requestCode 1=ringtone, 2=notification, 3=alarm
     * @param permissions Not used
     * @param grantResults 0=PERMISSION_GRANTED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array counts as a refusal; the index comes from
        // pendingPermissionArg because the callback does not carry it.
        int ringtoneType;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(pendingPermissionArg, ringtoneType);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(pendingPermissionArg, ringtoneType);
                }
                break;
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(pendingPermissionArg, ringtoneType);
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset for every request code, whether granted, refused or passed on.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Before Android 6 (API 23) there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read; the permission is checked again with canWriteSettings.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    // Granted: continue with the external storage permission step for the stored
                    // request.
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone() {
        // PHONE_TYPE_NONE means the device has no voice radio.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager, assume the device is a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets a playlist item as system ringtone, alarm, or notification sound
     * by starting SetRingtoneService.
     * @param menuItemIndex The 0-based index of the playlist item.
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     */
    private void setRingtoneFromItem(int menuItemIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, then
        // the phone check; each failure shows a toast and returns.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(menuItemIndex)) {
            audioItem = this.playlist.getItem(menuItemIndex);
        }
        if (audioItem == null) {
            int messageId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file to hand to SetRingtoneService.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone needs a phone; notification and alarm sounds are allowed on any
        // device. For example a tablet asking for TYPE_ALARM starts the service, while
        // TYPE_RINGTONE shows the toast.
        if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service receives the item, the playlist's folder and the sound type as extras.
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives status and error messages broadcast from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every caller in this activity passes one of the three RingtoneManager types mapped here; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * The local and the service playlist may be different objects, so each is updated; the mode is
     * stored by enum name and committed synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Only the indicator button passes a message; menu items change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setRepeatMode, then into the local playlist, then
     * into preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPreferences2();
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

    // Reuses a single toast so repeated messages replace each other.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only replace the text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The shown playlist is handed to the service before the play action, so play
                // always starts this screen's list at its current index, or at 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                startService(intent);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself; otherwise
            // only the local selection moves and the rows are redrawn; with no playlist a toast is
            // shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this list, else the local
            // playlist advances as a manual step.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu uses the playlist index as item id and the action as group id;
        // an item id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;

        int groupId = item.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog starts
        // the fetch for pendingTrackItem.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound action first needs write-settings access; once it is there the request
            // moves on to the external storage step.
            case PERMISSIONS_REQUEST_RINGTONE:
                if (this.supportsRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (this.supportsNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (this.supportsAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                // Shares the chosen item's text, falling back to the default title when the item
                // gives none.
                if (this.supportsShare) {
                    String message;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem == null) {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        } else {
                            message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                String defaultName = DefaultTitles.getTitle(this, defaultColor);
                                message = getString(R.string.listening_to, defaultName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play: the play request is wrapped in a PendingIntent that the cache
            // service fires after the download.
            case 11:
                // Download the item, then play it.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next() stop getService from
                        // returning an earlier PendingIntent with the same intent filter and code,
                        // which would keep that earlier intent's extras such as another track
                        // index.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100056_PlaylistManager.getPreferenceName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }
                        // The nested load intent lets the audio service reload this playlist from
                        // its saved file when it acts on the play request.
                        Intent queueIntent = Radio100056_PlaylistManager.createLoadIntent(this, "Radio100056_playlist.json");
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), queueIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // goes through a service intent carrying the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queue the download.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without auto-play, directly when bound and through a
                        // DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only act when the chosen row is the current item of the list the
                // service is playing.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the item's saved progress to 0; when it is the playing item, playback
                // stops first. The rows are redrawn only if something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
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
            case 19:
                // Delete the downloaded file.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // service intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true so the menu event goes no further.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int groupIndex) {
        // Entries are added only for a valid index; the item id is that index so
        // onContextItemSelected can find the item again.
        if (this.playlist != null && this.playlist.isValidIndex(groupIndex)) {
            AudioItem selectedItem = this.playlist.getItem(groupIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, groupIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Mirrors setRingtoneFromItem: the ringtone entry appears only on devices with a phone
            // radio.
            if (this.supportsRingtone && isCellularPhone()) {
                menu.add(PERMISSIONS_REQUEST_RINGTONE, groupIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.supportsNotificationSound) {
                menu.add(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, groupIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.supportsAlarmSound) {
                menu.add(PERMISSIONS_REQUEST_ALARM_SOUND, groupIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.supportsShare) {
                menu.add(4, groupIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100056));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the saved row once the list has its data.
        restoreListPosition();
        // Start the auto-play track when the service is stopped, or paused on
        // another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAlreadyMerged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAlreadyMerged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending there is nothing to clear, so it returns early.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsAlreadyMerged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAlreadyMerged) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the loaded playlist in line with the playlist of the audio service
     * and hands it to the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list already matches the shown one, the index is not realigned;
                // when the service plays a list unrelated to the new one, the method returns
                // without handing the new list over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Service index 3 is kept when item 3 of the service list is the item playing;
                    // otherwise the playing item is looked up in the new list, first as the same
                    // item and then by address.
                    int trackIndex = serviceList.getCurrentIndex();
                    // Look the playing item up in the new list when the index
                    // does not point at it.
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service state lets the rows show playing or paused without waiting
                // for a broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts, registered from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays another list, so this screen never
            // shows another screen's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        // Preparing shows the pause button, stops blinking and resets the seek bar
                        // and time to 0:00 before the new track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The only place the seek bar is looked up; it resets position and time
                        // and shows the play button.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it holds real track text, not the
                        // no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            // Paused keeps the time visible as a blink instead of a still display.
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-item state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, new
                // text clears the title unless it already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (Radio100056.this.audioService != null
                        && Radio100056.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio100056.this.statusText != null
                        && !Radio100056.this.statusText.equals(Radio100056.this.getString(R.string.no_track)))
                {
                    // Clear the title once the player has stopped.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item state with the shown playlist on a worker thread and
     * reports whether anything changed; onPostExecute redraws the rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100056 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both flags are read once for the whole pass; the file existence checks only
                // count when wifiOnly is true, so with it false every flagged item loses its flag
                // and every downloaded unflagged item is reset to NONE.
                boolean wifiOnly = NetworkState.isStorageReady();
                boolean autoQueue = NetworkState.isAvailable();
                int trackCount;
                String uri;
                if (currentService != null) {
                    boolean currentActive = currentPlaylist.isSameAs(currentService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is the comparison
                    // target, so no row counts as the current item.
                    AudioItem currentItem = currentActive ? currentService.getCurrentItem() : AudioItem.empty();
                    trackCount = currentPlaylist.size();
                    changed = false;
                    // Checks isCancelled on every step so onStop's cancel ends the pass early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Correct the cache state and flag of cached items.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item whose file is gone loses its flag.
                                if (cacheItem.flagged) {
                                    // Clear the flag if the cached file could not be found.
                                    boolean exists = wifiOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean resolved = wifiOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    // Flag the item if its file exists, else clear its state.
                                    if (resolved) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from cacheItem as fetched at the top of this
                                // item.
                                CacheItem.CacheState state = cacheItem.state;
                                // Without autoQueue, or for any state but QUEUED, items marked
                                // PLAYING or STREAMING that are not the current item become
                                // STOPPED; with autoQueue a QUEUED downloadable, non-live item has
                                // its download requested again.
                                if (!autoQueue || state != CacheItem.CacheState.QUEUED) {
                                    // Stop items marked as playing that are not the current item.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!currentActive || !isCurrentItem) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                            // Applies to every item, cached or not: the current item of the active
                            // list takes STREAMING or PLAYING while the service plays and PAUSED
                            // while it is paused; a stopped service leaves it as is.
                            if (currentActive && isCurrentItem) {
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                if (currentService.isPlaying()) {
                                    audioCacheService.setItemStatus(uri, currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (currentService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Make sure the state and flag values are correct when the service is not running.
                    trackCount = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean exists = wifiOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean resolved = wifiOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (resolved) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace the shown one, a failed
     * load starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no list or
                // still plays the old shown list, so it follows the new list afterwards.
                boolean serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF for every received list, while shuffle keeps the current
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio100056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging runs before the adapter refresh so the rows show the service's
                    // current index; the list is then saved.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on the new list gets the blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a loaded list, but without saving here because the expand
                // request asks the manager to save afterwards; the refresh progress then stops.
                boolean serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio100056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenuItem();
            } else if (!"com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back by onCreate; the scroll offset is only stored while
        // the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100056_activity_title);

        // Inflate the radio controls into their stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired here; the seek bar and text views are found later on
        // first use.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = DefaultTitles.getDefaultIndex(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; it makes
        // the playlist load accept any age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        // Intent extras are read only on a fresh start, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play on a fresh start, but not when returning from the notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and anything else is built at once from resources.
        if (!Radio100056_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100056_track_types, R.array.Radio100056_track_files);
            if (this.playlistExpandable) {
                // Load the saved playlist; it may be at most a day old unless
                // track info is being shown.
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead while track
                // info is shown or being fetched.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100056/radio_playlist_12";
                Playlist.PlaylistExpander expander1 = expander.withResources(this, R.array.Radio100056_track_files, R.array.Radio100056_track_titles, R.array.Radio100056_track_descriptions, R.array.Radio100056_track_types);
                expander1.source = Playlist.PlaylistSource.AUTOMATIC;
                expander1.shuffleMode = getCurrentShuffleMode();
                expander1.repeatMode = Playlist.RepeatMode.OFF;
                expander1.id = this.getClass().getName();
                this.playlist = expander1.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running and its broadcast will deliver the list; on a fresh start
            // the flags are worked out again, otherwise they come from the saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100056_track_types, R.array.Radio100056_track_files);
            }
            if (Radio100056_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation the activity was created with.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework keeps each dialog created here for its id until removeDialog, so
        // onPrepareDialog fills in the data on every showing.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider line and text only when its
            // value is non-empty and hides all three with GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams get stream metadata unless their address failed last time; then the
                // dialog shows only the item's own title and description.
                if (item.type.isLiveStream()) {
                    // Live streams get their details from the stream's metadata.
                    if (shouldFetchMetadata(item.uri)) {
                        this.pendingTrackItem = item;
                        RemoteTrackInfoTask.ResultListener listener = new Radio100056StreamStatusListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, StreamStatus.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback listener = new Radio100056TrackInfoCallback(this, item);
                // Assets are read through a file descriptor: folder
                // "Radio100056/radio_playlist_12" and address "a.mp3" give
                // "Radio100056/radio_playlist_12/a.mp3"; with no folder the address is used alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio100056/radio_playlist_12";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is dropped and the dialog shows
                        // what is known without tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            // Show what is known about the item without its tags.
                            handler.post(new Radio100056ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is fetched by address.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // A null pending item, for example after the progress dialog was cancelled, leads to
            // the error runnable.
            if (handler != null) {
                handler.post(new Radio100056TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Clears the fetch state right away, then posts through handler so the dialog swap runs on the
     * handler's thread: the progress dialog is removed, the fields filled and the info dialog
     * shown from the top.
     */
    void showStreamInfo(final AudioItem item, final StreamStatus metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus metadata) {
        String shoutcastText;
        // The empty value is recognised by identity. This works only while StreamStatus.empty()
        // returns one shared instance.
        if (metadata != null && metadata != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            // When the stream reports a song title, it follows the item title after a blank line;
            // otherwise the item title stands alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Metadata is not fetched again for the address that last failed.
    private boolean shouldFetchMetadata(String uri) {
        // A null address is never fetched.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout once the delayed load fires.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Bind the audio service to this activity.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheServiceBound) {
            // Bound again on every start after onStop released it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so registrations stay paired.
        if (audioServiceReceiver == null) {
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

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100056.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Does nothing until the service is connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved only for expandable playlists, and not while the manager is already saving.
        if (playlistExpandable && !Radio100056_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the audio service from this activity.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop and the blink start again when the service reconnects.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Stopped unconditionally; a paused service restarts it when it connects again.
        blinkHelper.stop();
        // Looked up again when needed after onStart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the deferred request.
        this.hideRefreshMenuItem();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed: an expanded status expands again and a saved
        // one is reloaded if at most a day old; other statuses leave the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100056_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Updates the track title, the current time and the play/pause buttons
     * when the audio service is playing the current playlist, and restarts
     * the progress updates while it plays.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Only writes the title when the title view was reset, which playTrack and onStop
                // do.
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single pending progress loop.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Without a track the time shows 0:00; the buttons still follow the service's playing
            // state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the list itself goes through the manager's static
        // current playlist, which must be set before the service starts.
        Intent saveIntent = new Intent("com.ixlevan.usarock.Radio100056.PlaylistManager.action.SAVE", null, this, Radio100056_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100056_playlist.json");
        Radio100056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows the pause button while the current playlist is playing, and the
     * play button otherwise.
     */
    private void updatePlayPauseButtons(boolean isTrackPlaying) {
        // Exactly one of play and pause is visible; pause needs both a playing track and this
        // screen's list in the service.
        boolean visible = isTrackPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hands the playlist to the audio service and starts playing a track,
     * binding the service first if needed.
     * @param trackIndex The 0-based index of the track to start playing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the service gets the list, so both agree on the current
            // track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or service nothing is played.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so updatePlaybackUi writes the new track's title.
            this.trackTitleView = null;
            // With a reference but no live binding, it binds again and lets onServiceConnected
            // refresh the controls.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text can still be saved and restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int hintColor) {
        // -1 means the swatch gave no color, so the controls keep their background.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Match the foreground color to the toolbar theme.
        this.applyToolbarColor(hintColor);
    }

    /**
     * Colors the player controls. A color of -1 takes the color from the
     * toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // The theme color is the text color of the toolbar theme; a theme attribute of 0 leaves
        // the previous color.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.toolbarThemeColor = color;
        }
        this.toolbarTintColor = this.toolbarThemeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), this.toolbarThemeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces each icon's color while keeping its shape from the alpha channel.
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarThemeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress; without a menu yet the
            // request is kept for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // Show the progress once the menu has been created.
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Also clears any deferred request so a menu created later does not show progress.
        this.startProgressWhenReady = false;
    }

    private void startPlaylistLoad(long maxMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100056.PlaylistManager.action.LOAD", null, this, Radio100056_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100056_playlist.json");
        // Files older than the given age are not accepted; onCreate passes a day or 0, and
        // onRestart a day.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100056_PlaylistManager.class);
        // The expander is given folder, modes and id, but no resources; the resource array ids go
        // to the manager in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100056/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // Set the static instance to be used in onReceive.
        Radio100056_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100056_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100056_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100056_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100056_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100056_playlist.json");
        // The manager saves the expanded list itself, which is why the expanded broadcast does not
        // save again.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Takes the shown playlist's mode first, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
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

    private boolean isPlayingCurrentPlaylist() {
        // Null-safe: false when either the service or the playlist is missing, or the service
        // plays another list.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // Defaults to row 0, the top of the list.
            int listIndex = preferences.getInt(EXTRA_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        // Also stores the playback state name and current track index next to the
                        // list position.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
