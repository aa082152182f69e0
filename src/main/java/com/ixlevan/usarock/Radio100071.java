/*
 * Shows a radio station's tracks in a list with play, pause and stop controls, and drives playback
 * through a bound audio service and downloads through a bound audio cache service. onCreate either
 * builds the playlist directly from resource arrays or asks the playlist manager service to load
 * it, and the manager's local broadcasts then set `playlist`, hand it to the audio service and
 * refresh the RecyclerView. onStart binds both services and registers the local receivers, and
 * onStop saves, unbinds and unregisters them in turn. The audio connection callback shares the
 * playlist with the service and consumes any pending auto-play request. Row clicks, the row
 * context menu and the options menu feed one set of fields: `playlist`, `audioService`,
 * `audioCacheService`, the pending ringtone request and the track info dialog state, which is kept
 * across recreation through the saved instance bundle.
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

/**
 * The activity is its own listener for control button clicks, playlist row clicks and row context
 * menu creation, so the adapter built in updatePlaylistView is given `this` for both callbacks.
 */
public class Radio100071 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    //region Fields
    private static boolean defaultFlag = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Fallback station name ID.
     */
    int fallbackNameId = -1;

    /**
     * Pending command for request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Pending command for dialog item index.
     */
    private int pendingItemIndex = -1;

    /**
     * Player type read from the podcast preferences.
     * Default value is {@link PlayerType#STREAM}.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called on the main thread once a bind started in onStart or playTrack completes.
        // audioService stays null if the binder's reference no longer holds the service, and the
        // null checks below cover that case.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The audio service must return a ServiceBinder from onBind, or this cast throws
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            // get service
            audioService = (AudioService) binder.serviceReference.get();
            // onStart and playTrack check this flag before binding again; audioBinding is left as
            // is and is only reset in onStop.
            audioBound = true;
            // update UI
            updateNowPlayingUi();

            // Blink the time display while paused
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist makes the elapsed time blink through
                // progressBlinker until a Playing, Preparing or Stopped broadcast calls
                // stopBlinking.
                startBlinking();
            }

            // Set the currently loaded playlist in player service
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, takes this activity's list, and
                // auto-start is switched off so that binding alone never starts playback.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false); // disable auto-play
                }
                else {
                    // Take over the service's playlist if it matches the loaded one
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means the activity, the adapter and the
                        // service share one object, so the current index and playback state drawn
                        // in the rows are the ones the service updates.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false); // disable auto-play
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over the
                // start-at-first-track flag. Both are cleared so the play happens once. As in
                // updatePlaylistView, a request plays only when the service is stopped, or paused
                // on a different playlist. If no playlist is loaded yet, neither request is
                // consumed here; updatePlaylistView handles it later.
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack is 4 and the service is paused on another playlist, so
                // active is false and track 4 plays; if it is paused on this playlist, nothing
                // plays but both requests are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !active) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    // autoPlayPending is only true for a fresh launch that did not come from a
                    // notification, as set in onCreate.
                    if (autoPlayPending) {
                        if (audioService.isStopped() || audioService.isPaused() && !active) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared here; the audioService field keeps its value until
        // onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Helper that is dropped when the cache service disconnects.
     */
    private PlaylistLoader cacheConnectionHelper;

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the bind from onStart completes. The shared cache file is selected before the
        // activity's own cache file is merged into it, and the sync task is started only after
        // both calls.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get service
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100071_cache.dat");
            // The task reads its activity field in doInBackground, so the field is set before
            // execute; the reference is kept so onStop can cancel the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100071.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and the helper are dropped; audioCacheService keeps its last value,
            // and callers that find it non-null call it directly.
            cacheBound = false;
            cacheConnectionHelper = null;
        }
    };

    /**
     * Toast for showing messages.
     */
    private Toast toast = null;

    /**
     * Service bound flag.
     */
    private boolean audioBound = false;
    /**
     * Cache service bound flag.
     */
    private boolean cacheBound;


    /**
     * Foreground color of the music controls.
     */
    private int themeColor = -536870913;
    /**
     * Foreground color adjusted to the toolbar theme.
     */
    private int themedColor = -536870913;
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Flag for ringtone option in context menu.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Flag for notification option in context menu.
     */
    private boolean notificationEnabled = false;
    /**
     * Flag for alarm option in context menu.
     */
    private boolean alarmEnabled = false;

    /**
     * Flag for share option in context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Flag for share button on toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Track info dialog state.
     */
    int trackInfoScrollY;
    /**
     * The info* strings hold the text of the track info dialog (id 2); they are written by
     * fillTrackInfo, read by onPrepareDialog and saved under TrackInfo* keys so the dialog
     * survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener, and
     * saved under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means the progress dialog (id 3) is active, and
     * onSaveInstanceState saves it so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile makes writes from any thread visible to hasChangedHtml; the value is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Blinker for toggling visibility of an UI element.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it; starting from false, the first tick
        // hides the time, the next shows it, and so on. stopBlinking forces the view visible
        // without resetting this flag.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * State flag for progress blink.
     * Is shown when true, hidden when false.
     */
    private boolean blinkVisible = false;
    /**
     * Handler.
     */
    private final Handler handler = new Handler();

    /**
     * Call looper for playback time display.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it as text and on the seek bar when there is one, and
        // posts itself again one second later only while the service is playing, so the loop ends
        // by itself once playback pauses or stops.
        @Override
        public final void run() {
            // Update display
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 from the service means there is nothing to show, so the
                    // text falls back to "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String currentTime = TimeFormatter.format(currentPos);
                        setTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    // Repeat the call every second while service is playing
                    if (audioService.isPlaying()) {
                        // The repeat is posted on whichever view exists; onStop removes it only
                        // from timeCurrentView, and updateNowPlayingUi also removes it there
                        // before posting anew.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        String currentTime = TimeFormatter.format(currentPos);
                        setTimeText(currentTime);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    // Repeat the call every second while service is playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Last text put in the title view, kept so onSaveInstanceState can store it under "StatusText"
     * and onCreate can put it back.
     */
    private String statusText;
    /**
     * Null until the audio connection is made and set to null again in onDestroy; most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the cache connection; when null, the context menu falls back to starting the
     * cache service with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the running sync task so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track info dialog's inflated content, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; it
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is not wanted; the refresh spinner is shown by expanding this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu acts on it,
     * and it is saved so a request survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Set when the playlist comes from the manager, so the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set while a bind to the audio service is in progress.
     */
    private boolean audioBinding = false;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
     * onServiceConnected or updatePlaylistView, whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;
    //endregion



    private String describeItem(AudioItem item) {
        // Tokenize the item properties skipping zero-length and null-values
        String start = "";
        // Builds "title (album, artist, year)" from the non-empty parts, adds the uri for remote
        // items, and falls back to the uri alone when there is no title. Example: title "Song",
        // empty album, artist "Band", year "1999", remote uri U gives "Song (Band, 1999) U".
        if (null != item) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String bestInitial = title;
                // Only non-empty parts go inside the parentheses, and the parentheses are left out
                // entirely when all three are empty, so a bare title stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    bestInitial += " (";
                    if (hasAlbum) {
                        bestInitial += album;
                        if (hasArtist) {
                            bestInitial += ", " + artist;
                        }
                        if (hasYear) {
                            bestInitial += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        bestInitial += artist;
                        if (hasYear) {
                            bestInitial += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        bestInitial += year;
                    }
                    bestInitial += ")";
                }
                // Append the uri when the item has one
                if (item.isRemote()) {
                    if (bestInitial.length() > 0) {
                        bestInitial += " ";
                    }
                    bestInitial += item.uri;
                }
                start = bestInitial;
            }
            else {
                // No title, better show uri only
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    start = item.uri;
                }
            }
        }

        // An empty result is returned as "" rather than formatted, so callers can detect it and
        // substitute the default station title.
        return start.length() > 0 ? getString(R.string.listening_to, start) : "";
    }

    //region Ringtone methods

    /**
     * Check permission and try to set ringtone.
     * If permission is not granted, request it.
     *
     * @param requestCode Ringtone type.
     * @param itemIndex Index of ringtone source in playlist.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {

        // Store request params as pending
        pendingRequestCode = requestCode;
        // The request is stored before any asynchronous step because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult read these fields, not the parameters.
        pendingItemIndex = itemIndex;

        // Set ringtone if permission is already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission granted, determine whether to prompt user for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 1) Prompt user
                // 2) On positive button click
                // 3)   Request permission, handle callback in app method
                // 4) Otherwise on negative button click - cancel pending action
                DialogInterface.OnClickListener clicker = (new DialogInterface.OnClickListener() {
                    // One listener serves both dialog buttons and tells them apart by the button
                    // value; only the positive button goes on to the system permission request.
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code is reused as the permission request
                                // code, so onRequestPermissionsResult can map 1, 2 or 3 back to
                                // the ringtone type.
                                ActivityCompat.requestPermissions(Radio100071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                });
                // Dismissing with back or outside touch clears the pending request, the same as
                // the negative button, so a later result cannot act on a stale item index.
                DialogInterface.OnCancelListener canceler = (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // in case of cancel also cancel pending
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                showConfirmDialog(getString(R.string.file_save_permission_request), clicker, canceler);

            }
            else {

                // Request permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } // end if - pending or natural request

        } // end if - permission has already been granted
        else {
            // Permission already granted, handle request now and cancel pending
            switch (requestCode) {
                // Codes 1, 2 and 3 mean ringtone, notification sound and alarm, the same mapping
                // used by the context menu groups and onRequestPermissionsResult.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            } // end switch - permission has already been granted and

            // Handled synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Ask the user to allow writing system settings.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Stores the request, then asks the user before opening the system screen where this app
        // may be allowed to write system settings.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The result comes back to onActivityResult with request code 50,
                                // which retries the ringtone request with the stored values if the
                                // setting is now allowed.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Start the service that sets the given playlist item as ringtone, notification or alarm sound.
     */
    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist loaded, a valid index, not a live
        // stream, and for the ringtone type a device with phone service; each failure shows a long
        // toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file that could become a ringtone, so it is
                    // refused with the type's name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // are allowed on devices without telephony.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService from the item, the playlist's folder
                    // and the RingtoneManager type; its outcome is broadcast as RINGTONE_SET or
                    // ERROR, which SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Takes RingtoneManager type values 1, 2 and 4 (ringtone, notification, alarm) and returns the
     * localized name for messages; any other value throws IllegalArgumentException. In this class
     * it is only reached with those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    //endregion

    //region Handle Playlist Manager
    /**
     * Load playlist using playlist manager.
     *
     * @param maxAge Maximum age of the saved playlist to accept.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved list from this file if it is not older than
        // maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED broadcast, or as
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
        final String PLAYLIST_FILENAME = "Radio100071_playlist.json";
        Intent i = new Intent("com.ixlevan.usarock.Radio100071.PlaylistManager.action.LOAD", null,
                Radio100071.this, Radio100071_PlaylistManager.class);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the playlist manager and
     * saves it after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR
     * broadcast with ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100071_PlaylistManager.class);
        // The expander sets up an empty playlist with the asset folder, the saved or fallback
        // shuffle mode, repeat off and the class name as id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio100071/radio_playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The descriptor goes into the manager's static slot before the service is started, so it
        // is already in place when the EXPAND intent is delivered.
        Radio100071_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100071_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100071_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100071_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100071_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100071_playlist.json");
        // Saving is requested within the same intent, so a later onRestart that finds status SAVED
        // can load the result from the file.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Publishes the current playlist through the manager's static slot and then requests a SAVE to
     * the same file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100071.PlaylistManager.action.SAVE", null, this,
                Radio100071_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100071_playlist.json");
        Radio100071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track if possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its place. When the service
        // holds a list that does not match `playlist`, the call is only continued if that list is
        // the same playlist as the new one, and the service's current item is then located in the
        // new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver assigns `playlist` before calling this method, so here
                // `playlist` is already the new list and this compares the service's list with it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched for, first as an item and then
                    // by uri. Example: the playing track was at index 2, but after a refresh it
                    // sits at 5, so indexOf gives 5 and the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When the item is not found, index stays -1 and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the adapter draw the new rows as playing,
                // paused or stopped without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use with this activity as row click and context menu listener,
     * or swaps the playlist into the existing one, then scrolls to the saved position and consumes
     * a pending auto-play request.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100071));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a playlist or a bound service, auto-play requests are left in place for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track the user paused on this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending the method ends here, leaving autoPlayPending
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so an explicit track request also clears the
            // start-at-first-track flag.
            autoPlayPending = false;
        }
    }

    /**
     * Broadcast receiver for handling playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
         * broadcasts and unregistered in onStop; SAVED needs no action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist held before this broadcast: the service is not
                // handed the loaded list when there is no service, or when it already holds a
                // playlist that is not this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Repeat is reset to OFF and shuffle is taken from preferences, or else from the
                // old playlist, since getPlaylistMode runs before `playlist` is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loaded = Radio100071_PlaylistManager.getCurrentPlaylist();
                // When the manager's slot is empty, nothing changes and the current playlist
                // stays.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // The loaded list is written back with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // As in onServiceConnected, a paused service on this playlist makes the time
                    // display blink.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the playlist is rebuilt from resources; the
                // answer will come back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loaded = Radio100071_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager's slot is empty, so a failed expansion
                // does not leave it running.
                stopRefreshProgress();
                return;
            }
            // Only the ERROR action gets past this check. Its STATUS extra names a PlaylistStatus
            // constant, and only ERROR_EXPANDING has an effect: stopping the refresh spinner.
            if (!"com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Handle Track Info
    /**
     * Show the track info dialog for the given item and clear the pending request.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // The pending request is cleared first so onSaveInstanceState no longer saves it; the
        // dialog work is posted to the main handler because info task callbacks reach this method.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) dismisses and discards the progress dialog before the info
                    // dialog (id 2) is built, and the scroll position resets so the new info opens
                    // at the top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Real info is any StreamStatus that is non-null and not the StreamStatus.empty() instance,
     * compared by identity. With real info, the title becomes the item title, a blank line and the
     * stream title, and the listener report has five lines. Artist, album and year are always
     * cleared, which hides those sections for live streams.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcast;
        // StreamStatus.empty() is compared by identity, so only that shared instance counts as no
        // data; an equal-looking object built elsewhere still produces a report.
        if (info != null && info != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            // An empty stream title leaves the dialog title as the item title alone.
            infoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Generate report for shoutcast information
            shoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description always comes from the item, so assets and remote files still show it.
        infoDescription = item.description;
    }

    /**
     * @return true if the uri differs from the last one that returned bad html.
     */
    private boolean hasChangedHtml(String uri) {
        // A null uri gives false, so a live stream without a uri shows empty info instead of
        // starting a fetch; a uri equal to the last bad one also gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }
    //endregion

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which must switch on the button value; the cancel
        // listener covers back press and outside touch, which fire neither button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The mode is applied to the local list and to the service's list, which may be a different
     * object, and is stored under "PLAYLIST_MODE" so getPlaylistMode finds it next time; menu
     * callers pass a null message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the next read of the
                // preferences.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its own setter, the local list is set directly, and the name is
     * stored under "REPEAT_MODE", the key onClick reads when no playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist;
        // another list playing in the service leaves the play button showing.
        boolean showPause = playing && isCurrentPlaylistActive();
        // Buttons are looked up lazily and cached, since this can run before onCreate has found
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queuing behind it.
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
     * Apply the foreground color to the music controls; -1 takes it from the toolbar theme.
     */
    private void applyControlsColor(int color) {
        // A color of -1 means the color is taken from the toolbar theme's text color. If the theme
        // attribute cannot be resolved, themeColor keeps its previous value, which at first is the
        // field's initial value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // themedColor is the foreground tinted for the toolbar theme and is only stored; the views
        // below are all tinted with themeColor.
        themedColor = themeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        // Play, pause and stop icons get an SRC_IN color filter, which keeps their shape and
        // replaces their color; the title and time take the same color as text.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up lazily, and onStop does not clear it, so the cached view is kept
     * across restarts.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, then plays only if the adapter has an item at that index and
     * the service is bound. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service is given this activity's list before the play intent, so TRACK_INDEX
            // refers to the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi set the title again, since
            // it only does so when this field is null.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and the UI refresh happens in
            // onServiceConnected instead.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setStatusText(String text) {
        // Stored first so the text survives recreation even if the view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        // Shared by name, so the saved shuffle and repeat modes are read from the same preferences
        // file wherever that name is used.
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved name in preferences wins; otherwise the mode comes from the local list, then the
     * service, then SEQUENTIAL. Playlist.ShuffleMode.valueOf throws IllegalArgumentException if
     * the stored name is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void restoreListPosition() {
        // getPreferences is private to this activity, so the saved list index is not shared with
        // other screens; it defaults to the top row, 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a single row taller than the screen,
            // and is stored as 0 so restoreListPosition scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Along with the index, the playlist's state name and current track are
                        // stored under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Without a time view there is nothing to make visible again, so the blinker is left as it
        // is.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            // Forced visible because stopping mid-blink could otherwise leave the time hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is cached here when found; onStop clears it again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCurrentPlaylistActive() {
        // This is the gate for most UI updates: the service may be playing another screen's
        // playlist, and then its state and broadcasts are ignored here.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate grant that Settings.System.canWrite
        // reports; earlier versions allow it without asking.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone service, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Same text as Environment.MEDIA_MOUNTED; read-only or removed storage gives false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        boolean pending;
        // Before the options menu exists there is no item to expand, so the request is remembered
        // and onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting a spinner that was
        // already stopped.
        startProgressWhenActionReady = false;
    }

    private void updateNowPlayingUi() {
        // Nothing is updated unless the service holds this activity's playlist, so another
        // playlist's track never shows here.
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view cache is empty, which playTrack and onStop
                // arrange, so broadcasts can change it in between without being overwritten here.
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps only one progress loop alive, even when this runs
                    // several times in a row.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Adds context menu items for the specified playlist item.
     * Options are enabled according to the state of their toggle.
     *
     * @param menu Menu, popup, window or other type of components implementing {@link ContextMenu}.
     * @param index Index of the playlist item that is referenced in the context menu invocation.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id names the action and the item id carries the playlist index;
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info, offered only when the row has an item; ringtone,
            // notification, alarm and share follow as groups 1 to 4 when their flags allow.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is also hidden on devices without phone service, where setRingtone
        // would refuse it anyway.
        if (ringtoneEnabled && hasPhoneService()) { // Show ringtone option only on phones
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are the class names listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, the write-settings screen opened by requestWriteSettings, is handled here.
        // If the setting is now allowed, the stored request moves on to the storage permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since cancelling the earlier dialog clears
                // them.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and plays its current index, or index 0 with no
            // playlist loaded, together with the player type extra.
            if (id == R.id.play) {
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
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service changes track; otherwise only the
                // local cursor moves and the rows are redrawn, so the next play starts from there.
                if (isCurrentPlaylistActive()) {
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
                if (isCurrentPlaylistActive()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                // list's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                        : Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored as pending and dialog 3 opens; its onPrepareDialog starts
        // the fetch and showTrackInfo replaces it with the info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 check the write-settings grant first and only then the storage
            // permission; each step keeps the request pending while waiting on the user.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeItem(selected);
                            // An item that describes as empty is shared with the default station
                            // title instead.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, DefaultTitles.getTitle(this, fallbackNameId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Group 11 downloads the track and then plays it. Live streams and items that are not
            // downloadable are skipped silently.
            case 11:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // The play and load PendingIntents use two different request codes from
                        // RequestCodes.next, so the system keeps them as separate PendingIntents
                        // rather than one replacing the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent names the track index, player type, playlist id, the
                        // manager's preferences name and the title, and carries a PendingIntent
                        // that starts the manager's LOAD for the same playlist file.
                        Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100071_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100071_PlaylistManager.createLoadIntent(this, "Radio100071_playlist.json");
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent that carries the same uri
                            // and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing; the AUTOPLAY extra is false on the intent path.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (16 and 17) only act when the row is the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 zeroes the row's saved progress; for the current track in the service
                // it also stops playback. Rows are redrawn only if something changed, which needs
                // the bound cache service for any non-current track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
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
                // Group 19 deletes the cached file, directly when bound or through a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The controls stub, buttons and list are wired first, then saved state is restored, then
        // the launch intent is read, and only then is the playlist built or requested, since that
        // step reads the restored track info flags.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100071_activity_title);
        // The stub is inflated with the radio controls layout; an inflated id of -1 (View.NO_ID)
        // makes the inflated view keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The field starts at -1, so the default title index is looked up once per instance.
        if (fallbackNameId == -1) {
            fallbackNameId = DefaultTitles.getDefaultIndex(this);
        }
        boolean trackInfoActive;
        if (bundle != null) {
            // A pending track info fetch counts as an active dialog too, which later makes
            // loadPlaylist accept a saved list of any age.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // auto-play again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch without "fromNotification" gives true and the first track plays
        // once a service and playlist are ready; a launch from the notification or any recreation
        // gives false.
        autoPlayPending = bundle == null && !fromNotification;
        // A load already running in the manager is not started twice; its broadcast will arrive
        // through the receiver registered in onStart.
        if (!Radio100071_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100071_track_types,
                    R.array.Radio100071_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 milliseconds is 24 hours; while a track info dialog is being restored,
                // 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Without the manager, the list is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio100071/radio_playlist_27";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio100071_track_files,
                        R.array.Radio100071_track_titles,
                        R.array.Radio100071_track_descriptions,
                        R.array.Radio100071_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start during a running load, both flags are computed here, since
                // nothing was restored from a bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio100071_track_types, R.array.Radio100071_track_files);
            }
            if (Radio100071_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyControlsColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState, and both OK and cancel clear showingTrackInfo so it is not
            // restored again.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                // Dialog 3 is an indeterminate progress shown while track info is fetched;
                // cancelling it cancels the running task and discards the dialog so it is rebuilt
                // next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its own icon; otherwise it is removed
        // from the menu.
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
        // The refresh item exists only for playlists from the manager; a deferred spinner request
        // is started now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the blinker stopped so neither acts on this activity
        // after it is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // No current track is tracked on this screen, so the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before refreshing so updatePlaylistView can scroll
                // back to it after PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only with a playlist loaded; otherwise the base
                // class gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track in the service, the text is its now-playing line, unless it is the
                // no-track text, plus the uri of a remote current item; otherwise the local
                // current item is described; empty text falls back to the default station title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, DefaultTitles.getTitle(this, fallbackNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items are applied here but reported as not handled, so the base class
            // also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position available to updatePlaylistView when the list
        // is rebuilt later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the info* fields each time it is shown; each section's heading,
        // line and text are hidden when its value is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The early return skips the hidden-section branch; both paths end the
                        // method.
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item: stream status for live streams,
            // embedded metadata for assets, or a remote read for other items.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals the last bad one is not fetched again, and
                    // the dialog goes straight to empty info.
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask.ResultListener shoutcastListener = new Radio100071ResultListener(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback metadataListener = new Radio100071TrackInfoCallback(this, item);
                // Assets are opened from the app's asset folder; a failed open logs the error,
                // clears the request and posts a runnable for the item instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio100071/radio_playlist_27";
                        // Example: folder "Radio100071/radio_playlist_27" and uri "a.mp3" give
                        // "Radio100071/radio_playlist_27/a.mp3"; a null or empty folder leaves the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio100071InfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                pendingTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // Without a pending item there is nothing to fetch, so an error runnable is posted
            // instead.
            if (handler != null) {
                handler.post(new Radio100071ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this activity's ringtone requests; an empty result array, as when the
        // request is interrupted, leaves the ringtone unset.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not, so it cannot be replayed.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed on return: status EXPANDED rebuilds from
        // resources, and SAVED reloads the file with a 24-hour limit.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100071_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here must match those read in onCreate; the pending item is saved as a
        // Parcelable so the fetch can restart.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not written again.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type from podcast preferences is read on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // audioBinding keeps a second bind from starting while the first is still in progress.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // bindService's return value becomes the flag, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start with the local broadcast manager; the null
        // checks pair with onStop, which unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100071.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes at once from a service already bound, since onServiceConnected is not called
        // again while the binding is kept.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Manager-built playlists are saved on stop unless a save is already running.
        if (playlistIsExpandable && !Radio100071_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so its callback does not arrive after
        // stop.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the progress loop posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The title and seek bar caches are dropped so they are looked up again and the title is
        // reset by updateNowPlayingUi.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background as it is; the text color is always
        // applied, and -1 there also falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlsColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // another list's events never change these controls.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // "0:00" before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's state indicator matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text; a non-empty text that arrives while
                // stopped is blanked unless the title already shows no track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // Only the ERROR action reaches the message check; TRACK_CHANGED causes no update
            // here.
            if (!"com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist and both
         * services through it.
         */
        Radio100071 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs in the background. Nothing is done without a playlist and a bound cache
            // service, and the result reports whether any cache entry changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage readiness and network availability are read once per run and used for
                // every item.
                boolean cacheUsable = NetworkState.isStorageReady();
                boolean autoDownload = NetworkState.isAvailable();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean active = currentPlaylist.isSameAs(service.getPlaylist());
                    // When the service holds another list, no row is current; the items are
                    // compared with AudioItem.empty() instead of the service's item.
                    AudioItem current = active ? service.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // The loop also stops once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is missing, or whose storage is not
                                // ready, loses its flag; an unflagged DOWNLOADED entry is flagged
                                // if its file exists and reset to NONE if not.
                                if (cacheItem.flagged) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With the network available, QUEUED entries are requested for
                                // download; otherwise a PLAYING or STREAMING entry that is not the
                                // active current track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active list takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; when
                            // stopped it is skipped.
                            if (active && isCurrent) {
                                CacheItem.CacheState playState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and DOWNLOADED checks run, and no
                    // play states are touched.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only if something changed and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
