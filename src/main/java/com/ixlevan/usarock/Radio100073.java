/*
 * Runs one radio playlist screen: it lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService and tracks cached downloads through a bound AudioCacheService.
 * Radio100073_PlaylistManager loads, expands and saves the playlist in the background, and reports
 * back through local broadcasts that PlaylistManagerReceiver turns into a new playlist, which is
 * then pushed into the audio service. AudioServiceReceiver turns playback broadcasts into title,
 * time, seek bar and play/pause updates, but only while the service holds a playlist that isSameAs
 * this one. onStart binds both services and registers all three receivers, and onStop undoes each
 * of those steps, so every field tied to a service or receiver is valid only between the two. Row
 * context menus lead to ringtone setting with its permission steps, sharing, track info dialogs
 * and cache actions.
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
 * The activity is its own click listener for the control buttons, and also the adapter's row-tap
 * and row-context-menu listener, so the adapter is built with this instance passed three times.
 */
public class Radio100073 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // static variables
    private static boolean initialFlag = true;
    /**
     * One checker is shared by every instance; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // strings and string constants
    private String statusText;     // stores the track or status message

    // number variables
    int themeColor = -1;
    /**
     * Set only from onToolbarSwatchReady when the swatch supplies a color other than -1, and then
     * painted onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Menu group id of the sound being set (1 ringtone, 2 notification, 3 alarm) while a confirm
     * dialog, the system settings screen or a permission request is outstanding; -1 means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row chosen for the pending ringtone, notification or alarm request; kept alongside
     * pendingRequestCode so the asynchronous permission callbacks can finish the job, and reset to
     * -1 with it.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Color applied to the control icons and texts; applyThemeColors overwrites this starting
     * value.
     */
    private int tintColor = -536870913;
    /**
     * Derived from tintColor by applyThemeColors when the toolbar theme attribute resolves;
     * otherwise it equals tintColor.
     */
    private int activeTintColor = -536870913;

    // miscellaneous and objects
    private Playlist playlist;
    /**
     * Obtained from the binder in cacheServiceConnection and null until that connection completes;
     * most cache actions fall back to sending an intent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered with broadcastManager; onStart creates and registers it
     * and onStop unregisters and clears it, which lets onStart use null as the "not registered"
     * test.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the playlist manager broadcasts; registered and cleared under the same
     * null-means-unregistered rule as audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the ringtone service broadcasts; registered and cleared under the same rule as the
     * other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Shared by the RecyclerView and the scroll save and restore helpers, which do nothing while
     * it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingDialog;
    /**
     * Service reference taken from the binder on connection; it survives onServiceDisconnected, so
     * a non-null value does not prove the service is still bound, which is why playTrack also
     * checks serviceBound.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast so successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Sync task started on every cache service connection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created in onCreate and assumed non-null afterwards by the receivers, playTrack and the
     * context menu handlers.
     */
    protected RecyclerView recyclerView;

    // booleans
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; it stops onStart from issuing a second bind while
     * the first is still connecting and tells onStop to unbind even before the connection arrived.
     */
    private boolean bindingInProgress = false;
    /**
     * With the values assigned here, only the share entry is offered in the row context menu; the
     * ringtone, notification and alarm entries and their handlers depend on these three flags
     * being true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry in the row context menu and its handler in onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share action is pinned to the bar or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Holds bindService's return value, so a bind that could not start is never unbound in onStop.
     */
    private boolean cacheBound;
    /**
     * Next visibility for the time view; the blink runnable applies it and flips it on every tick.
     */
    private boolean blinkState = false;

    // handler stuff
    private final Handler handler = new Handler();

    // UI
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTitleText; playTrack and onStop clear it so the next update finds the
     * view again and updatePlaybackUi knows it should reset the title.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText; also the view that carries the progress updater and
     * the blink effect.
     */
    private TextView currentTimeView;
    /**
     * Play and pause sit in the same spot; updatePlayPauseButtons shows only one of them at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation captured once in onCreate; -1 means no display was available.
     */
    private int initialRotation = -1;

    // broadcast
    private LocalBroadcastManager broadcastManager;

    /**
     * Row requested through the "AutoPlayTrack" launch extra, -1 for none; consumed once by
     * whichever of onServiceConnected or refreshPlaylistView first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set on a fresh launch that is not from a notification; asks the same two places to start
     * track 0 once, unless a specific track index is pending.
     */
    private boolean autoPlayPending;
    /**
     * Whether the toolbar keeps its refresh action; true only for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resource arrays describe a playlist the manager service must expand;
     * chooses between service loading and building in place, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * With -1 the tint comes from the text color of the toolbar theme attribute; any other value
     * is used as the tint directly. Called from onCreate with -1 and again from
     * onToolbarSwatchReady, so the icons are re-tinted once the swatch is known. Each view is
     * looked up and skipped if absent, since the controls layout may lack some.
     */
    private void applyThemeColors(int color) {

        // When the toolbar theme attribute resolves to 0, tintColor keeps its previous value.
        if (color == -1) {
            // use the theme's color
            int menuTheme = ThemeUtils.resolveAttr(Radio100073.this, R.attr.toolbar_theme);
            if (menuTheme != 0) {
                int dupColor = ThemeUtils.getThemedContext(Radio100073.this, menuTheme);
                tintColor = ThemeUtils.getTextColor(dupColor);
            }
        } else {
            tintColor = color;
        }

        activeTintColor = tintColor;
        // Resolved again because the themed-context step is needed to derive activeTintColor even
        // when an explicit color was passed.
        int menuTheme = ThemeUtils.resolveAttr(Radio100073.this, R.attr.toolbar_theme);
        if (menuTheme != 0) {
            int dupColor = ThemeUtils.getThemedContext(Radio100073.this, menuTheme);
            activeTintColor = ThemeUtils.getTintColor(dupColor, tintColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the tint only where the icon already has pixels, so the icon keeps its
            // shape and transparency but takes the new color.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }

        // color the stop button
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing when the layout has no time view; the found view is cached for later calls.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup so the text survives even without a view: it
     * is saved with the instance state and compared against the no-track text when playback stops.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager type constants to their user-visible names for failure
     * messages; any other value throws IllegalArgumentException, and the callers in this class
     * pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(id);
    }

    /**
     * ringtoneAudioId here is the context menu group id (1, 2 or 3), not a RingtoneManager type,
     * and it doubles as the permission request code so onRequestPermissionsResult can tell which
     * sound was asked for. The pending fields are written first because every later path,
     * including asynchronous ones, reads them from there.
     */
    private void setRingtoneWithPermission(int ringtoneAudioId, final int position) {

        pendingRequestCode = ringtoneAudioId;
        pendingPosition = position;

        // Writing the sound file needs external storage write access; without it the request is
        // made either directly or after an explanation dialog.
        if (ContextCompat.checkSelfPermission(Radio100073.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When no rationale is due (first request, or the user blocked further prompts) the
            // system dialog is requested at once; otherwise the explanation dialog comes first and
            // OK triggers the request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneAudioId);
            } else {

                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog routes both the OK and the Cancel buttons to this one
                // listener, so it switches on the button; any answer other than OK drops the
                // pending request.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Read from the field rather than the parameter so the request
                                // uses whatever is pending when the user answers.
                                int requestCode = pendingRequestCode;
                                ActivityCompat.requestPermissions(Radio100073.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                // Back or a tap outside cancels the dialog without a button, so the pending state
                // must also be cleared here.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, handler, cancelHandler);
            }

        } else {

            // Permission already held: group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
            // to TYPE_ALARM; any other id sets nothing, but the pending state is still cleared
            // below.
            switch (ringtoneAudioId) {

                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The second parameter is a RingtoneManager type constant, not a group id. Checks run in a
     * fixed order and the first failure shows a long toast and returns: storage mounted, playlist
     * present, position valid with an item, item not a live stream, and phone service available
     * for ringtones. Only then is the work handed to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneAudioId) {

        // show messages on all failure conditions

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneAudioId));
            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Checked after storage, so an unmounted card reports the storage problem even when there
        // is also no playlist.
        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // getItem is called only for a valid index; an invalid one leaves item null and takes the
        // same "could not get item" path as a null item.
        boolean isValidPosition = playlist.isValidIndex(position);
        AudioItem item = null;
        if (isValidPosition) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no finite file to install as a sound.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneAudioId));
            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds go ahead on
        // devices without telephony.
        if (!hasPhoneService() && ringtoneAudioId == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's asset folder and the RingtoneManager type travel as extras; the
        // service's outcome arrives as a broadcast for SetRingtoneReceiver.
        Intent intent = new Intent(Radio100073.this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneAudioId);
        startService(intent);
    }

    /**
     * Registered in onStart on the local broadcast manager. It handles state, position,
     * now-playing text and error broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped whenever the service's playlist is not the same as this
            // screen's, so playback started from another playlist never changes this screen's
            // controls.
            if (isPlayingThisPlaylist() == false) {
                // do not handle messages for other playlists
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a constant name, so
                // the service must send one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Entering Preparing resets the seek bar and time to zero and shows the pause
                    // button straight away; stopping the blink and forcing the time visible is
                    // needed because a blink stopped mid-cycle can leave the view invisible.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink is stopped only when the time view is already known; otherwise
                        // there is nothing to restore.
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updatePlaybackUi also restarts the once-per-second progress poll for the new
                    // play session.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // A paused track makes the elapsed time flash until another state stops the
                    // blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    // The seek bar is looked up again because onStop clears the field. The title
                    // is cleared unless it already shows the no-track text, so the name of a
                    // finished track does not linger while the placeholder stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects which row is
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated whether or not a seek bar exists; the bar is moved only
                // when present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                } else {
                    // the seek bar is hidden for this stream
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track placeholder. For a non-empty text
                // while the service is stopped: with the title showing "Song A", the text becomes
                // "" so the stopped screen stays blank; with the title showing the placeholder,
                // the new text is used as sent.
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * Receives the manager service's results. LOADED replaces the playlist, saves it and updates
     * the controls; NOT_LOADED starts an expansion from resources; EXPANDED swaps the playlist
     * like LOADED but without saving here, since the expansion intent asks the manager to save,
     * and stops the refresh animation; ERROR stops the animation only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out against the old playlist before it is replaced: false when there is
                // no service or the service holds a different non-null playlist; true otherwise,
                // which also guarantees audioService is non-null for the setPlaylist call below.
                boolean isFreshLoad = true;

                // A service with no playlist counts as a fresh load, so the new list is handed to
                // it.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isFreshLoad = false;
                }

                // get the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle follows the stored preference through getShuffleMode, while repeat is
                // reset to OFF on every load.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the result through this static slot, not through the
                // intent; a null slot leaves the current playlist in place.
                Playlist newList = Radio100073_PlaylistManager.getLastPlaylist();
                if (newList != null) {

                    // use the new playlist
                    playlist = newList;

                    // set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list before the view and
                    // the service see it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was idle or on the same list, it is given the new instance
                    // so both sides share one object.
                    if (isFreshLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // After a reload, a paused session on this playlist flashes the time again,
                    // because the views may not have been told of the pause.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();

            } else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, taken before the playlist field changes.
                boolean isFreshLoad = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isFreshLoad = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio100073_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isFreshLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh action never
                // stays spinning after an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the title text is untouched.
                // PlaylistStatus.valueOf throws if the extra is not a status name.
                String statusText = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // keeps the current track of the service's playlist when it is replaced by an equal one
    private void syncServicePlaylist(Playlist newList) {
        // Before the service takes newList, the current track is carried over when the service
        // already holds an equal list under a different state. The service list's own current
        // index is kept if it still points at the service's current item; otherwise the item is
        // searched in newList, first as an item and then by uri. Example: the service list is at
        // index 4 while the service now plays item Y; the index becomes newList.indexOf(Y), or
        // indexOfUri(Y.uri) if that is -1. The index is applied only when valid, and the playback
        // state is copied in either case.
        if (audioService != null && newList != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                // Callers assign the playlist field to newList before calling, so this compares
                // the service's list with the incoming one; when they already match, the index is
                // left alone.
                if (!audioList.matches(playlist)) {
                    // A service list that is neither matching nor the same playlist belongs to
                    // other content, so the method returns without replacing it.
                    if (!audioList.isSameAs(newList)) {
                        return;
                    }
                    int trackIndex = audioList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newList.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Copied so the new list reports the same playing, paused or stopped state as the
                // service.
                newList.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or the lists are the same playlist; player
            // type 3 is the value every call site in this class sets.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles cache records with files on storage and with current
     * playback, then reports whether any record changed. Started on each cache service connection
     * and cancelled in onStop; onPostExecute redraws the list only for a true result from a task
     * that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(); every step in doInBackground goes through it.
         */
        Radio100073 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Returned as a Boolean, including from the early exits on cancellation, so the rows
            // already changed still get redrawn.
            boolean needsUpdate = false;
            // Read once, since the main thread may replace or clear these fields meanwhile.
            AudioService service = radio.audioService;
            Playlist playlist = radio.playlist;
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (playlist != null && radio.audioCacheService != null) {

                // When storage is not ready, no cached file can be confirmed, so every flagged
                // item loses its flag and every unflagged downloaded item drops to NONE.
                boolean cacheEnabled = NetworkState.isStorageReady();
                boolean downloadEnabled = NetworkState.isAvailable();

                // With a service, the pass also updates download queues and playing markers;
                // without one only the file checks below run.
                if (service != null) {
                    // When the service plays another playlist, currentItem is a placeholder item
                    // instead of the service's real one, so rows of this list are not treated as
                    // the current item.
                    boolean isPlayingThisPlaylist = playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem = null;
                    if (isPlayingThisPlaylist) {
                        currentItem = service.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Checked once per row so onStop's cancel ends the loop at the next item.
                        if (isCancelled()) {
                            return Boolean.valueOf(needsUpdate);
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items known to the cache have records to reconcile; the
                            // current-item block further down runs for every row.
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) { // this is a user flag, not an item status

                                    // make sure file is in cache
                                    boolean exists = false;
                                    // A file is treated as present only when storage is ready and
                                    // the record has a non-empty file name that resolves to an
                                    // existing path.
                                    if (cacheEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFileName = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File destFile = new File(destFileName);
                                        if (destFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    // A flagged record whose file has gone loses the flag; a
                                    // present file needs no change.
                                    if (exists == false) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged downloaded record is either confirmed (flag
                                    // set) or reset to NONE when its file is missing; both
                                    // outcomes count as a change.
                                    boolean exists = false;
                                    if (cacheEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFileName = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File destFile = new File(destFileName);
                                        if (destFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                // QUEUED records are requested again only when a network is
                                // available, and only for downloadable items that are not live
                                // streams.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker on any row other than the
                                    // current item of this playlist is left over from earlier
                                    // playback and is set to STOPPED.
                                    if (isPlayingThisPlaylist == false || isCurrentItem == false) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves the record alone.
                            if (isPlayingThisPlaylist && isCurrentItem) {

                                AudioCacheService cacheService = null;
                                CacheItem.CacheState status = null;

                                if (service.isPlaying() == true) {
                                    if (service.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService = radio.audioCacheService;
                                } else if (service.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    cacheService = radio.audioCacheService;
                                }
                                if (cacheService != null && status != null) {
                                    cacheService.setItemStatus(uri, status);
                                    needsUpdate = true;
                                }
                            }

                        }
                    }
                } else {

                    // audio service is null (typically an error)

                    int count = playlist.size();
                    // Same file reconciliation as above, without the queue and playback markers
                    // that need the service.
                    for (int index = 0; index < count; index++) {

                        if (isCancelled()) {
                            return Boolean.valueOf(needsUpdate);
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem;

                            // Rows without a cache record are skipped.
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                cacheItem = radio.audioCacheService.getCacheItem(uri);
                            } else {
                                continue;
                            }

                            if (cacheItem.flagged) {

                                boolean exists = false;
                                if (cacheEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String destFileName = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                    File destFile = new File(destFileName);
                                    if (destFile.exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists == false) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    needsUpdate = true;
                                }

                            } else {

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFileName = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File destFile = new File(destFileName);
                                        if (destFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean changes = (Boolean) result;
            // A task cancelled in onStop may still finish; this check keeps it from touching the
            // list after the activity stopped.
            if (!isCancelled()) {
                if (changes) {

                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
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
     * Connection for the AudioService bind made in onStart or playTrack. On connect it refreshes
     * the controls, resumes the paused blink, reconciles the two playlists and then fires any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service; get() can return null, so each later
            // step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // check for audio track differences
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                // A service without tracks takes this screen's playlist, with auto-start off so
                // nothing plays until asked.
                if (audioList == null || audioList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When both are the same playlist, the service's instance is adopted so its
                    // current index and state show in the list; a different playlist in the
                    // service is left alone.
                    if (playlist.isSameAs(audioList)) {
                        playlist = audioList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                }

                // An explicit track index wins over the plain auto-play flag; both are cleared so
                // each fires at most once.
                if (autoPlayTrackIndex >= 0) {
                    // Auto-play starts only when the service is stopped or paused on another
                    // playlist, so a running session or this list's paused one is not interrupted.
                    // Example: launched with AutoPlayTrack 2 and the service stopped gives
                    // playTrack(2).
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioList))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioList))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the AudioCacheService bind made in onStart; cacheBound was already set from
     * bindService and is reset here if the service goes away.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's file merged into it, so
            // the sync task below reads the combined records.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100073_cache.dat");
            // A new task starts on every connection; onStop cancels the one the field refers to.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio100073.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Toggles the time view each time the timer fires, which makes the elapsed time flash while
     * paused. Stopping the timer does not restore visibility, so each stop site sets the view
     * visible itself.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without a time view the state is not flipped either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing;
     * the loop ends on its own once playback stops and is removed in onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        // show zero if not playing
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable is posted on whichever view it updates, so removeCallbacks on
                    // the time view in onStop clears only the copy posted there.
                    if (audioService.isPlaying()) {
                        // If we're playing, repost this runnable
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // the seek bar is hidden for this stream
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        // show zero if not playing
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // If we're playing, repost this runnable
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only while the service plays this playlist. The title is set here only after playTrack
     * or onStop cleared the cached title view; otherwise broadcasts keep it current.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack() == true) {

                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // Same -1 convention as the progress poll: no position shows as "0:00".
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    String timeText = TimeFormatter.format(currentTime);
                    setCurrentTimeText(timeText);
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() == true && currentTimeView != null) {
                    // Any earlier post is removed first so that repeated calls never run two
                    // one-second loops at once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // the next blocks of code update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False whenever the service or the playlist is null; true only when the playlist isSameAs the
     * one held by the service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService == null) {
        } else if (playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only when the argument says
     * playing and the service's playlist is this one, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
     * 86400000, which is 24 × 60 × 60 × 1000 ms or one day, or 0.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100073.PlaylistManager.action.LOAD", null, Radio100073.this, Radio100073_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100073_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. An empty
     * playlist carrying the folder, source, modes and id is stored in the manager's static slot
     * first for the service to fill, and the intent carries only the array resource ids. The
     * refresh animation runs until PLAYLIST_EXPANDED or an expansion ERROR arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usarock.Radio100073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100073_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio100073.this);
        expander.folder = "Radio100073/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is also the id given to the playlist built in place in onCreate, so both
        // paths produce the same playlist id.
        String id = getClass().getName();
        expander.id = id;
        Playlist uninitialized = expander.build();
        // Must be stored before startService so the manager finds it when handling the intent.
        Radio100073_PlaylistManager.setLastPlaylist(uninitialized);

        // The files, titles, descriptions and types arrays are read by the manager as parallel
        // arrays describing the same tracks.
        int filesId = R.array.Radio100073_track_files;
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", filesId);

        int titlesId = R.array.Radio100073_track_titles;
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", titlesId);

        int descriptionsId = R.array.Radio100073_track_descriptions;
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

        int typesId = R.array.Radio100073_track_types;
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100073_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only marks the animation as pending.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll row, then fires pending auto-play under the same rules as onServiceConnected.
     * Whichever of the two runs first with both a playlist and a service consumes the request.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, row-tap listener and context menu listener.
            RecyclerView.Adapter adapter = new PlaylistAdapter(Radio100073.this, Radio100073.this, Radio100073.this,
                    playlist, R.layout.audio_list_row_radio100073);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter change keeps the saved row visible even though the list
        // contents were replaced.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingThisPlaylist = false;
                Playlist serviceList = audioService.getPlaylist();
                isPlayingThisPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingThisPlaylist == false)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playNow = false;
                boolean isPlayingThisPlaylist = false;
                Playlist serviceList = audioService.getPlaylist();
                isPlayingThisPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingThisPlaylist == false)) {
                    playNow = true;
                }
                if (playNow) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * All instances read and write this one named preferences file, which holds REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        // for Radio100073
        String name = "com.ixlevan.usarock." + "AudioActivity";
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service and to the playlist, persists its name under REPEAT_MODE
     * with a synchronous commit, and toasts only a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = mode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. Enum.valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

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
     * The service may hold a different object than this screen's playlist, so the mode is set on
     * both before being persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listToShuffle = null;
        if (audioService != null) {
            listToShuffle = audioService.getPlaylist();
        }
        if (listToShuffle != null) {
            listToShuffle.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = mode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void restoreScrollPosition() {
        // Activity-private preferences, separate from the shared file that getPrefs opens.
        SharedPreferences prefs = Radio100073.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = 0;
            // With nothing saved the list scrolls to row 0.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Runs on every onPause and before a manual refresh. It stores the first fully visible row,
     * mapping -1 (no row fully visible, as with an empty list) to 0; the playback state and
     * current index are written only when a playlist exists.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Collapsing the refresh action view ends the animation; the pending flag is cleared so a
     * later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * When the menu item is not available yet the request is remembered, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false; // ready, start it now
        }
        startProgressPending = delay; // if true, will get started by options menu
    }

    /**
     * Saves through the manager service, which reads the playlist from its static slot rather than
     * from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100073.PlaylistManager.action.SAVE", null, Radio100073.this, Radio100073_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100073_playlist.json");
        // Must be set before startService so the manager saves this playlist and not an older one.
        Radio100073_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        int trackIndex = position;
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, so
     * onContextItemSelected can recover both: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Groups 11 to 19 are handled there as well.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Invalid rows get no menu at all.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for rows that have an item; a null item still gets the
            // remaining entries under a generic header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // ringtone
        if (ringtoneAllowed && hasPhoneService()) {
            // Ringtones also need a phone radio, matching the check in setRingtone.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // notification sound
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // alarm sound
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // share
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having it.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int nPhoneType = manager.getPhoneType();
            if (nPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    boolean showingTrackInfo; // set to false once onOK is called
    /**
     * Vertical scroll of the track info text, saved while the dialog is showing and reapplied
     * after it is filled.
     */
    int trackInfoScrollY;

    /**
     * The track info strings are written by showTrackInfo, read by onPrepareDialog and carried
     * across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared when
     * the result arrives or the fetch is cancelled. The progress dialog removes itself when it
     * finds this null.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned null; a new request for that same
     * uri shows empty info instead of fetching again. It is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Both buttons go to okListener, which must tell them apart by button id; back or a tap
     * outside reaches cancelListener instead, when one is given.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener);

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        builder.create().show();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before every showing and fills or starts the work. The info dialog's inflated view is kept
     * in trackInfoView for that filling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a later recreation from restoring a
                                // dialog the user already closed.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one and onPrepareDialog starts a new lookup.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Radio100073.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = prog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * View inside the info dialog, set when that dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * For the info dialog it fills the fields; for the progress dialog it starts the lookup, so
     * every showing of the progress dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO: {

                // fill in text here, regardless of dialog state

                if (showingTrackInfo && trackInfoView != null) {

                    // Fields are filled only while showingTrackInfo is set, so a reused dialog
                    // never shows stale data from a closed one.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title falls back to the no-title text.
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title += trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Each optional section has a heading, a divider and a text; all three are
                    // shown with a non-empty value and all three hidden otherwise. showTrackInfo
                    // leaves artist, album and year empty, so those sections stay hidden for items
                    // shown through it.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoDescription);
                            titleTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; scrolling earlier would be limited by the old content height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // With no item to fetch, as after a recreation with nothing pending, the dialog
                // removes itself; the removal is posted so it runs after the current show
                // finishes.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Live streams get a stream-status lookup unless the same uri failed last time, in
                // which case empty info is shown directly.
                if (pendingTrackItem.type.isLiveStream()) {
                    final AudioItem item = pendingTrackItem;
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamStatus info) {
                                // A null result marks this stream so the next request for it skips
                                // the lookup. Example: stream U fails once, lastBadHtml becomes U,
                                // and the next info request for U shows empty info straight away.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    break;
                }
                // Non-stream items read tag info either from the bundled asset file or, for items
                // that are not assets, from their remote location.
                final AudioItem item = pendingTrackItem;
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamStatus info) {
                        showTrackInfo(item, info);
                    }
                };
                if (!item.isAsset()) {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }

                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    // Path inside the assets: with folder F and uri N it is "F/N"; with an empty
                    // folder it is N alone. With no playlist the folder used for this screen's
                    // tracks is assumed.
                    String assetFolder = playlist != null ? playlist.folder : "Radio100073/radio_playlist_29";
                    String assetFileName;
                    if (assetFolder != null && !"".equals(assetFolder)) {
                        assetFileName = assetFolder + "/" + fileName;
                    } else {
                        assetFileName = fileName;
                    }
                    // openFd can fail, for example on a missing or compressed asset; the catch
                    // then shows the empty info instead.
                    AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                    assetTask.execute(new AssetFileDescriptor[]{descriptor});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, StreamStatus.empty());
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed stream; a null uri gives
     * false.
     */
    private boolean isNewTrackInfo(String uri) {
        boolean result = false;
        if (uri != null) {
            String lastBad = lastBadHtml;
            if (uri.equals(lastBad) == false) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears the in-flight state at once, then on the main thread closes the progress dialog,
     * fills the info fields and shows the info dialog. For null or empty info only the item title
     * is set and the status text is blank; otherwise the song title is appended after two line
     * breaks and the status text lists online state, current and unique listeners, peak listeners,
     * maximum listeners and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        // Posted because callers include onPrepareDialog and task callbacks, where removing and
        // showing dialogs directly would interfere with the dialog being shown.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio100073.DIALOG_GETTING_TRACK_INFO);
                    String statusText = "";
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        statusText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A stream without a current song title shows the item title alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero online value counts as online.
                        boolean online = (info.online != 0);
                        int resId = (online ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // current and unique listeners fill the two placeholders of one string
                        // resource.
                        String listenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusText = getString(resId) + newLine + listenersText;
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText += newLine + peakListeners;
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText += newLine + maxListeners;
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        statusText += newLine + bitrate;
                    }
                    // The status lines go into the shoutcast section; artist, album and year are
                    // blanked so their sections hide.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio100073.this.showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu and the group id picks the
     * action; -1 means the entry did not come from those row menus and goes to the superclass.
     * Every handled group returns true, even when its checks make it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: {
                if (ringtoneAllowed) {
                    // Setting a system sound first needs the write-settings permission on newer
                    // systems; its result comes back in onActivityResult with code 50, which
                    // continues with the storage permission step.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        setRingtoneWithPermission(1, position);
                    }
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        setRingtoneWithPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        setRingtoneWithPermission(3, position);
                    }
                }
                break;
            }

            // The share text is built from the row's item; an item that produces no text falls
            // back to a default built from themeColor.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            String message = buildNowPlayingText(audioItem);
                            // An item with neither title nor uri yields an empty text, so the
                            // generic "listening to" line is used.
                            if (message.length() == 0) {
                                String article = DefaultTitles.getTitle(Radio100073.this, themeColor);
                                message = getString(R.string.listening_to, article);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup.
            case 6: {

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        pendingTrackItem = item1;
                        Radio100073.this.showDialog(Radio100073.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Downloads the item and plays it when the download completes. A play intent for
            // AudioService, carrying the row, player type, playlist id and a way to reload the
            // playlist, is wrapped in a PendingIntent that the cache service fires once the
            // download is done.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the play and reload PendingIntents
                        // distinct, because PendingIntents that differ only in extras would
                        // otherwise be treated as the same one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.ixlevan.usarock.audio.action.PLAY",
                                null, Radio100073.this, AudioService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100073_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }
                        // Lets the audio service reload this playlist from its saved file when it
                        // has to run the play intent after the screen has gone.
                        Intent loaderInfo = Radio100073_PlaylistManager.createLoadIntent(Radio100073.this, "Radio100073_playlist.json");
                        PendingIntent loaderIntent = PendingIntent.getService(this, RequestCodes.next(), loaderInfo, 0);
                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", loaderIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; any other row is ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio100073.this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio100073.this, audioService.getClass()));
                }
                break;
            }

            // After the change the rows are redrawn so the progress display updates.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean hasChanged = false;
                    // The current track is stopped and its saved progress is reset. Any other row
                    // only has its progress reset, and only when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        hasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        hasChanged = true;
                    }
                    if (hasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Queues a download without autoplay; live streams and items that are not downloadable
            // are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deletes the cached file, by direct call when bound and by intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The share action is pinned to the toolbar with its icon when enabled and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set; its reference lets the refresh
     * animation start later, and a start requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // show or hide sharing
        if (shareMenuEnabled) {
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

        // show or hide refresh
        if (needRefreshAction) {
            // Stored so start and stop of the refresh animation can expand and collapse its action
            // view; cleared when the item is removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the menu is created, and whenever the refresh action is not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * Returns true for actions handled here and otherwise lets the superclass try; the shuffle
     * items leave handled false, so the superclass also sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Always answers with the no-current-track message.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll row is saved first so the rebuilt list reopens at the same place.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Prefers the service's now-playing text, unless it is the no-track placeholder, plus
            // the uri of a remote current item; without a service track it uses the playlist's
            // current item. An empty result falls back to the generic line.
            case R.id.share: {

                // get the current item
                String text = "";
                // This path applies whenever the service has a track, even one from another
                // playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();  // the current track string

                    // start with the metadata from the service
                    if (trackText != null && trackText.length() > 0) {
                        if (!trackText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackText);
                        }
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current item, leaving the text empty.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = buildNowPlayingText(item1);
                    }
                }

                // construct a default message if needed
                String message = "";
                if (text.length() == 0) {
                    String article = DefaultTitles.getTitle(Radio100073.this, themeColor);
                    message = getString(R.string.listening_to, article);
                } else {
                    message = text;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                Radio100073.this.startActivity(intent);
                handled = true;
                break;
            }

            // Stop from the toolbar is sent to the service when one is known and counts as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For a titled item it gives "title (a, b, c)" from the artist, album and year fields, keeping
     * only the non-empty ones in that order, and adds a space and the uri for remote items. An
     * untitled item uses its uri alone. The result is wrapped in the listening_to text, or is ""
     * when there is nothing. Example: title "Song", artist "A", empty album, year "1999" gives
     * "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {

        String part1 = "";
        String part2 = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {

                // These locals hold the item's artist, album and year respectively.
                String date = item.artist;
                String time = item.album;
                String location = item.year;
                boolean hasDate = (date != null && date.length() > 0);
                boolean hasTime = (time != null && time.length() > 0);
                boolean hasLocation = (location != null && location.length() > 0);
                if (hasDate || hasTime || hasLocation) {
                    part1 += name + " (";

                    if (hasDate) {
                        part1 += date;
                        if (hasTime) {
                            part1 += ", " + time;
                        }
                        if (hasLocation) {
                            part1 += ", " + location;
                        }
                    } else if (hasTime) {
                        part1 += time;
                        if (hasLocation) {
                            part1 += ", " + location;
                        }
                    } else if (hasLocation) {
                        part1 += location;
                    }
                    part1 += ")";
                } else {
                    part1 = name;
                }
                if (item.isRemote()) {
                    part2 = " " + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    part2 = item.uri;
                }
            }
        }
        // An empty combination returns "" rather than a bare "listening to", so callers can
        // substitute their own default.
        String result = (part1 + part2).length() > 0 ? getString(R.string.listening_to, part1 + part2) : "";
        return result;
    }

    /**
     * Marks the row as current, then, when the adapter has an item there and a service is known,
     * hands the playlist to the service and sends a play intent with the index. titleView is
     * cleared so updatePlaybackUi sets the title again. When the service is not bound, the same
     * intent is used to bind and the controls update from onServiceConnected instead.
     */
    private void playTrack(int requestedIndex) {

        if (playlist != null) {
            // Set before the service receives the playlist, so both sides agree on the current
            // track.
            playlist.setCurrentIndex(requestedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(requestedIndex) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio100073.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", requestedIndex);
            startService(intent);

            titleView = null;
            // audioService can outlive the binding after onServiceDisconnected, so the bound flag
            // is checked separately.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio100073_activity_title);
        return result;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        String result = "";
        result = "Radio".toLowerCase() + "_event";
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service as intents; previous and
     * next go to the service when it plays this playlist and otherwise move this list's own index;
     * the shuffle and repeat indicators cycle their modes and toast the new one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        switch (id) {

            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio100073.this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio100073.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio100073.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Outside an active session only the local index moves, and the list is redrawn to
            // show the new current row.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio100073.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio100073.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Radio100073.this, message, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getShuffleMode, so a stored preference decides the starting point.
            case R.id.indicator_shuffle: {
                String remark;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    remark = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, remark);
                } else {
                    remark = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, remark);
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String remark = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, remark);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String remark = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, remark);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String remark = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, remark);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores what onCreate needs to resume: the item whose info was being fetched, the last failed
     * stream, the info dialog flag with its scroll offset, the info strings, the refresh flags and
     * the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save our own state now
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(Radio100073.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(Radio100073.TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
                }
            }
        }
        outState.putString(Radio100073.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Radio100073.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Radio100073.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Radio100073.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Radio100073.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Radio100073.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(Radio100073.START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(Radio100073.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(Radio100073.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True when the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean startProgressPending;

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";

    /**
     * Managed dialog ids switched on by onCreateDialog and onPrepareDialog; other ids go to the
     * superclass.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need the check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio100073.this);
        }
        return true;
    }

    /**
     * Explains why system settings access is needed and, on OK, opens the system screen for this
     * package; the result arrives in onActivityResult with code 50 while the pending fields still
     * hold the request.
     */
    private void requestWriteSettingsPermission(int ringtoneAudioId, final int position) {

        pendingRequestCode = ringtoneAudioId;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.ixlevan.usarock"));
                        // Must match the case in onActivityResult that resumes the pending
                        // request.
                        int requestCode = 50;
                        startActivityForResult(intent, requestCode);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, handler, cancelHandler);
    }

    /**
     * Decides by re-checking canWriteSettings rather than by resultCode, and resumes only when
     * both pending values are set; setRingtoneWithPermission may then ask for storage access next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }

            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the group ids passed by setRingtoneWithPermission and map to the
     * same three sound types. An empty result array counts as denied. The pending fields are
     * cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only a fully mounted volume counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Binds the audio service unless bound or already binding, binds the cache service, registers
     * the three receivers on the local broadcast manager, then refreshes the controls. onStop
     * undoes each step, so these run again on every return to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get the current play type
        streamType = PodcastPreferences.getPlayerType(Radio100073.this);

        // bind to audio service if necessary
        if (serviceBound == false) {
            // The bind intent carries the START action and player type 3.
            if (bindingInProgress == false) {
                bindingInProgress = true;
                Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, Radio100073.this, AudioService.class);
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // The cache connection names the cache files and starts the sync task once it is
            // connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the AudioServiceReceiver if necessary
        if (audioReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts from the audio
            // service.
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register the SetRingtoneReceiver if necessary
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register the PlaylistManagerReceiver if necessary
        if (playlistReceiver == null) {
            // Every result the playlist manager reports: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update UI
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the sync task, unbinds both services,
     * unregisters the receivers, stops the progress poll, drops cached views and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable) {
            // No save is started while the manager is still saving or expanding, so it never
            // competes with work in progress.
            if (Radio100073_PlaylistManager.isSavingOrExpanding(Radio100073.this) == false) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding so the task stops using the cache service that is about to go
        // away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind when bound or a bind is pending. Resetting bindingInProgress lets the next onStart bind again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Only the copy posted on the time view is removed; a copy posted on the seek bar is not
        // cleared here.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cleared so the next updatePlaybackUi finds the views again and resets the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saving on every pause keeps the list position across leaving and recreating the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists only: refreshes the ads, re-expands when the manager's last status
     * is EXPANDED, and requests a load with a one-day max age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100073_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // re-expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info lookup and stops the blink; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Order matters: the local broadcast manager is fetched before onStart registers receivers
     * with it, and the RecyclerView and its layout manager exist before refreshPlaylistView can
     * run. Saved state is restored next, then the launch extras decide auto-play, and finally the
     * playlist is loaded, expanded or built depending on whether the manager is already busy and
     * whether the track arrays are expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title
        setToolbarTitle(R.string.Radio100073_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id declared in their own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size is set because row changes never resize the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio100073.this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor only picks the default title used in share messages; it starts as -1 and is
        // replaced once here.
        if (themeColor == -1) {
            themeColor = DefaultTitles.getDefaultIndex(Radio100073.this);
        }

        // restore state
        boolean gettingTrackInfo = false;
        // Only present on recreation; a fresh launch skips this whole block.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // gettingTrackInfo also becomes true when an item was mid-lookup, and either case
            // makes the playlist load below use a zero max age.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation never repeats an auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start gives true, so track 0 plays once the service is idle; a
        // notification start or a recreation gives false.
        boolean noSave = (savedInstanceState == null && !fromNotification);
        autoPlayPending = noSave;

        // If the manager is already loading or expanding, no new request is sent; only the flags
        // are set and the animation restarted, and the result arrives as a broadcast.
        boolean hasBeenExpanded = Radio100073_PlaylistManager.isLoadingOrExpanding(this);
        if (hasBeenExpanded == false) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100073_track_types,
                    R.array.Radio100073_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A one-day limit (86400000 ms) normally, 0 while a track info dialog is being
                // restored.
                long timeout = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(timeout);
            } else {
                // A playlist that needs no expansion is built here synchronously from the four
                // resource arrays and shown without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio100073.this);
                expander.folder = "Radio100073/radio_playlist_29";
                expander = expander.withResources(this,
                        R.array.Radio100073_track_files,
                        R.array.Radio100073_track_titles,
                        R.array.Radio100073_track_descriptions,
                        R.array.Radio100073_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                String id = getClass().getName();
                expander.id = id;
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {

            // On recreation the restored flags are kept; they are recomputed only for a fresh
            // launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100073_track_types,
                        R.array.Radio100073_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation, or marks it pending until the menu
            // exists.
            if (Radio100073_PlaylistManager.isExpanding(Radio100073.this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(Radio100073.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded for this instance.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Theme colors are applied at once; onToolbarSwatchReady may apply a swatch color later.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use.
     */
    private void showToast(String message) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(Radio100073.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    // parent activity info
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged; any other value is stored
     * and painted on the music controls. The themeColor parameter shadows the field, so only the
     * tint changes, and a -1 parameter makes applyThemeColors fall back to the theme's toolbar
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }
}
