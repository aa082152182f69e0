/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through AudioService and downloads through AudioCacheService. onCreate either builds
 * the playlist at once from resource arrays or asks the Radio100068_PlaylistManager service to
 * load or expand it. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them. The fields audioService,
 * cacheService and playlist are shared by the receivers, the ServiceConnection callbacks, the
 * click and menu handlers and the background CacheSyncTask. The service fields stay null until a
 * connection callback fills them, so the handlers check them before use and otherwise fall back to
 * starting the services with intents. Context-menu actions share tracks, show track info through
 * two managed dialogs, set a track as a system sound after permission prompts, or start and cancel
 * cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * One activity instance serves as click listener for the player buttons and as the adapter's
 * item-click and context-menu listener. Playback commands go to the service as startService
 * intents, and their results come back as broadcasts to AudioServiceReceiver, which then updates
 * the screen.
 */
public class Radio100068 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the state, position, now-playing text, track-changed and error
     * broadcasts, and unregistered in onStop. It turns each broadcast into changes to the title,
     * time text, seek bar, blinker and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlayingThisPlaylist also returns false while the service is not yet bound, so
            // broadcasts that arrive before onServiceConnected are dropped; updateNowPlaying in
            // the connection callback brings the screen up to date afterwards.
            if (!isPlayingThisPlaylist()) {
                // We're not using an AudioItem from this playlist, so
                // don't update status in the onscreen player or highlight
                // all tracks.
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing; neither is
                // caught here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the title and time, swaps in the pause button, and stops
                    // the blinker while forcing the time text visible, because the blinker may
                    // have left it hidden mid-blink.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the blinker toggles the time text on and off so the frozen
                    // position flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text, shows the pause button ahead
                    // of actual playback, and resets the position display to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that row highlighting follows the
                // service's current track and state; recyclerView is assigned in onCreate and is
                // not null-checked here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. Both branches update the time
                // text; only the first moves the seek bar, because the bar may not have been
                // looked up yet.
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position =
                            intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Null or empty text is replaced by the no_track string. When the service is
                // stopped and the title does not already show no_track, the new text is blanked
                // instead, so a stopped player shows an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                final String error =
                        intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts and unregistered in
     * onStop; its onReceive takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the results of the LOAD and EXPAND requests this activity sends to
     * Radio100068_PlaylistManager. The playlist itself is not in the intent; it is fetched through
     * the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, transfer is refused when the service is
                // unbound, or when the service holds a playlist that is not the same as the
                // current one. For example, with the service bound and holding no playlist,
                // transfer stays true. This test runs before the playlist field is replaced, so it
                // compares against the old playlist.
                boolean transferToService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    transferToService = false;
                }
                // Whatever modes the loaded playlist carried, repeat is forced OFF and shuffle
                // comes from getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100068_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service runs before the view refresh, so that the adapter
                    // shows the index the service is already playing.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Only the LOADED branch saves straight away; the EXPAND request already asks
                    // the manager to save after expanding.
                    savePlaylist();
                    if (transferToService) {
                        // transferToService can only be true when audioService was non-null, so
                        // this dereference needs no further check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A stream left paused while the activity was away gets its blinking time
                    // display back.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // The http stream is paused.
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists (for example one older than the requested maximum
                // age), so the playlist is rebuilt from resources by expanding instead.
                requestPlaylistExpand();

            } else if ("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch but does not save, update now-playing or restart the
                // blinker. The refresh spinner stops even when no expanded playlist is available.
                boolean transferToService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    transferToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio100068_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (transferToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                // The status arrives as an enum name. Only ERROR_EXPANDING acts, stopping the
                // spinner that requestPlaylistExpand started; other error statuses are ignored.
                if (stateName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * One checker is shared by all instances and is asked by isParentReachable whether the parent
     * activity can be reached under the "material" setting.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    static private boolean sReady = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100068_activity_title);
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
     * Each activity must override this. The array
     * activity_000_classes should contain
     * the sequence of class names from the current
     * activity to the entry point.
     */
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
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, which therefore only get broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by cacheConnection.onServiceConnected. While it is null, download and delete
     * actions start AudioCacheService with an intent instead of calling it, and cancel is skipped.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return in onStart and again on connection. It keeps onStart from
     * binding twice and tells onStop whether to unbind.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's playlist, shared with the adapter and handed to the service. It can be
     * replaced by the service's copy on connection or by a playlist the manager delivers.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    /**
     * Created when the cache service connects and cancelled in onStop, so a sync never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold the texts and scroll offset shown by dialog 2. showTrackInfo sets
     * them, and they are saved and restored so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched; it stays set while a fetch is pending. Saved as a
     * Parcelable, and a non-null value at onCreate makes the playlist load accept only a fresh
     * copy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's URI to decide whether a new stream-status
     * fetch starts; it is saved and restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * whether onCreate builds the playlist directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The connection callback
     * or refreshPlaylistView uses it up once, to start track 0 when the service is idle.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by audioConnection and cleared in onDestroy; nearly every playback path checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * The refresh menu item, kept only when needRefreshAction is true. startRefreshAnimation needs
     * it and otherwise defers the spin.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin request made before the menu existed, so that onCreateOptionsMenu can start
     * the spin later; saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the OK button and cancel clear it.
     * onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The view fields are found lazily with findViewById. onStop nulls trackTitleView and seekBar,
     * and playTrack nulls trackTitleView, which makes updateNowPlaying rewrite the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * -1 means not yet chosen; onCreate fills it from DefaultTitles, and sharing passes it to
     * DefaultTitles.getTitle for the fallback text.
     */
    int defaultArtRes = -1;

    /**
     * These two carry a pending sound request across permission dialogs. The first is the context
     * group (1 ringtone, 2 notification, 3 alarm); the second holds the playlist position of the
     * track. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing, and saved so the
     * title returns after recreation.
     */
    private String statusText;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick series of mode changes replaces the message
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts; applyColorScheme replaces the initial value with the
     * theme or toolbar contrast color.
     */
    private int currentColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBinding is set before bindService and serviceBound on connection. onStart binds only
     * when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries appear and which handlers act. With the values
     * assigned here, the menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Timer whose runnable flips the time text's visibility. It is started when playback pauses
     * and stopped on play, stop, prepare and onStop.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the main thread; used to run dialog and info results there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, where -1 means none. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The blinker runnable alternates visibility, starting from blinkVisible false: the first run
     * hides the time text and sets the flag true, and the second run shows it again.
     */
    public Radio100068() {
        blinker = new BlinkTimer(new Runnable() {
                        @Override
                        public void run() {
                            if (timeCurrentView != null) {
                                int visibility = View.VISIBLE;
                                if (blinkVisible) {
                                    visibility = View.VISIBLE;
                                } else {
                                    visibility = View.INVISIBLE;
                                }
                                timeCurrentView.setVisibility(visibility);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop become startService intents whose actions come
     * from the service itself. Previous and next go to the service only while it plays this
     * playlist; otherwise they just move the playlist's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            // Without a bound service the play button does nothing. The playlist is handed over
            // first so that the TRACK_INDEX extra (the current index, or 0 with no playlist)
            // refers to it.
            if (audioService != null) {
                // Hand this playlist to the service before starting it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this,
                                           audioService.getClass());
                intent.putExtra(
                    "com.ixlevan.usarock.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE",
                                3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null, this,
                                           audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, this,
                                           audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist is true only with a non-null audioService, which makes the
            // dereference below safe.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null, this,
                                           audioService.getClass());
                startService(intent);

            } else {
                // With another playlist playing, or none, only the highlighted row moves; no
                // playback starts.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null, this,
                                           audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, toggles to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,
                    getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or mode counts as OFF, and each press cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays the selected item.
     * This is called from the playlist adapter.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                          final int position) {
        // The menu item id carries the playlist position and the group id carries the action, and
        // onContextItemSelected reads both back. Out-of-range positions get no menu.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as reported by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position chosen in onCreateItemContextMenu; -1 is not a
        // playlist row and goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Set only by groups 16 and 17, and sent after the switch so that both share one
        // startService call.
        Intent intent = null;

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 need the system WRITE_SETTINGS grant first. Without it the
                // settings screen is offered, and onActivityResult resumes the request with the
                // same group and position.
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (!shareAllowed) {
                    break;
                }
                // Sharing uses the same text builder as the toolbar share; an item with no usable
                // text falls back to "listening to" plus the default category title.
                String text = "";
                if (playlist == null) {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                AudioItem audioItem =
                              playlist.getItem(position);
                if (audioItem != null) {
                    text = buildNowPlayingText(audioItem);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    break;
                }
                if (text.length() == 0) {
                    String category =
                        DefaultTitles.getTitle(this, defaultArtRes);
                    text = getString(R.string.listening_to, category);
                }

                // Share it!
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            // The item is stored before the progress dialog is shown, because onPrepareDialog for
            // dialog 3 reads trackInfoItem to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Download then play. A PLAY intent for this position, playlist id, manager prefix and
            // title is wrapped in a PendingIntent, together with a PendingIntent that reloads the
            // saved playlist, so that the completed download can start playback. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two are not merged into one by the system.
                        final int requestCode = RequestCodes.next();
                        final Playlist tempPlaylist = playlist;
                        final String tempTitle = audio.title;
                        Intent playIntent = new Intent(
                                        "com.ixlevan.usarock.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra(
                            "com.ixlevan.usarock.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                            "com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            playIntent.putExtra(
                                "com.ixlevan.usarock.extra.PLAYLIST_ID",
                                tempPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100068_PlaylistManager.getActionPrefix());
                        if (tempTitle != null && !tempTitle.isEmpty()) {
                            playIntent.putExtra(
                                "com.ixlevan.usarock.extra.TITLE",
                                tempTitle);
                        }
                        Intent loadIntent =
                            Radio100068_PlaylistManager.createLoadIntent(
                                this, "Radio100068_playlist.json");
                        playIntent.putExtra(
                            "com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                                     loadIntent, 0));
                        PendingIntent intentOnComplete =
                            PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (intentOnComplete != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested by intent with AUTOPLAY true and the
                            // completion intent attached.
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true,
                                            intentOnComplete);
                            } else {
                                // The service is unbound.
                                Intent downloadIntent =
                                    new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.ixlevan.usarock.extra.FROM_URI",
                                    audio.uri);
                                downloadIntent.putExtra(
                                    "com.ixlevan.usarock.extra.AUTOPLAY", true);
                                // Start playing when the media file is ready.
                                downloadIntent.putExtra(
                                    "com.ixlevan.usarock.extra.AUTOPLAY_INTENT",
                                    intentOnComplete);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with no autoplay, through the bound service when present and through
            // an intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null && audioItem2.isDownloadable()
                            && !audioItem2.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent =
                                new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
                                           this.getApplicationContext(),
                                           AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
                                                    audioItem2.uri);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            final String streamUri = audioItem2.uri;
                            cacheService.requestDownload(streamUri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only through a bound cache service; without one this does
                // nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem3 = playlist.getItem(position);
                    if (audioItem3 != null) {
                        cacheService.cancelDownload(audioItem3.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the service is playing this playlist and the chosen
            // row is its current track. Auto-start is turned off before the intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                    }
                }
                break;

            // Stops the current track directly and clears its progress bar. For any other row it
            // only clears the cache progress, and only a bound cache service can do that.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        updateView = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(
                                playlist.getItemUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        // Take out the progress bar.
                        cacheService.setItemProgress(
                            playlist.getItemUri(position), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the item, through the bound service or by intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem4 = playlist.getItem(position);
                    if (audioItem4 != null) {
                        if (cacheService == null) {
                            Intent deleteIntent =
                                new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null,
                                           this.getApplicationContext(),
                                           AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
                                                  audioItem4.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCacheFile(audioItem4.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate inflates the controls, wires the buttons and list, restores dialog and refresh
        // state, then picks how to obtain the playlist depending on whether the manager is busy
        // and whether the tracks need expanding.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100068_activity_title);

        final ViewStub content = (ViewStub) findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in radio_controls. An
            // inflation that returns null hides the stub.
            content.setInflatedId(-1);
            if (content.inflate() == null) {
                content.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtRes == -1) {
            defaultArtRes = DefaultTitles.getDefaultIndex(this);
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        // Restores the track-info dialog contents, title and refresh-action state saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            refreshSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch from the launcher gives true, while a launch from the
        // notification or any recreation gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is requested from the saved copy and a
        // plain one is built here at once. When it is busy, the activity waits for the manager's
        // broadcast.
        if (!Radio100068_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio100068_track_types,
                                   R.array.Radio100068_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is pending.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);

            } else {
                // The playlist is built synchronously from the four resource arrays and the fixed
                // asset folder. Its id is the activity class name, the same id that
                // requestPlaylistExpand assigns.
                Playlist.PlaylistExpander expander =
                                      new Playlist.PlaylistExpander(this);
                expander.folder =
                    "Radio100068/radio_playlist_24";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                    R.array.Radio100068_track_files,
                    R.array.Radio100068_track_titles,
                    R.array.Radio100068_track_descriptions,
                    R.array.Radio100068_track_types);
                tracks.source =
                    Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }

        } else {
            // After recreation these flags were already restored from the bundle; only a fresh
            // start computes them.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio100068_track_types,
                                       R.array.Radio100068_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Starts the spinner while expansion runs. Before the menu exists this only sets
            // refreshSpinning.
            if (Radio100068_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)
                             findViewById(R.id.contentAdLayout));

        // Note the current rotation.
        final Display display =
                          ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                              .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorScheme to take the contrast color from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * Managed dialogs: showDialog creates each id once here, and onPrepareDialog runs before every
     * showing. removeDialog(3) throws the progress dialog away so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater =
                                   LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder =
                         new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                          new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });
                dialog = builder.create();
                break;

            case 3:
                final ProgressDialog progressDialog =
                               new ProgressDialog(this);
                final String message =
                          getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item.
                // This happens only if a fetch exists, so a late result does not open dialog 2.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed altogether when showShareAction
        // is false.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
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
        AdHelper.loadAd(this, (LinearLayout)
                             findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping the service reference keeps background results and
        // connection objects from reaching a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        final int id = item.getItemId();
        // The shuffle branches leave handled false, so these items are also passed on to the
        // superclass.
        if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes need a playlist, and without one the item goes to the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // The shared text prefers the service's now-playing text, adding the URI for remote
            // items; next the playlist's current item; and finally the default category title.
            String text = "";
            if (audioService != null &&
                audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 &&
                    !name.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to,
                                            name);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                String category =
                    DefaultTitles.getTitle(this, defaultArtRes);
                text = getString(R.string.listening_to, category);
            }

            // Share it!
            Intent textIntent = new Intent(Intent.ACTION_SEND);
            textIntent.setType("text/plain");
            textIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(textIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(stopIntent);
            } 
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding so that refreshPlaylistView can scroll
            // back to it once the new playlist arrives.
            saveListPosition();
            requestPlaylistExpand();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here lets refreshPlaylistView restore it after a reload.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track-info fields, and dialog 3 starts the fetch that will
        // later fill them.
        switch (id) {
            case 2:
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // Empty or null titles show the track_has_no_title text.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleTextView.setText(title);
                    }

                    // Each optional field is handled the same way: with text, its heading, rule
                    // line and value are shown; when it is null or empty, all three are hidden.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout has measured
                                // the new text; scrolling before that could not reach
                                // trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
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
                // Without an item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Radio100068TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                AudioItem audioItem = trackInfoItem;
                // Live streams fetch stream status only when their URI differs from lastHtml.
                // Otherwise the dialog opens at once with StreamStatus.empty(), which
                // showTrackInfo treats as no status.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        final AudioItem tempItem = audioItem;
                        this.trackInfoItem = audioItem;
                        final RemoteTrackInfoTask.ResultListener listener =
                            new Radio100068StreamStatusListener(this, tempItem);
                        StreamInfoTask streamTask =
                            new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }

                } else {
                    final AudioItem tempItem = audioItem;
                    this.trackInfoItem = audioItem;
                    final TrackInfoCallback listener =
                        new Radio100068TrackInfoCallback(this, tempItem);
                    // Asset tracks are read from the APK; others are fetched by URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio100068/radio_playlist_24";
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The fetch state is then cleared, and a runnable shows
                            // the dialog with the item's own data.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio100068ShowTrackInfoRunnable(this, tempItem));
                            }
                        }
                    } else {
                        // Other tracks have their tags fetched from the URI in the background; the
                        // callback receives the item it was created with.
                        RemoteInfoTask remoteTask =
                            new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
                
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, 
                                           int[] grantResults) {
        // Request codes 1 to 3 match the context groups, and pendingRingtoneType holds the track
        // position. A refusal or an empty result array does nothing, and the pending request is
        // cleared for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE); 
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION); 
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM); 
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status makes the playlist expand again,
        // SAVED reloads the saved copy with a one-day limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                                Radio100068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, and the dialog's scroll offset is read
        // fresh only while the dialog is showing.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before the call so that a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Ensure the service is running.
            Intent startIntent = new Intent("com.ixlevan.usarock.audio.action.START", null,
                                            this, AudioService.class);
            startIntent.putExtra(
                "com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action intent
            // is both the binding intent and the carrier of the player type extra.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // bindService returns true when the bind request is accepted, before
            // onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field again, so there is at most one registration per receiver.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                      new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                      new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(
                    ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                      new IntentFilter("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100068.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(
                    playlistReceiver, filter);
            }
        }

        // Has no effect until audioService is set; the connection callback calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable && !Radio100068_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even when the connection has not arrived yet, because bindService
        // was already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(
                ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(
                playlistReceiver);
            playlistReceiver = null;
        }
        // Removes any pending progressUpdater run queued on the time view, and leaves the time
        // text visible for the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Nulling these makes the next start look them up again, and makes updateNowPlaying
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // -1 means no swatch color; the controls keep their background and only the contrast color
        // is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() +
                   "_" + "event";
    }

    /**
     * Builds "title (album, genre, date)" with only the parts present, e.g. title "Song", album
     * "A", date "2001" gives "Song (A, 2001)". A shareable URI is appended after a space. With no
     * title the URI alone is used. The result is wrapped in the listening_to string, or is empty
     * when there is nothing to describe.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String messageText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null &&
                audioTitle.length() > 0) {

                boolean songHasAlbum = false;
                boolean songHasGenre = false;
                boolean songHasDate = false;

                String songAlbum = audioItem.album;
                // The middle value comes from the artist field. For example, title "Song", no
                // album, artist "B" and year "2001" give "Song (B, 2001)".
                String songGenre = audioItem.artist;
                String songDate = audioItem.year;

                if (songAlbum != null && songAlbum.length() > 0) {
                    songHasAlbum = true;
                }
                if (songGenre != null && songGenre.length() > 0) {
                    songHasGenre = true;
                }
                if (songDate != null && songDate.length() > 0) {
                    songHasDate = true;
                }

                if (!songHasAlbum && !songHasGenre && !songHasDate) {
                    // Use only the title of the song.
                    messageText = audioTitle;
                } else {
                    // Use the title and at least one of the optional tags.
                    messageText = audioTitle + " (";
                    if (songHasAlbum) {
                        messageText += songAlbum;
                        if (songHasGenre) {
                            messageText += ", " + songGenre;
                        }
                        if (songHasDate) {
                            messageText += ", " + songDate;
                        }
                    } else {
                        if (songHasGenre) {
                            messageText += songGenre;
                            if (songHasDate) {
                                messageText += ", " + songDate;
                            }
                        } else {
                            if (songHasDate) {
                                messageText += songDate;
                            }
                        }
                    }
                    messageText += ")";
                }

                // Remote items add their URI after a space, so the shared text carries a link to
                // the stream.
                if (audioItem.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += audioItem.uri;
                }
            } else {
                // No title. Use the URI if it has one.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    messageText = audioItem.uri;
                }
            }
        }

        // The result is empty when the item is null or has neither title nor URI; callers then
        // fall back to the category title.
        return (messageText.length() > 0) ? getString(R.string.listening_to, messageText) : "";
    }

    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        // The request is stored first because the permission flow finishes in
        // onRequestPermissionsResult, which reads these fields to know which sound and track to
        // set.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal, the explanation dialog runs first. Its OK button
                // requests the permission with the stored code, and its Cancel button or dismissal
                // clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio100068.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                // The callback method gets the result of the request.
            }

        } else {
            // Permission has already been granted.
            switch (requestCode) {

                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. The first failure shows a toast and stops; otherwise
     * SetRingtoneService gets the item, folder and sound type.
     */
    private void setAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        switch (requestCode) {

            // 50 is the code used by requestWriteSettingsPermission. The result code is ignored,
            // and the grant is checked again because the settings screen reports no useful result.
            case 50:
                // Check the settings permission.
                if (canWriteSettings()) {
                    // The retry goes through setSoundWithPermission, which may still ask for
                    // storage permission before setting the sound.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the track the
     * service is on when both describe the same playlist.
     */
    private void syncPlaylistWithService(final Playlist loadedPlaylist) {
        // When the service holds no playlist, the loaded one is handed over as it is. When it
        // holds a different playlist, the method returns before handing anything over, so the
        // service keeps playing its own.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item equals the service's current
                    // item. Otherwise the current item is searched in the loaded list, first as an
                    // item and then by URI. For example, index 4 holding the wrong item leads to a
                    // search, and -1 keeps the loaded playlist's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's playback state so rows show it correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the cache
        // path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null value that differs from lastHtml. For example, a null URI gives
        // false, and "a" against a lastHtml of "b" gives true.
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(lastHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The mode is applied to both the activity's and the service's copy, because they may be
        // different objects, and is stored synchronously with commit so that getPlaylistMode sees
        // it at once.
        String modeName = mode.name();

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins. Without one the order is the playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message) {
        // Updates the service and the local playlist and stores the name under REPEAT_MODE.
        // Playlists delivered by the manager are still forced to OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                                 mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; maxAgeMillis limits how old a saved copy may be.
        final Intent intent =
            new Intent("com.ixlevan.usarock.Radio100068.PlaylistManager.action.LOAD",
                       null, this, Radio100068_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                        "Radio100068_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    private void requestPlaylistExpand() {
        final Intent intent =
            new Intent("com.ixlevan.usarock.Radio100068.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(), Radio100068_PlaylistManager.class);
        // A playlist built from the expander with only its folder, modes and id set is handed to
        // the manager through the static setter. The resource array ids go in the intent, and
        // SAVE_AFTER_EXPANDING asks for a save once the expansion is done.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100068/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100068_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio100068_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio100068_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio100068_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio100068_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                        "Radio100068_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        final Intent intent =
            new Intent("com.ixlevan.usarock.Radio100068.PlaylistManager.action.SAVE",
                       null, this, Radio100068_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                        "Radio100068_playlist.json");
        // The playlist reaches the manager through the static setter, not through the intent, so
        // it must be set before the SAVE request is started.
        Radio100068_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    void showTrackInfo(final AudioItem audioItem,
                               final StreamStatus trackInfo) {
        // Fetch state is cleared on the calling thread; the dialog work is posted so it runs on
        // the handler's main thread.
        trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a new one.
                    removeDialog(3);
                    String trackedBy = "";
                    // This is a reference comparison with the instance from StreamStatus.empty().
                    // Only a non-null, non-empty result adds the stream status and listener lines.
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackedBy = getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline;
                        trackedBy += getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
                        trackedBy += getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + newline;
                        trackedBy += getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + newline;
                        trackedBy += getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);

                        // A song title from the stream follows the item title after a blank line,
                        // for example "Station", empty line, "Artist - Song".
                        trackInfoTitle = audioItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline +
                                                  trackInfo.getSongTitle();
                        }

                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Live-stream info has no artist, album or year, so those are emptied and the
                    // dialog hides their rows; the scroll position starts at the top.
                    trackInfoShoutcast = trackedBy;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }

            });
        }
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // goes to the cancel listener.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, clickListener)
                                    .setNegativeButton(android.R.string.cancel, clickListener)
                                    .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean show) {

        // The pause button shows only when playing and when the service is on this playlist. For
        // example, a service playing another playlist leaves the play button visible here.
        show = (show && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences(
            "com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Find the last position viewed in the playlist.
        final SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
        if (data != null) {
            // Without a saved value the list scrolls to position 0.
            final int pos = data.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0. The playlist's playback
            // state and current track are saved alongside the scroll position.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor edit = data.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise Playlist.isSameAs decides.
        boolean thisPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                thisPlaylist = true;
            }
        }
        return thisPlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no separate WRITE_SETTINGS grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user grants WRITE_SETTINGS for
                            // this package; the return lands in onActivityResult with code 50.
                            Intent writeIntent = new Intent(
                                             Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeIntent.setData(
                                Uri.parse("package:com.ixlevan.usarock"));
                            startActivityForResult(writeIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            // Found lazily because onCreate does not look it up; a layout without it leaves the
            // text unset.
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void applyColorScheme(int contrastColor) {
        // -1 takes the text color of the toolbar theme when the theme attribute resolves; when it
        // does not, the previous currentColor stays.
        if (contrastColor == -1) {
            final int theme =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                contrastColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                currentColor = contrastColor;
            }
        } else {
            currentColor = contrastColor;
        }
        accentColor = currentColor;
        final int theme =
            ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getTintColor(
                ThemeUtils.getThemedContext(this, theme), currentColor);
        }

        final ImageView playView =
            (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN repaints the icon's opaque pixels in currentColor and keeps their shape.
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView =
            (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusView =
            (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(currentColor);
        }
        final TextView timeView =
            (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentColor);
        }

        final ImageView stopView =
            (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(
                currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startRefreshAnimation() {
        // With the refresh item present, the action view is expanded at once and the deferred flag
        // cleared. Without it, the request is recorded so onCreateOptionsMenu can start it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the refresh action exists.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred flag is cleared even without a menu item, so a late menu does not start a
        // spin that was already cancelled.
        refreshSpinning = false;
    }

    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device that reports PHONE_TYPE_NONE counts as lacking phone service; a null
        // TelephonyManager counts as having one.
        if (tm != null &&
            tm.getPhoneType() ==
            TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private void setTrackTitle(final String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState and later
        // broadcasts still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the onscreen player.
     */
    private void updateNowPlaying() {
        // Nothing updates unless the service is bound and playing this playlist.
        if (audioService == null ||
            !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is rewritten only after its view reference was cleared by onStop or
            // playTrack; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            } else {
                setTimeText("0:00");
            }

            // Keep the position current while playing.
            boolean playing = audioService.isPlaying();
            // Removing before posting keeps a single progressUpdater queued on the view, which
            // then re-posts itself every 1000 ms while playing.
            if (playing && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    private Runnable progressUpdater = new Runnable() {

        // Each run reads the service position, updates the display and queues the next run after
        // 1000 ms only while playing, so the chain ends by itself when playback stops or pauses.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means none is known, and the time shows "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; after storing it, the
            // callback brings the display up to date, reconciles the two playlists and runs any
            // pending auto-play.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference
                                .get();
            serviceBound = true;
            // Ensure the title area is up to date.
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    // The http stream is paused.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's playlist
                // without starting.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {
                    // There is no playlist. Transfer the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else {
                    // Use the service's copy when it is the same playlist.
                    boolean serviceMatchesActivityPlaylist =
                                playlist.isSameAs(servicePlaylist);
                    // When both describe the same playlist, the activity adopts the service's
                    // object, so that the current index and state are shared with the adapter.
                    if (serviceMatchesActivityPlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                                      recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Idle means stopped, or paused on another playlist. For example, a service paused
                // on this playlist is not idle, so auto-play does not restart it.
                boolean idle = audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack takes precedence. Both requests are cleared whether or not a track
                // started, so auto-play runs at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (idle) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Called when the connection with the service disconnects
        // unexpectedly.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is switched to the shared audio_cache.dat and the activity's
            // Radio100068_cache.dat is merged into it before the sync starts, so that the sync
            // reads the combined records.
            cacheService =
                (AudioCacheService) binder.serviceReference
                    .get();
            cacheBound = true;
            cacheService.switchCacheFile(
                "audio_cache.dat");
            cacheService.mergeCacheFile(
                "Radio100068_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio100068.this;
            cacheTask.execute();
        }

        // Called when the connection with the service disconnects
        // unexpectedly.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference after a disconnect; only the bound flag and
            // cacheHelper are cleared.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private void refreshPlaylistView() {
        // The adapter is created once with this activity as its listeners and is only given the
        // new playlist afterwards, so scroll state and listeners survive reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Set the adapter.
            PlaylistAdapter adapter =
                new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio100068);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)
                                          recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position saved by saveListPosition.
        restoreListPosition();

        // Applies the same idle rule as the connection callback. autoPlayPending is cleared only
        // while the service is bound, so an unbound start leaves it for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean startNewPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !startNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean startNewPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !startNewPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The index is set before anything else, so even when the service is missing the row
            // shown as current changes.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) 
                                      recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item is taken from the adapter; an out-of-range position is expected to give
            // null and stop here.
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem == null || audioService == null) {
            return;
        }

        // Hand this playlist to the service before starting it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        audioService.setAutoStart(false);

        // The playlist was handed over just before, so TRACK_INDEX refers to it.
        Intent intent = new Intent(audioService.getPlayAction(), 
                                   null, this, audioService.getClass());
        intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
        startService(intent);
 
        // Clearing the reference makes updateNowPlaying write the new title from the service.
        trackTitleView = null;
        // When the service is not bound, the play intent is also used to bind; the connection
        // callback then updates the screen.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Runs off the main thread to bring the cache service's records in line with the files on disk
     * and with the service's playback of this playlist. onPostExecute redraws the list on the main
     * thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100068 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (activityPlaylist != null && activity.cacheService != null) {
                // enabled says whether storage is ready and gates the flag fixes; unrestricted
                // says whether a network is available and gates queued downloads.
                final boolean enabled = NetworkState.isStorageReady();
                final boolean unrestricted =
                    NetworkState.isAvailable();
                if (audioService != null) {
                    boolean playing =
                        activityPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty AudioItem stands in as the
                    // current item for the isSameAs comparisons below.
                    AudioItem sample = (playing) ? 
                                           audioService.getCurrentItem() : 
                                           AudioItem.empty();
                    int count = activityPlaylist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem audioItem = activityPlaylist.getItem(pos);
                        if (audioItem != null) {
                            String globalId = audioItem.uri;
                            boolean isAudioPlayed = audioItem.isSameAs(sample);
                            // Flag rules: a flagged record whose file is gone, or whose storage is
                            // not ready, loses its flag. An unflagged DOWNLOADED record gains the
                            // flag when the file exists, and falls back to NONE otherwise.
                            if (activity.cacheService.isDownloaded(globalId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(globalId);
                                if (cacheItem.flagged) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(globalId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(globalId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                            globalId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested only while the network is available,
                                // and only when downloadable and not live. PLAYING or STREAMING
                                // records of items that are not the current one become STOPPED.
                                if (unrestricted && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(
                                            audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                           && (!playing || !isAudioPlayed)) {
                                    activity.cacheService.setItemStatus(
                                            globalId,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (playing && isAudioPlayed) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                            globalId,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                            globalId,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                        globalId,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the flag rules run, since playback state cannot
                    // be compared.
                    int count = activityPlaylist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem audioItem = activityPlaylist.getItem(pos);
                        if (audioItem != null) {
                            String globalId = audioItem.uri;
                            if (activity.cacheService.isDownloaded(globalId)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(globalId);
                                if (cacheItem.flagged) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(globalId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(globalId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                globalId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled sync does
            // not touch the list.
            Boolean changed = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter =
                                        activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
