/*
 * Shows the radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with downloads handled by a bound AudioCacheService. The playlist is either built from resource
 * arrays in onCreate or loaded or expanded by Radio100075_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver; each new playlist is synced into the service and shown. onStart binds
 * both services and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters. Service broadcasts update the title, time, seek bar and play or pause buttons only
 * while the service holds this activity's playlist. Track info runs through two managed dialogs: 3
 * shows progress while onPrepareDialog starts a lookup, and 2 shows the trackInfo fields.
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

public class Radio100075
        extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Looked up with findViewById when first needed; onCreate makes this activity their click
     * listener, and onClick tells them apart by view id.
     */
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    /**
     * Index given to DefaultTitles.getTitle for the share fallback text; it is -1 until onCreate
     * replaces it with DefaultTitles.getDefaultIndex.
     */
    int pendingColor = -1;

    /**
     * The list the adapter shows. On bind it is replaced by the service's own instance when both
     * are the same playlist, and it is replaced by each playlist the manager reports loaded or
     * expanded.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh create not launched with fromNotification; the first start attempt,
     * from refreshList or the service connection, clears it, so row 0 is started at most once per
     * creation.
     */
    private boolean autoPlayOnStart;
    protected RecyclerView recyclerView;

    private boolean inBackground;
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and playlist position, kept
     * while a permission dialog or the write-settings screen is pending; -1 in both means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set from the binder on connect and nulled in onDestroy; most uses check it for null because
     * clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 & ~0x20000000 clears bit 29 of 0xFFFFFFFF, giving 0xDFFFFFFF. applyToolbarTheme keeps
     * this value only when it is given -1 and the theme has no toolbar_theme attribute.
     */
    private int primaryColor = -1 & ~0x20000000;
    private int accentColor = -1 & ~0x20000000;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bind in flight so
     * onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Holds bindService's return value from onStart, so it is true as soon as the bind starts, not
     * only once the connection arrives; onServiceConnected sets it again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; saved as StatusText
     * and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Gates for the row context menu: each one adds its entry in onCreateItemContextMenu and is
     * checked again in onContextItemSelected. With these starting values, share is the only one of
     * the four offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu as an always-visible icon; false removes the
     * action.
     */
    private boolean shareVisible = true;
    /**
     * Phase of the blink: each tick shows the time when this is true and hides it when false, then
     * flips it.
     */
    private boolean blinkOn = false;
    /**
     * Made when the activity object is built, so it posts to the main thread; showTrackInfo and
     * the asset lookup failure post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should show info: set before showDialog(2), cleared by its OK button or
     * by cancel, and saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description; taken from the live view on save while the dialog shows,
     * applied on the next prepare, and reset to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2, one section each; a null or empty value hides that section's
     * heading, line and text. All six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the track-info menu entry before showDialog(3),
     * saved as GettingTrackInfo, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup started in onPrepareDialog(3); cancelled with interruption when dialog 3 is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * volatile makes a write from any thread visible to readers on other threads. A live stream
     * whose uri equals this value skips the network lookup; saved under LastBad7Html.
     */
    volatile String lastInfoHtml;
    /**
     * Whether the playlist comes through the manager service (load or expand) instead of being
     * built in onCreate; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Row to start from the AutoPlayTrack intent extra; -1 means none. It takes precedence over
     * autoPlayOnStart and is cleared after the first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onCreateOptionsMenu only while needRefreshAction holds; null otherwise, which makes
     * startRefreshProgress defer.
     */
    private MenuItem refreshMenuItem;
    private PlaylistLoader pendingDialogTask;

    /**
     * On connect it adopts or hands over the playlist, refreshes the controls and runs any pending
     * autoplay. When the playlist was ready before the service, the autoplay waits until this
     * callback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the binder's serviceReference; each use below checks it for
            // null before touching it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // Binding while the service is already paused on this playlist starts the blinking
            // time, as a Paused state broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (controlsBlinker != null) {
                    controlsBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceplaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours wins: the activity adopts that
                // instance, keeping the service's current index and state, and the adapter is
                // pointed at it. An empty or missing one is replaced by ours, and a different
                // non-empty playlist is left alone.
                if (serviceplaylist != null && serviceplaylist.size() != 0) {
                    if (playlist.isSameAs(serviceplaylist)) {
                        playlist = serviceplaylist;
                        // playerType 3 is set with each hand-over in this class, together with
                        // setAutoStart(false) here.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceplaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the start-at-first-track
                // flag. Both flags are cleared so a later rebind does not start playback again. As
                // in the playlist refresh, playback starts only when the service is stopped, or
                // paused on a different playlist.
                boolean forceAutoplay = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !forceAutoplay)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !forceAutoplay)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps the old reference until the next connect
            // or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Switching to audio_cache.dat comes before merging Radio100075_cache.dat, and the
            // sync task starts after both. activity must be set before execute because
            // doInBackground reads every field through it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100075_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100075.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the flag false, onStart binds again and onStop skips the unbind.
            cacheServiceBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Both statics are shared by every instance: enabled is what isToolbarEnabled returns, and
     * sharedHelper answers isParentReachable.
     */
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Vibrant swatch colour from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer controlsBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Successive ticks alternate visible and invisible. The Playing, Preparing and Stopped
            // broadcasts stop the blinker and set the time visible, so stopping in the hidden
            // phase does not leave it hidden.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the position once per second while playing: each run reposts itself only if the
     * service still plays, so pausing or stopping ends the chain. A position of -1 shows 0:00. The
     * seek-bar path is taken only once seekBar has been found, which happens in the Stopped
     * broadcast handling.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item inside R.string.listening_to. With a title the text is
     * the title plus the non-empty parts in brackets, so artist "A" and album "B" give "Title (A,
     * B)". A web uri is appended after a space. Without a title the uri alone is used, and a null
     * item, or one without title and uri, gives an empty text.
     */
    private String buildListeningText(AudioItem item)
    {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;

                track = title;
                // Parts join with ", " in artist, year, album order: artist "A" and year "1999"
                // give "Title (A, 1999)".
                if (hasArtist || hasYear || hasAlbum) {
                    track = title + " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }

                        if (hasAlbum) {
                            track += ", " + album;
                        }
                    } else if (hasYear) {
                        track += year;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                    } else if (hasAlbum) {
                        track += album;
                    }

                    track += ")";
                }

                // Only remote items add their uri, after a space: a title text "Title (A)" becomes
                // that text, a space, then the uri.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }

                    track += item.uri;
                }
            } else {
                // Without a title only the uri is used, and only when it is non-empty; isRemote is
                // not checked on this path.
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    track = item.uri;
                }
            }
        }

        // An empty result tells callers to fall back to the DefaultTitles text.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // Stored first so a permission result or the write-settings return can replay the request;
        // cleared again once the ringtone is set here.
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Granted already: act now. Codes 1, 2 and 3 map to the RingtoneManager ringtone,
        // notification and alarm types; any other code does nothing but clear the pending values.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The permission was refused before, so an explanation comes first. showConfirmDialog
            // gives this listener to both buttons, so which tells OK from Cancel; OK asks again
            // with pendingRequestCode as the request code so onRequestPermissionsResult can match
            // it.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPermissionCode = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio100075.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    });
        }
        else
        {
            // First request: the ringtone kind doubles as the request code, and
            // onRequestPermissionsResult takes the row from pendingPermissionCode.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load Radio100075_playlist.json, forwarding maxAge as
     * MAX_AGE_MILLISECS. 86400000 is 24 × 60 × 60 × 1000, one day. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100075.PlaylistManager.action.LOAD",
                null, Radio100075.this, Radio100075_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100075_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        // Clears the pending task and item first, so a later cancel of dialog 3 finds no task to
        // cancel. The dialog work is posted to the main-thread handler, so this method can be
        // called from a lookup callback.
        dismissTrackInfoLoading();
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(3);

                    String status;
                    // StreamStatus.empty() is compared by identity as the no-data marker. It and null
                    // both give a title-only dialog with no status lines.
                    if (info != null && info != StreamStatus.empty()) {
                        // Example: item title "Station" and song "Song" give "Station", two line
                        // separators, then "Song". The status lines follow: online or offline,
                        // current and unique listeners, peak, maximum, then bitrate, with no
                        // separator after the last.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        status = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;

                        status += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    // Stream status replaces artist, album and year, which are blanked;
                    // updateTrackInfoFields resets the scroll before dialog 2 opens.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoFields();
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewInfoHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Sets the mode on both the activity's playlist and the service's, which after a bind may
        // be one object, and commits PLAYLIST_MODE synchronously to the shared audio preferences.
        // A null or empty message, as the options menu passes, shows no toast.
        Playlist serviceplaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            serviceplaylist = audioService.getPlaylist();
        }

        if (serviceplaylist != null) {
            serviceplaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Precedence: the activity's playlist, then the service, then SEQUENTIAL; a null
        // shuffleMode on the playlist is returned as is.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage)
    {
        // The service gets the mode through setRepeatMode and the activity's playlist directly;
        // REPEAT_MODE is stored next to PLAYLIST_MODE. PlaylistManagerReceiver resets each loaded
        // or expanded playlist to OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it must switch on which; the back key or a touch
        // outside goes to cancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Play shows unless the service holds this activity's playlist and isPlaying is true;
        // pause is its opposite. So while another playlist plays, this screen offers play.
        boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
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
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewInfoHtml(String infoHtml)
    {
        // A null uri is never new, and a null lastInfoHtml makes any non-null uri new. Example:
        // lastInfoHtml equal to the stream's uri returns false, and onPrepareDialog(3) then shows
        // the title with no status lines.
        return infoHtml != null && !infoHtml.equals(lastInfoHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Stores the request, then asks; OK opens the system write-settings screen for this
        // package with request code 50. The pending values stay set on OK so onActivityResult(50)
        // can replay setRingtoneWithPermission; Cancel, other buttons and cancel clear them.
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called after this.playlist already points at newPlaylist. With no service playlist, the
        // new one is handed over as is. When the service's playlist neither matches nor isSameAs
        // it, nothing is handed over; otherwise the current index is carried across and the
        // playback state copied first.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceplaylist = audioService.getPlaylist();
            if (serviceplaylist != null) {
                Playlist.prepare();
                if (!serviceplaylist.matches(playlist)) {
                    if (!serviceplaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item is the service's current item;
                    // otherwise the current item is found in the new list by item, then by uri.
                    // Example: index -1 and the current item's uri at row 2 give 2. An index not
                    // valid in the new list is not applied.
                    int ci = serviceplaylist.getCurrentIndex();
                    if (ci == -1 || !AudioItem.areSame(serviceplaylist.getItem(ci), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            ci = newPlaylist.indexOf(item);
                            if (ci == -1) {
                                ci = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            ci = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(ci)) {
                        newPlaylist.setCurrentIndex(ci);
                    }
                }

                // The state is copied in both the matching and same-playlist cases, so rows can
                // show what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a quick second message replaces the text of the first instead of
        // queueing another toast.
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

    private void applyToolbarTheme(int toolbarColor)
    {
        int toolbarTheme;
        // -1 means no colour was given: the text colour of the toolbar_theme is used when that
        // attribute resolves, else primaryColor keeps its value. The parameter shadows the
        // toolbarColor field.
        if (toolbarColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = toolbarColor;
            }
        } else {
            this.primaryColor = toolbarColor;
        }

        // accentColor starts as primaryColor and is tinted from the toolbar theme when it
        // resolves; play, pause and stop are then tinted with SRC_IN and the title and time texts
        // recoloured.
        accentColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }

        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }

        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Checks in order: storage mounted, playlist present, position valid, item not a live
        // stream, and telephony for the ringtone type; each failure ends in a long toast.
        // SetRingtoneService does the work, and its outcome comes back as a local broadcast.
        if (isExternalStorageMounted())
        {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up on first use and cached; onStop does not forget this view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int position)
    {
        // The index is set on the activity's playlist before the hand-over so the service starts
        // from it; the item comes from the adapter, so position must be a row. Nothing is sent
        // without an item or a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio100075.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi write the title again, since
            // it only sets the title while that view is null.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the connection
            // callback refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String str)
    {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        // Only the three RingtoneManager types are named; any other type throws
        // IllegalArgumentException, and the callers pass only those three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // The base playlist (folder, AUTOMATIC source, current shuffle mode, repeat OFF, class
        // name as id) goes through the manager's static slot, and the intent carries the resource
        // arrays to expand it from. The result arrives as PLAYLIST_EXPANDED, which stops the
        // refresh spinner started here.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100075.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100075_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100075/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio100075_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100075_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100075_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100075_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100075_track_types);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100075_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshList()
    {
        // Creates the adapter on first use and otherwise swaps its playlist, then restores the
        // saved scroll row. Autoplay runs here only once the service is bound; before that,
        // onServiceConnected runs it.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // As on bind, playback starts only when the service is stopped, or paused on another
            // playlist. autoPlayOnStart is cleared after either attempt, and with neither pending
            // the method returns.
            if (autoPlayTrack >= 0)
            {
                boolean forceAutoplay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forceAutoplay)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean forceAutoplay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forceAutoplay))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, opened privately.
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition()
    {
        // Reads listIndex from this activity's own preferences, 0 when absent, as
        // savePlaybackState wrote it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible and is stored as 0. The playback state name and
            // current index are stored too when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs ours, whatever its play state;
        // false without a service or playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the user's grant; older releases allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // Without a TelephonyManager the device counts as a phone; only PHONE_TYPE_NONE gives
        // false.
        boolean has = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }

        return has;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshProgress()
    {
        // Expands the refresh item's action view when the menu exists; otherwise the request waits
        // in startProgressWhenReady for onCreateOptionsMenu.
        boolean doLater = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            doLater = true;
        }

        this.startProgressWhenReady = doLater;
    }

    private void stopRefreshProgress()
    {
        // Also clears the deferred request, so a menu built later does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Ends the pending track-info lookup: the task is finished or given up and no item waits for
     * it any more (used by Radio100075TrackInfoCallback/Radio100075ShowTrackInfoRunnable and showTrackInfo).
     */
    void dismissTrackInfoLoading()
    {
        pendingInfoTask = null;
        pendingItem = null;
    }

    /**
     * Called once the track-info fields are set: dialog 2 opens them scrolled to the top;
     * onPrepareDialog(2) puts the fields into its views.
     */
    void updateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    void updateNowPlayingUi()
    {
        // Acts only when the service holds this playlist. The title is written only while the
        // title view has not been found, so playTrack and onStop null it to force a rewrite; after
        // that, text broadcasts keep it current.
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Called again while playing (Radio100075TrackInfoCallback/Radio100075ShowTrackInfoRunnable call it too), so the
                        // pending tick is dropped first and only one chain of ticks runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The playlist is put in the manager's static slot just before the SAVE intent is sent;
        // the PLAYLIST_SAVED reply needs no handling.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100075.PlaylistManager.action.SAVE",
                null, Radio100075.this, Radio100075_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100075_playlist.json");
        Radio100075_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group picks the action: Menu.FIRST is
        // 1, so ringtone, notification, alarm and share are groups 1 to 4 and track info is 6.
        // Track info needs an item in the row; ringtone also needs telephony, as setRingtone does.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                int id = Menu.FIRST + 5;
                menu.add(id, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(Menu.FIRST + 1, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100075_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return enabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettingsPermission uses. If writing is now allowed and both
        // pending values remain, the request is replayed, which still passes through the storage
        // permission; a refusal clears them. super sees every result.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            // Hands over the playlist and plays from its current index, or 0 without a playlist;
            // the PLAYER_TYPE extra repeats the playerType set on the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the step is sent to it; otherwise only the
                // list's current row moves and rows are redrawn, with no playback. Next works the
                // same way with AdvanceReason.MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE, and any other mode, null included, becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or null mode
                // counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are row positions, as set in onCreateItemContextMenu. NO_POSITION (-1) goes to
        // the superclass.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // The lookup starts in onPrepareDialog(3), which reads pendingItem, so it is set
                // before showDialog(3).
                case 6:
                {
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            pendingItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Each ringtone kind first needs the write-settings grant: without it the settings
                // screen opens and onActivityResult(50) replays the request, and with it the
                // storage permission flow follows. Groups 2 and 3 do the same for notification and
                // alarm.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Sends a plain-text ACTION_SEND with the row's listening text, falling back to
                // the default title when buildListeningText gives nothing; a missing item or
                // playlist shows a toast and sends nothing.
                case 4:
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null)
                            {
                                String track = buildListeningText(shareItem);
                                if (track.length() == 0)
                                {
                                    String title = DefaultTitles.getTitle(this, pendingColor);
                                    track = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only downloadable, non-live rows are fetched; others are ignored without a
                // message.
                case 11:
                {
                    // Download the track and play it once it is cached.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // A fresh request code per download keeps each play PendingIntent
                            // separate: with flags 0, getService returns an existing PendingIntent
                            // whose intent and request code match, with its old extras such as
                            // TRACK_INDEX, since extras are not part of the match.
                            final int requestCode = RequestCodes.next();

                            // The local shadows the field, so this block reads it once.
                            Playlist playlist = Radio100075.this.playlist;
                            final String trackTitle = cacheItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY",
                                    null, Radio100075.this, AudioService.class);

                            playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);

                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100075_PlaylistManager.getPrefsName());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", trackTitle);
                            }

                            // The play request also carries a pending load of
                            // Radio100075_playlist.json for the service.
                            Intent loadIntent = Radio100075_PlaylistManager.createLoadIntent(this,
                                    "Radio100075_playlist.json");

                            // The load PendingIntent takes its own request code, so it never
                            // collides with the play one.
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio100075.this, RequestCodes.next(),
                                            loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(Radio100075.this,
                                    requestCode, playIntent, 0);

                            // With the cache service bound, it downloads directly with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries the same PendingIntent through startService.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                            null, Radio100075.this.getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio100075.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12:
                {
                    // Queues the download without autoplay, through the bound service if present,
                    // else by a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            } else {
                                audioCacheService.requestDownload(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is the current track of this playlist in
                // the service, so a menu opened on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio100075.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio100075.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the row's saved progress to 0; for the current row of this playlist,
                // playback stops first. Without the cache service a non-current row is left
                // unchanged and rows are not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            doUpdate = true;
                        }

                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the row's cached file, directly through the bound service or by a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                        null, Radio100075.this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", cacheItem.uri);

                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCacheFile(cacheItem.uri);
                            }
                        }
                    }
                    break;

                // Groups not listed here go to the superclass, and its return value is used.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Handled groups report true even when their checks made them do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle inInstanceState)
    {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // saved state is read before the playlist is loaded, since it sets the load age and the
        // refresh flags.
        super.onCreate(inInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio100075_activity_title);

        // The stub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) leaves the
        // inflated root with its own id.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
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

        // The default-title index is chosen once, while it still holds -1.
        if (pendingColor == -1) {
            pendingColor = DefaultTitles.getDefaultIndex(this);
        }

        boolean isShowingTrackInfo = false;
        // Dialog state is restored first: a saved pending lookup item means dialog 3 was open,
        // which, like a showing dialog 2, counts as track info showing below.
        if (inInstanceState != null)
        {
            isShowingTrackInfo = inInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastInfoHtml = inInstanceState.getString("LastBad7Html");

            pendingItem = inInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = inInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = inInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = inInstanceState.getString("TrackInfoArtist");
            trackInfoYear = inInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = inInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = inInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = inInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text goes back into the title view at once, before the service
            // connects.
            statusText = inInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = inInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoplay = false;
        int autoPlayTrack = -1;
        Intent intent = getIntent();
        // Intent extras count only on a fresh start: AutoPlayTrack picks a row (default -1), and
        // fromNotification true blocks the start-at-first-row autoplay. Example: a fresh start
        // with AutoPlayTrack 3 plays row 3 once the list and the service are both ready and the
        // service is stopped or paused on another playlist.
        if (intent != null && inInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoplay = intent.getBooleanExtra("fromNotification", false);
        }

        // The local autoPlayTrack shadows the field until it is copied here.
        this.autoPlayTrack = autoPlayTrack;
        this.autoPlayOnStart = inInstanceState == null && !autoplay;

        // When the manager is idle, an expandable playlist is loaded from
        // Radio100075_playlist.json with the refresh action shown; otherwise the playlist is built
        // straight from the resource arrays and shown. When the manager is busy, its result
        // arrives by broadcast.
        if (!Radio100075_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100075_track_types, R.array.Radio100075_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The max age is one day normally and 0 when restoring with track info showing or
                // a lookup pending.
                long maxage = !showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxage);
            }
            else
            {
                Playlist.PlaylistExpander expander2 = new Playlist.PlaylistExpander(this);
                expander2.folder = "Radio100075/radio_playlist_31";
                expander2 = expander2.withResources(this, R.array.Radio100075_track_files, R.array.Radio100075_track_titles,
                        R.array.Radio100075_track_descriptions, R.array.Radio100075_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = this.getClass().getName();
                this.playlist = expander2.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are worked out here; after recreation they were restored
            // from the bundle. A running expansion restarts the spinner.
            if (inInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100075_track_types,
                        R.array.Radio100075_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio100075_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Puts the hardware buttons on volume instead of ringtone.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With -1, applyToolbarTheme takes its colour from the toolbar theme; onToolbarSwatchReady
        // calls it again with a swatch colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch (id) {
            // Only the frame is built here; onPrepareDialog fills trackInfoView each time the
            // dialog is shown. OK and cancel clear showingTrackInfo so the dialog is not saved as
            // showing.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Radio100075.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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

                return builder.create();
            }

            // An indeterminate progress dialog. Its cancel aborts the running lookup and removes
            // the dialog so it is built anew next time; with no task running, the cancel only
            // dismisses it.
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareVisible shows the share action as an always-visible icon; false removes it.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction holds, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled with interruption and the pending item dropped; the
        // blinker stops and the service reference is released.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;

        if (controlsBlinker != null) {
            controlsBlinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen has no jump to the current track and says so with a toast each time.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Repeat items need a playlist to count as handled; without one they go to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle items leave handled false, so super.onOptionsItemSelected also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
            {
                // Prefers the service's now-playing text, unless empty or the no_track string, and
                // appends the uri of a remote current item. Without a track in the service the
                // playlist's current row is described, and if nothing is found the default title
                // is used. Example: text "Song" on a remote item gives the listening_to text for
                // "Song", a space, then the uri.
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }

                        listening += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }

                if (listening.length() == 0) {
                    String title = DefaultTitles.getTitle(this, pendingColor);
                    listening = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            }

            // The scroll position is saved first, since the expanded list replaces the adapter's
            // playlist and refreshList restores the position.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list position and playback info each time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        inBackground = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id) {
            case 2:
            {
                // After OK or cancel showingTrackInfo is false, and the views are left as they
                // were.
                if (!showingTrackInfo) {
                    break;
                }

                // Each section below shows only when its text is non-empty, with heading,
                // separator line and text toggled together. Example: an empty artist with year
                // "1999" hides the artist rows and shows the year rows.
                if (trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String strTitle;
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            strTitle = trackInfoTitle;
                        } else {
                            strTitle = getString(R.string.track_has_no_title);
                        }

                        textView.setText(strTitle);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out; a
                            // scroll set now would be limited to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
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
            }

            case 3:
            {
                // The lookup starts when the progress dialog is prepared, chosen by item kind:
                // live streams ask for stream status, assets are opened from the app's assets, and
                // others are fetched from their uri. Without a pending item,
                // Radio100075TrackInfoErrorRunnable is posted instead.
                if (pendingItem != null)
                {
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        String infoHtml = item.uri;
                        // A uri equal to lastInfoHtml skips the network and shows the title with
                        // no status lines.
                        if (isNewInfoHtml(infoHtml))
                        {
                            pendingItem = item;
                            Radio100075StreamStatusListener callback = new Radio100075StreamStatusListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        Radio100075TrackInfoCallback callback = new Radio100075TrackInfoCallback(this, item);
                        // Assets and remote items share one callback, and each task is stored
                        // before execute so dialog 3's cancel can reach it.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingInfoTask = task;

                            try
                            {
                                String path = item.uri;
                                // Assets sit under folder when one is set, so folder "a" and
                                // uri "b.mp3" open "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio100075/radio_playlist_31";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws an IOException for a missing path and also for an
                                // asset stored compressed; then the pending state is cleared and
                                // Radio100075ShowTrackInfoRunnable is posted.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                dismissTrackInfoLoading();

                                if (handler != null) {
                                    handler.post(new Radio100075ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null) {
                        handler.post(new Radio100075TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ringtone kinds used as request codes, and on a grant the kept
        // row is used; a refusal does nothing more. The pending values are cleared after every
        // result, including ones passed to super.
        switch (requestCode)
        {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react: EXPANDED status expands again and SAVED reloads the
        // JSON with a one-day max age; any other status does nothing.
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio100075_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called while the activity is recreated for a configuration change; onPause sets the flag
        // back to false.
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys match those read in onCreate. The scroll offset is taken from the live view only
        // while dialog 2 shows; otherwise it is not stored and restores as 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start: bindRequested stops a second bind before the connection
        // arrives, and onStop clears both flags.
        if (!serviceBound)
        {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null,
                        Radio100075.this, AudioService.class);
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's result, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start with LocalBroadcastManager and dropped in
        // onStop, so it sees only this app's local broadcasts while started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service reference kept from an earlier bind, if any; a new connection refreshes
        // the controls again.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio100075_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task also stops its redraw, since onPostExecute checks isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding a completed or pending bind resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Removes the pending progress tick posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Forgetting these views makes updateNowPlayingUi rewrite the title and the Stopped
        // broadcast look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Also clears a deferred spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dominantColor)
    {
        // -1 means no vibrant colour, and the controls' background is then left as it is. The
        // dominant colour tints the controls, and -1 there falls back to the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(dominantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's playlist from its static slot; NOT_LOADED falls
     * back to expanding from resources, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isLoaded;
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isLoaded is decided before playlist is replaced: true when the service has no
                // playlist or holds the old one, so the new one is handed over again below.
                isLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF, while the shuffle mode is read from the old playlist
                // before the swap, so it carries over.
                Playlist.RepeatMode e = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio100075_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = e;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded playlist is saved back at once; the expanded branch below does not
                    // save.
                    savePlaylist();

                    if (isLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (controlsBlinker != null) {
                            controlsBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode e = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio100075_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = e;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (isLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist stops even when no playlist came back.
                stopRefreshProgress();
                return;
            }

            if ("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.ixlevan.usarock.Radio100075.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS names a PlaylistStatus, and a name outside the enum makes valueOf throw
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect: the spinner stops.
                String str = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (str != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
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

    /**
     * Keeps the controls in step with the service's state, position, now-playing text and errors.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another screen's playback leaves these controls alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // STATE names an AudioService.PlaybackState; valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state)
                {
                    // Paused shows play and blinks the time; the other states below stop the
                    // blinker and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (controlsBlinker != null) {
                            controlsBlinker.start();
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (controlsBlinker != null && timeCurrentView != null) {
                            controlsBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows pause already, puts the service's title up and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (controlsBlinker != null && timeCurrentView != null) {
                            controlsBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped is where the seek bar is first looked up; the title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (controlsBlinker != null && timeCurrentView != null) {
                            controlsBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // A missing SEEK_POSITION reads as 0.
            if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            String str;
            if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text shows no_track. While stopped, new text is blanked unless
                // the title already shows no_track. Example: stopped with title "Song" and new
                // text "Next" gives an empty title.
                str = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            str = "";
                        }
                    }
                }

                setTrackTitle(str);
                return;
            }
            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title.
                str = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (str != null) {
                    setTrackTitle(str);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, then redraws rows if anything changed. activity must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        Radio100075 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // The fields are read once, since the main thread may replace or clear them meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null)
            {
                // When storage is not ready no file counts as present, so flagged items lose their
                // flag and DOWNLOADED ones fall back to NONE.
                boolean isConnectionSetForStreaming = NetworkState.isStorageReady();
                boolean autoDownload = NetworkState.isAvailable();

                if (audioService != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // Only when the service holds this playlist is its current item compared;
                    // otherwise AudioItem.empty() is used, and the isCurrent checks below are
                    // false anyway.
                    AudioItem selectedItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isSameAsSelected = item.isSameAs(selectedItem);

                        // For cached items: a flagged entry whose file is gone is unflagged; a
                        // DOWNLOADED entry is flagged when its file exists and set to NONE when
                        // not, and either outcome counts as a change.
                        if (activity.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.flagged) {
                                boolean exists = false;

                                if (isConnectionSetForStreaming && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;

                                if (isConnectionSetForStreaming && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items are requested when a network is available; a PLAYING or
                            // STREAMING mark on a row that is not the service's current item
                            // becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrent || !isSameAsSelected) {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row then gets STREAMING, PLAYING or PAUSED from the service,
                        // cached or not; a stopped service leaves its mark alone.
                        if (isCurrent && isSameAsSelected) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; rows already consistent skip via
                    // continue and are not counted as changes.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (activity.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.flagged) {
                                boolean exists = false;

                                if (isConnectionSetForStreaming && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                   continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;

                                if (isConnectionSetForStreaming && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service =  activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread; a cancelled task or no change skips the redraw.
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

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
