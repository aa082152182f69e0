/*
 * Runs a screen that lists a radio playlist, plays it through a bound AudioService and keeps
 * per-track cache state in a bound AudioCacheService. A non-expandable playlist is built directly
 * from resource arrays; an expandable one is loaded or expanded by Radio100079_PlaylistManager,
 * handed over through its static setLoadedPlaylist/getLoadedPlaylist slot, and announced by a
 * local broadcast that PlaylistManagerReceiver handles. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters them. The player connection callback
 * reconciles this playlist with the service's playlist and consumes any pending autoplay request
 * once. Sound-setting requests keep their type and position in pendingRequestType and
 * pendingRequestItem across the permission and settings callbacks, while track info is fetched in
 * the background behind dialog 3 and shown in dialog 2.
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
import android.content.res.Resources;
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
 * Activity to manage and play  Radio
 * playlists.
 */
public class Radio100079 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * One ParentChecker shared by every instance; isParentReachable asks it whether a parent
     * screen can be reached, passing the fixed key "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * Toolbar background colour received in onToolbarSwatchReady and painted behind the music
     * controls; it keeps its default of zero until a swatch with a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate, and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before either of them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field,
     * so repeated starts never register a receiver twice.
     */
    private Radio100079.AudioServiceReceiver audioServiceReceiver;
    private Radio100079.SetRingtoneReceiver setRingtoneReceiver;
    private Radio100079.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 for each new result, read
     * from the scroll view in onSaveInstanceState, restored in onCreate and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in dialog 2. showTrackInfo fills title, the stream
     * status text and description, and sets artist, album and year to "", so their rows stay
     * hidden unless saved state restored other values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the result is
     * posted or the progress dialog is cancelled, and saved as "GettingTrackInfo"; if it is
     * non-null on restore, onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task currently fetching track info; the progress dialog's cancel listener and
     * onDestroy cancel it and null the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared against by isNewTrackInfoHtml to decide whether a live stream needs a fresh
     * status download; declared volatile, so a write on one thread is visible to reads on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays allow expansion, which routes the playlist through the
     * playlist manager, makes onStop save it and makes onRestart reload it; kept across recreation
     * in instance state.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification; the first autoplay check
     * in onServiceConnected or refreshPlaylistAdapter consumes it and sets it false, whether or
     * not a track was started.
     */
    private boolean autoPlayOnStart;


    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingForConfig;
    /**
     * Created in onCreate; playTrackAt, onClick and the receivers call recyclerView.getAdapter()
     * directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached views found lazily with findViewById. onStop nulls trackTitleView and seekBar, and a
     * null trackTitleView also tells refreshNowPlayingUi to rewrite the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refresh action from the options menu, kept only while needRefreshAction is true; null before
     * the menu is created or after the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction was called before the menu existed, so onCreateOptionsMenu
     * expands the action once the item is available; saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists and it
     * is saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be showing; onPrepareDialog fills the dialog only when it is
     * set, and both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Index from DefaultTitles used to pick a fallback title when share text turns out empty; -1
     * until onCreate looks it up.
     */
    int defaultImageRes = -1;
    /**
     * Pending sound request: type 1, 2 or 3 for ringtone, notification or alarm, and the playlist
     * position of the item. Both are -1 when nothing is pending and are reset after every
     * completion, refusal or cancel.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Player type read from PodcastPreferences on each onStart; STREAM until then.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * A single Toast reused by showToastMessage, so a new message replaces the text of the one
     * still showing rather than queuing another.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitleText. It is saved as "StatusText" and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;
    /**
     * Colour for the control icons and texts; applyToolbarColors replaces this default with the
     * supplied colour or the toolbar theme's text colour.
     */
    private int listColor = 0xdfffffff; // default color for list title
    private int accentColor = 0xdfffffff;
    /**
     * Null until playerConnection connects and again after onDestroy, so every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequestedFlag is set as soon
     * as bindService is called. This stops onStart binding twice before the connection arrives and
     * lets onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequestedFlag = false;

    private AudioCacheService audioCacheService;
    /**
     * Set true in onStart as soon as the bind is requested, before the connection arrives, so a
     * second onStart does not bind again; set false on disconnect and after onStop unbinds.
     */
    private boolean cacheBound = false;
    /**
     * Permission flags that gate both the context menu entries in onCreateItemContextMenu and
     * their handling in onContextItemSelected; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * Handler created with the activity on the main thread, so runnables posted to it from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, -1 when none;
     * the first autoplay check consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * While started, the blinker flashes the current-time text: each tick applies blinkVisible and
     * then flips it, so the text alternates between invisible and visible. It runs while our
     * playlist is paused, and every stop is followed by making the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it refreshes the now-playing UI, starts the blinker
     * if our playlist is paused, reconciles playlists and then honours a pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service that get() resolves; audioService is
            // null if that reference has been cleared.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshNowPlayingUi();

            // start blinking left "current time" if paused
            if (audioService != null) {
                if (isPlayingOurPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // synch our playlist with the current playlist
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // Without a playlist or service the autoplay request stays pending;
                // refreshPlaylistAdapter checks it again once a playlist arrives.
                return;
            }

            // honor, and then clear, pending request for autoplay
            boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                // Both requests are cleared after one check, so a later reconnect cannot start
                // playback again; an explicit track takes precedence over starting at track 0.
                autoPlayTrack = -1;
                autoPlayOnStart = false; // switch this off now that we've consumed this possible value
            } else if (autoPlayOnStart) {
                if (canAutoPlay) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file and merges this
     * screen's cache file into it, then starts a CacheSyncTask that reconciles cache state with
     * the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The switch must come before the merge, so the entries from this screen's cache file
            // go into the selected file.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100079_cache.dat");
            // The task copies playlist and audioService into its own final fields when it is
            // constructed here, so it works on the values current at connect time.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio100079.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingCacheTask = null;
        }
    };

    /**
     * Updates the seek bar and current-time text from the service's position, then reschedules
     * itself 1000 ms later only while the service is playing, so the loop stops on its own at
     * pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Share text for one item. Title "Song", album "Album" and year "1999" give "Song (Album,
     * 1999)". Title "Song" with only artist "Band" gives "Song (Band)". Without a title the uri
     * alone is the detail. Without either the text is empty.
     */
    private String listeningToText(AudioItem item) {
        // details stays "" unless a title or uri is found, and an empty details makes the method
        // return "".
        String details = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Extras are joined with ", " inside parentheses in the order album, artist, year;
                // a title with no extras is used alone.
                if (haveAlbum || haveArtist || haveYear) {
                    details = title + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = title;
                }
                // A remote item also gets its uri after a space. Example: "Song (Band)" with uri U
                // becomes "Song (Band) U".
                if (item.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    details = item.uri;
                }
            }
        }
        // The listening_to resource is formatted with details as its argument.
        String text = details.length() > 0 ? getString(R.string.listening_to, details) : "";
        return text;
    }


    /**
     * Remember the pending request and make sure we may write to external storage before
     * setting the selected item as a sound. The request is completed once the permission
     * has been granted.
     *
     * @param type identifies which of the sound types we're working with.
     * @param item the menu click selection index;
     */
    private void setSoundWithPermission(int type, int item) {
        // Stored before any branch because the rationale dialog and the permission result callback
        // read these fields later instead of the parameters.
        pendingRequestType = type;
        pendingRequestItem = item;
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, the dialog's OK requests the permission,
            // while its Cancel, any other button or dismissing it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type (1, 2 or 3), which is
                                        // how onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Radio100079.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held: act now and clear the pending request, as no callback
            // will come.
            switch (type) {
                case 1:
                    setRingtoneFor(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Request the playlist from the playlist manager, passing the maximum age accepted for a
     * previously saved playlist.
     *
     * @param maxAgeInMilliseconds maximum accepted age of the saved playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
        // The playlist manager decides from the saved file's age whether to answer with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver handles both.
        Intent loadIntent = new Intent("com.ixlevan.usarock.Radio100079.PlaylistManager.action.LOAD", null,
                this, Radio100079_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100079_playlist.json");
        loadIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }


    /**
     * Store the track info for the given item and show the track info dialog on the UI thread.
     *
     * @param item   the current AudioItem
     * @param result the downloaded stream information, if any
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        // Cleared at once, on the calling thread, so that the fetch counts as finished even before
        // the posted UI work runs.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // onCreateDialog(3) builds a fresh one.
                    Radio100079.this.removeDialog(3);
                    String shoutcast;
                    // The empty status is recognised by reference to StreamStatus.empty(); with no
                    // status only the item title is shown and the status text stays empty.
                    if (result == null || result == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // A non-empty song title is placed after a blank line. Example: title
                        // "Radio X" with song "Tune" becomes "Radio X", two separators, then
                        // "Tune".
                        String sep = System.getProperty("line.separator");
                        String extra = result.getSongTitle();
                        if (extra.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines are built: online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        shoutcast =
                                getString(result.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + sep
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + sep
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + sep
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + sep
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    Radio100079.this.showingTrackInfo = true;
                    // All fields are set before showDialog(2), because onPrepareDialog reads them
                    // to fill the rows.
                    Radio100079.this.showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Raise a dialog allowing the user to grant or deny the request for a particular special
     * permission.
     *
     * @param message   explains why the permission is needed.
     * @param listener  handles OK and Cancel callback
     * @param onDismiss called if user dismisses dialog using back button
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onDismiss) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back-button dismissal.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onDismiss);
        builder.create().show();
    }

    /**
     * Update the playback controls displayed at the top of the screen.
     *
     * @param inPlaylist true if current audio is playing and part of our playlist.
     */
    private void updateControlVisibility(boolean inPlaylist) {
        // The pause button shows, and play hides, only when the caller reports playback and the
        // service holds our playlist; any other case shows play and hides pause.
        boolean playingOurPlaylist =
                (inPlaylist && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; false for a null uri.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Show a dialog to prompt for permission to modify the system settings.
     */
    private void requestWriteSettingsAccess(final int requestType, int requestItem) {
        // Stored so that onActivityResult, after the settings screen returns with request code 50,
        // can resume the same request through setSoundWithPermission.
        pendingRequestType = requestType;
        pendingRequestItem = requestItem;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch Settings activity to let user grant the permission
                                // we requested
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.ixlevan.usarock"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Set the shuffle mode of our playlist and of the service's playlist, and remember it.
     *
     * @param mode    the new shuffle mode.
     * @param message optional text to show in a Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to our playlist and to the service's playlist, which may be separate
        // objects, then persisted under "PLAYLIST_MODE", which getPlaylistShuffleMode reads first.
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
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    /**
     * Set the repeat mode of the service and of our playlist, and remember it.
     *
     * @param mode    the new repeat mode.
     * @param message optional text to show in a Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through setRepeatMode, while our playlist's field is
        // assigned directly; the mode is then persisted under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track
     * selected where it can be found in the new playlist.
     *
     * @param newPlaylist the loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours, the new playlist is handed over
                // only if the service's playlist is the same as the new one; otherwise the method
                // returns and the service keeps whatever it is playing.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the current item is looked up in the
                    // new playlist, first as an item and then by uri, and -1 remains when neither
                    // finds it.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the new playlist's range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Display a short Toast notification using the supplied text.
     *
     * @param message the message to be displayed.
     */
    private void showToastMessage(String message) {
        // Null or empty messages are ignored.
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
     * Set the color of the playback controls and the texts beside them.
     *
     * @param backGroundColor the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int backGroundColor) {
        // -1 means no explicit colour: the text colour of the toolbar theme is used, and if that
        // theme attribute does not resolve listColor keeps its previous value.
        if (backGroundColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeId = ThemeUtils.getThemedContext(this, themeId);
                listColor = ThemeUtils.getTextColor(themeId);
            }
        } else {
            listColor = backGroundColor;
        }

        // The accent starts as listColor and is replaced by the theme's tint colour, which is
        // derived from listColor, when the toolbar theme resolves.
        accentColor = listColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeId = ThemeUtils.getThemedContext(this, themeId);
            accentColor = ThemeUtils.getTintColor(themeId, listColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take the
        // colour; the title and current-time texts get the same colour.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(listColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(listColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(listColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(listColor);
        }
        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(listColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Use an IntentService to actually create the new ringtone.
     *
     * @param index indicating which entry in our playlist is to be set as the ringtone.
     * @param type  defines the ringtone type as RingtoneManager.TYPE_RINGTONE,
     *              RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setRingtoneFor(int index, int type) {
        // Checks run in order, each failure ending with a long toast: external storage mounted,
        // playlist present, valid position, item not a live stream, and telephony present when a
        // ringtone is requested.
        boolean canWrite = isExternalStorageReady();
        if (canWrite) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                        // broadcast.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the current time text, using the supplied time-formatted string.
     *
     * @param time a string representing the current time.
     */
    private void setCurrentTimeText(String time) {
        // The view is looked up lazily because onStop does not clear this field and the controls
        // may not exist on the first call.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the current track to the item at position and send a request to AudioService to
     * start playing the track immediately.
     *
     * @param position identifies which item in the playlist is currently being played.
     */
    private void playTrackAt(int position) {
        // The playlist's index moves even if nothing plays; the adapter must show the same
        // playlist, because the item is looked up through it at the same position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        int playIndex = position;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(playIndex);
        } else {
            item = null;
        }
        if (item != null) {
            // Playback needs both a valid adapter item and a connected service; the service gets
            // our playlist before the play intent carries the index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent i = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                i.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playIndex);
                startService(i);
                // Nulling the cached title view makes the next refreshNowPlayingUi rewrite the
                // title for the new track.
                trackTitleView = null;
                // If the service is not yet bound, binding with the same play intent lets
                // onServiceConnected refresh the UI once the connection arrives.
                if (!serviceBound) {
                    bindRequestedFlag = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshNowPlayingUi();
                }
            }
        }
    }

    /**
     * Update the track title with the supplied value.
     *
     * @param title a short name for the current audio item; normally this is the song title.
     */
    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is absent, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Return the text for the type of sound used for ringtones, notification, or alarm
     *
     * @param type RingtoneManager.TYPE_RINGTONE etc.
     * @return a string to be used in a message.
     */
    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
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

    /**
     * Generate the event name for analytics, based on the activity type.
     *
     * @return the event name for this activity type.
     */
    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand the playlist from the track arrays in resources and
     * save it afterwards.
     */
    private void expandPlaylistFromResources() {
        // The initial playlist is built with folder and modes but without the resource arrays, and
        // placed in the manager's static slot; the EXPAND intent then passes the array ids, so the
        // manager fills the tracks and saves to the same JSON file that load reads.
        Intent expandIntent = new Intent("com.ixlevan.usarock.Radio100079.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100079_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100079/radio_playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist initialPlaylist = expander.build();
        Radio100079_PlaylistManager.setLoadedPlaylist(initialPlaylist);
        expandIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100079_track_files);
        expandIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100079_track_titles);
        expandIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100079_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100079_track_types);
        expandIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100079_playlist.json");
        expandIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }


    /**
     * Create a playlist adapter and initialize our PlaylistAdapter.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap the playlist, which may be null.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio100079));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied each time the playlist changes.
        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        // As in onServiceConnected, playback starts only under the condition below, and a service
        // paused on our own playlist stays paused. The request is cleared whether or not a track
        // was started.
        if (autoPlayTrack >= 0) {
            // start the track if the player is active, or paused on another playlist
            boolean match = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !match)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            boolean match = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !match)) {
                playTrackAt(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds list position and track state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences(
                "com.ixlevan.usarock.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name is converted with valueOf, which throws IllegalArgumentException if the
     * stored text names no ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        // fall back on the shuffle mode from the current playlist, then
        // from the AudioService's playlist (if any), then to sequential.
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
     * Scrolls to the position saved by saveListState; 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Remember which item is currently at the top of the visible list, together with the
     * playlist's state and current track, in the activity's preferences.
     */
    private void saveListState() {
        // Without a layout manager nothing is saved; when no row is completely visible the first
        // position 0 is stored.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Check whether the service is currently playing audio from our playlist. This check
     * avoids disturbing a playlist in another activity.
     *
     * @return true if AudioService is playing audio that was selected from our playlist.
     */
    private boolean isPlayingOurPlaylist() {
        // True whenever the service holds a playlist that isSameAs ours, whether it is playing,
        // paused or stopped.
        boolean playingOurPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                playingOurPlaylist = true;
            }
        }
        return playingOurPlaylist;
    }

    /**
     * Check whether we have permission to use the WRITE_SETTINGS feature.
     *
     * @return true if we have permission to use WRITE_SETTINGS.
     */
    private boolean canWriteSettings() {
        // Below API 23 no special permission exists, so the answer is always true.
        boolean canWriteSettings = true;
        // in Marshmallow we have an additional permission requirement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Return true if the device has telephony hardware.
     *
     * @return true if this device is capable of handling telephone calls; false if not.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Check the status of external storage, and return true if we can both read and write.
     *
     * @return true if external storage is ready for both reading and writing.
     */
    private static boolean isExternalStorageReady() {
        // Only MEDIA_MOUNTED counts as ready; a read-only mount gives false.
        boolean storageReady = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageReady = true;
        }
        return storageReady;
    }

    /***
     * Make the refresh action visible if it exists, or set its request pending status so
     * the next time onCreateOptionsMenu is called it will be made visible at that time.
     */
    private void showRefreshAction() {
        // If the menu item does not exist yet, the request is remembered in progressPending and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /***
     * If the action icon has been created, make it invisible.
     */
    private void hideRefreshAction() {
        // The pending flag is cleared even when the item is absent, so a later menu creation does
        // not expand it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /***
     * Update the text fields that display the current track name and the current
     * position in the track.
     */
    private void refreshNowPlayingUi() {
        // Only a service holding our playlist may change these views.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null, that is after onStop or
                // playTrackAt; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String sPosition = (position != -1)
                        ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(sPosition);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps at most one update loop scheduled.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The service's isPlaying result decides which of play and pause is visible.
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever playlist is in its static slot, so the slot is filled before the
     * SAVE intent starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlevan.usarock.Radio100079.PlaylistManager.action.SAVE", null,
                this, Radio100079_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100079_playlist.json");
        Radio100079_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /* == Overrides ==
     * Order: PlaylistAdapter.ItemClickListener
     * ContextMenuListener
     * AndromoActivity
     */
    @Override
    public final void onItemClick(int position) {
        // -1 means no selection and is ignored.
        if (position < 0) { // -1 = no selection
            return;
        }
        playTrackAt(position);
        String event = getAnalyticsEventName();
        String category = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id chosen in this menu selects the action in onContextItemSelected (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info), while the item id carries the
        // playlist position.
        AudioItem item;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null) {
            // The track info entry is offered only when the position holds an item; otherwise a
            // generic header is used.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones additionally require telephony hardware.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100079_activity_title);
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
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared ParentChecker with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsAccess. If the settings screen
        // granted access, the stored request is resumed and then checks storage permission;
        // otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestItem != -1) {
                        setSoundWithPermission(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    // WRITE_SETTINGS permission request was denied
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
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
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service our playlist and starts the current track, or track 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", currentTrackIndex);
                    i.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    startService(i);
                    String event = getAnalyticsEventName();
                    String category = getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

            } else if (viewId == R.id.prev) {
                // While the service holds our playlist, previous and next go to the service;
                // otherwise only our playlist's position moves and the list is redrawn, with no
                // playback started.
                if (isPlayingOurPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    mode = playlist.repeatMode;
                }
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 falls through to
        // the default handling.
        int selectedItem = item.getItemId();
        if (selectedItem == -1) return super.onContextItemSelected(item);
        AudioItem audioItem;
        Intent intent = null;
        int itemId = selectedItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need WRITE_SETTINGS, which may route through the system settings
            // screen, and then storage permission inside setSoundWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedItem);
                    } else {
                        requestWriteSettingsAccess(1, selectedItem);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedItem);
                    } else {
                        requestWriteSettingsAccess(2, selectedItem);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedItem);
                    } else {
                        requestWriteSettingsAccess(3, selectedItem);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    AudioItem currentItem;
                    if (playlist != null) {
                        currentItem = playlist.getItem(selectedItem);
                        if (currentItem != null) {
                            // The share text falls back to the default title when the item gives
                            // no text.
                            String message = listeningToText(currentItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, defaultImageRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            String extra = message;
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info: the item is stored before showDialog(3), because onPrepareDialog reads
            // pendingTrackItem to choose and start the fetch task.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, so neither replaces the other.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = this.playlist;
                        String itemTypeName = audioItem.title;
                        // The play intent names the track, player type 3, playlist id, manager
                        // prefix and title, and carries a PendingIntent that reloads the saved
                        // playlist.
                        Intent nextItem = new Intent("com.ixlevan.usarock.audio.action.PLAY", null,
                                this, AudioService.class);
                        nextItem.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
                        nextItem.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            nextItem.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        nextItem.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100079_PlaylistManager.getPackagePrefix());
                        if (itemTypeName != null && !itemTypeName.isEmpty()) {
                            nextItem.putExtra("com.ixlevan.usarock.extra.TITLE", itemTypeName);
                        }
                        Intent loadIntent =
                                Radio100079_PlaylistManager.createLoadIntent(this,
                                        "Radio100079_playlist.json");
                        nextItem.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playNext = PendingIntent
                                .getService(this, requestCode, nextItem, 0);
                        if (playNext != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay starts it, carrying the same play
                            // PendingIntent.
                            if (audioCacheService == null) {
                                Intent autoPlayIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                                autoPlayIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", playNext);
                                startService(autoPlayIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true, playNext);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: allowed for downloadable items that are not live streams, through
                // the bound service or a DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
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
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                // Deletes the cached file for the item, directly or through a DELETE intent when
                // the cache service is not bound.
                if (this.playlist != null) {
                    AudioItem dloadItem = this.playlist.getItem(itemId);
                    if (dloadItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", dloadItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(dloadItem.uri);
                        }
                    }
                }
                break;
            case 18:
                // Progress is reset to 0. When the item is the current track of the playlist the
                // service holds, playback is stopped first; either way the list is redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean autoplayChanged = false;
                    boolean ourQueue =
                            (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId));
                    if (ourQueue) { // requested item is in the playlist the service is playing
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        autoplayChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        autoplayChanged = true;
                    }
                    if (autoplayChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 16:
                // Pause and stop act only on the current track of the playlist the service holds;
                // other positions are ignored.
                if (audioService != null && playlist != null) {
                    boolean currentTrack =
                            (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId));
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentTrack =
                            (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId));
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100079_activity_title);

        // inflate the correct set of controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; clearing the inflated id keeps the
        // stub's own id on the inflated view.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        // The recycler view is assumed present in the layout; its adapter is created later by
        // refreshPlaylistAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (defaultImageRes == -1) {
            defaultImageRes = DefaultTitles.getDefaultIndex(this);
        }

        boolean autoPlayed = false;
        // After recreation, the track info fields, status line, refresh flags and expandability
        // are restored; a restored pending track item sets autoPlayed, which forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                autoPlayed = true;
            }

            // restore details of track being shown in track info dialog, if any
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the status line
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // respond to a request to autoplay a specified track in the displayed playlist
        Intent srcIntent = getIntent();
        boolean fromNotification = false;
        // Autoplay extras are read only on a fresh start, so recreation does not replay them.
        if (srcIntent != null && savedInstanceState == null) {
            autoPlayTrack = srcIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = srcIntent
                    .getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading, no second load starts; a fresh start still works out
        // expandability, and an expansion in progress shows the refresh action.
        if (Radio100079_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100079_track_types,
                        R.array.Radio100079_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100079_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100079_track_types,
                    R.array.Radio100079_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Maximum age is 0 when showing info or restoring a pending item, otherwise 24 ×
                // 60 × 60 × 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || autoPlayed) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // this is the normal initialization of a non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100079/radio_playlist_35";
                expander = expander.withResources(this,
                        R.array.Radio100079_track_files, R.array.Radio100079_track_titles,
                        R.array.Radio100079_track_descriptions, R.array.Radio100079_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        // The window manager service is cast without a null check.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info view, and closing it by OK or cancel clears
        // showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops the
        // running fetch.
        switch (id) {
            case 2:
                LayoutInflater m_li = LayoutInflater.from(this);
                trackInfoView = m_li.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Radio100079.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Radio100079.this.showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String messageText =
                        getString(R.string.getting_track_info);
                progress.setMessage(messageText);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio100079 activity = Radio100079.this;
                        if (activity.trackInfoTask != null) {
                            activity.trackInfoTask.cancel(true);
                            activity.trackInfoTask = null;
                            activity.pendingTrackItem = null;
                            activity.removeDialog(3);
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with its icon; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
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
        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled so that its callbacks do not show dialogs for a finished
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.share) {
            String shareText = "";
            // The share text comes from the service's now-playing text, unless that is the
            // no_track message, with the current remote uri appended; without a track it comes
            // from our playlist's current item, and finally the default title.
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null
                        && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item1.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String message = listeningToText(playlist.getCurrentItem());
                    shareText = message;
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        DefaultTitles.getTitle(this, defaultImageRes));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            String extra = shareText;
            intent.putExtra(Intent.EXTRA_TEXT, extra);
            startActivity(intent);

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.shuffle_mode_off) {
            // Both shuffle items apply the mode and also leave the item to the superclass, since
            // handled stays false.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            // leave the item to the default handling as well
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            // leave the item to the default handling as well
            handled = false;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // always save current positions before the playlist is expanded again
            saveListState();
            expandPlaylistFromResources();
            String event = getAnalyticsEventName();
            String category = getActivityTitleForAnalytics();
        } else {
            handled = false;
        }
        // Unhandled items go to the superclass; handled ones return true without it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is restored the next time the adapter
        // refreshes.
        saveListState();
        retainingForConfig = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional row (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView itemText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (itemText != null) {
                        String titleText =
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);
                        itemText.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    itemText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoArtist);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    itemText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoAlbum);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    itemText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoYear);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    itemText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoShoutcast);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    itemText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoDescription);
                            itemText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout, when the new
                                // text has a height to scroll within.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream downloads its status only for a uri other than lastBadHtml;
                    // otherwise info is shown at once with the empty status.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            // keep this showing while we download the new data
                            pendingTrackItem = item;
                            RemoteTrackInfoTask.ResultListener callback =
                                    new Radio100079StreamStatusListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else { // not live

                        // keep this showing while we download the new data
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio100079TrackInfoCallback(this, item);
                        // Asset items are opened from the assets, prefixed by the playlist folder
                        // when one is set. Example: folder "A" and uri "b.mp3" open "A/b.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100079ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else { // no pending track item

                    // Preparing dialog 3 without an item posts an error runnable instead of
                    // starting a fetch.
                    if (handler != null) {
                        handler.post(new Radio100079TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type passed when permission was requested; the sound is
        // set only when the first result is a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including denials and other request
        // codes.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists: an EXPANDED status expands again from resources and a SAVED
        // one reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                    Radio100079_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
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
        retainingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass saves its state first, then this activity's keys are added.
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current dialog box content (may be null)
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is meant to be
        // showing; otherwise the previous value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 3 happens once per started period; onStop
        // clears the flag.
        if (!serviceBound) {
            if (!bindRequestedFlag) {
                bindRequestedFlag = true;
                Intent i = new Intent("com.ixlevan.usarock.audio.action.START", null,
                        this, AudioService.class);
                i.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // create the service receiver objects and register them with a local broadcast manager
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when absent; onStop removes them, so each
            // start registers exactly one of each.
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio100079.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio100079.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio100079.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the title and time up to date if the service is already bound.
        refreshNowPlayingUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // save playlist, in case the number of tracks has changed
        if (playlistExpandable) {
            if (!Radio100079_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        // The sync task is cancelled, so its loop stops at the next item and onPostExecute skips
        // the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Stopping the blinker may leave the time hidden, so it is made visible again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Unbinding also covers a bind that was requested but not yet connected.
        if (serviceBound || bindRequestedFlag) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequestedFlag = false;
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
        // Cached views are dropped so the next start looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour; the text colour is applied in both cases.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);

            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each cached track's state with file presence, network state and the player,
     * returning whether anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {

        Radio100079 activity;
        // Taken on the main thread when the task is created, as the main thread may replace or
        // clear the activity's fields while the loop runs.
        final Playlist syncPlaylist = playlist;
        final AudioService syncService = audioService;

        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean ourQueue;
            boolean currentTrack;
            boolean anyChanges = false;
            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (syncPlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return false;
            }
            // wifiReady comes from NetworkState.isStorageReady and gates whether a cached file
            // counts as playable; mobileReady comes from NetworkState.isAvailable and gates queued
            // downloads.
            boolean wifiReady = NetworkState.isStorageReady();
            boolean mobileReady = NetworkState.isAvailable();
            if (syncService != null) {
                ourQueue = syncPlaylist.isSameAs(syncService.getPlaylist());
                // When the service is not playing our playlist, items are compared with an empty
                // item.
                AudioItem currentItem = ourQueue ? syncService.getCurrentItem() : AudioItem.empty();
                int itemCount = syncPlaylist.size();
                // The loop checks isCancelled before each item so that onStop can end it early.
                for (int index = 0; index < itemCount && !isCancelled(); index++) {
                    AudioItem item = syncPlaylist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    currentTrack = item.isSameAs(currentItem);
                    if (activity.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A flagged item loses its flag when its cached file is not playable; an
                        // unflagged DOWNLOADED item gets the flag if playable, or is reset to NONE
                        // otherwise.
                        if (cacheItem.flagged) {
                            boolean playable = wifiReady
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!playable) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                anyChanges = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean playable = wifiReady
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (playable) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            anyChanges = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are requested again when the network allows, but only if
                        // downloadable and not live.
                        if (mobileReady && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!ourQueue || !currentTrack) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                    }
                    // mirror the service's playback state for the track it is playing
                    if (ourQueue && currentTrack) {
                        if (syncService.isPlaying()) {
                            if (syncService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            anyChanges = true;
                        } else if (syncService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            anyChanges = true;
                        }
                    }
                }
            } else {
                // Without a service only the flag and file checks run; the continue statements
                // skip counting unchanged items as changes.
                int itemCount = syncPlaylist.size();
                for (int index = 0; index < itemCount && !isCancelled(); index++) {
                    AudioItem item = syncPlaylist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.flagged) {
                            boolean playable = wifiReady
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!playable) {
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean playable = wifiReady
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (playable) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        anyChanges = true;
                    }
                }
            }
            return anyChanges;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean anyChanges) {
            // A cancelled task leaves the list as it is.
            if (isCancelled()) {
                return;
            }
            if (anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask syncTask;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!"com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.ixlevan.usarock.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Receives player broadcasts and updates the controls, but ignores everything while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            // do not respond to events if the current audio is not part of this list
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(actionName)) {
                String state = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                int type = intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState, since valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a steady time reset to
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play and blanks the title unless
                    // it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // only clear the status text if it's not the "no track" message already
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:

                        refreshNowPlayingUi();

                        updateControlVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the player is stopped
                // and the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(actionName)) {
                // nothing to update when the track changes
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(actionName)) {
                String errText = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                // Error text replaces the title only when present.
                if (errText != null) {
                    setTrackTitleText(errText);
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
     * Applies playlist manager results: loaded or expanded playlists replace ours, a missing saved
     * playlist triggers expansion, and an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; an empty service counts as matching.
                boolean playlistsMatch = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio100079_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // After loading, the playlist is saved again to the JSON file.
                    savePlaylistToFile();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlayingUi();

                    // start blinking left "current time" if paused
                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionName)) {
                // populate the list from resources
                expandPlaylistFromResources();
            } else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionName)) {
                // Handled like PLAYLIST_LOADED but without saving, and the refresh progress is
                // hidden even when no playlist came back.
                boolean playlistsMatch = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio100079_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                } // end if loadedPlaylist != null
                hideRefreshAction();
            } else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
                // nothing to do once the playlist has been saved
            } else if ("com.ixlevan.usarock.Radio100079.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusName = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus, since valueOf throws otherwise;
                    // only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                } // end if status name != null
            } // end if ERROR
        }
    }

}
