/*
 * Shows a list of radio stations from a Playlist in a RecyclerView and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded items. onCreate either
 * builds the playlist straight from resource arrays or asks Radio100069_PlaylistManager to load a
 * saved JSON file, which falls back to expansion; the manager's answers arrive through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes that work and saves an expandable playlist, so the service broadcasts reach this
 * screen only between those two calls. Clicks and context menu choices become intents started on
 * the services. AudioServiceReceiver and a one-second progress runnable keep the title, time, seek
 * bar and play/pause buttons in step with the player, and CacheSyncTask reconciles each item's
 * cache state with the files on disk and the player's current item.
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
 * Radio station list with playback controls, backed by AudioService.
 */
public class Radio100069 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    // Parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;

    // Flag for whether ringtone option is enabled
    private boolean ringtoneEnabled = false;

    // Flag for whether notification sound option is enabled
    private boolean notificationEnabled = false;

    // Flag for whether alarm option is enabled
    private boolean alarmEnabled = false;

    // Flag for whether share option is visible
    private boolean shareEnabled = true;

    // Flag for whether share option is available in action bar
    private boolean shareOptionEnabled = true;

    // The broadcast receiver that receives broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // The broadcast receiver that receives broadcasts from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // The broadcast receiver that receives broadcasts from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager for receiving messages locally
    private LocalBroadcastManager localBroadcastManager;

    // The current playlist
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    // The background task that syncs the UI with the cache
    private CacheSyncTask cacheSyncTask;

    // The background task that retrieves metadata for a track
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that onPrepareDialog compares against before fetching a status page. A live
     * stream whose uri equals this value gets an empty StreamStatus instead of a StreamInfoTask.
     * It is volatile and travels through the instance state under the "LastBad7Html" key, which
     * onCreate must read with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Radio100069_PlaylistManager has to
     * expand. It turns on the onRestart reload, the onStop save and the refresh menu item, and it
     * is saved across recreation because onCreate skips recomputing it while the manager is still
     * loading.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. refreshList or the
     * player connection then plays track 0 once, but only if the player is stopped, or is paused
     * on a different playlist. Whichever of the two runs first clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Becomes true when the activity hands over non-configuration state during a configuration
     * change, and onPause sets it back to false.
     */
    private boolean retainingConfig;
    /**
     * Refresh menu item whose action view is expanded as the progress indicator. It is null until
     * onCreateOptionsMenu runs, and it stays null when the menu is built without a refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed, so that onCreateOptionsMenu
     * can start the indicator once the item is there. It is saved across recreation so an
     * expansion still running after a rotation keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only where the playlist is found to be
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no default title has been chosen yet. onCreate fills it from DefaultTitles, and
     * both share paths use it for the fallback "listening to" text when an item has nothing to
     * describe.
     */
    int defaultTitle = -1;
    /**
     * Title color from the toolbar palette. onToolbarSwatchReady uses it to paint the background
     * of the controls layout.
     */
    private int toolbarColor;
    /**
     * Request code of a ringtone action that is waiting on a permission answer: 1 for ringtone, 2
     * for notification sound, 3 for alarm, or -1 when nothing is waiting. It is paired with
     * pendingItemIndex, and the permission callbacks and dialogs reset both once a flow ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item waiting to be set as a sound. The write-settings return in
     * onActivityResult resumes only when both this and pendingRequestCode are not -1.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so that a new message replaces the text already on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint applied to the play, pause and stop icons and to the title and time text.
     * applyThemeColor replaces this default with the toolbar theme's text color or with a palette
     * swatch.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint derived from themeColor through the toolbar theme. When the toolbar theme attribute
     * does not resolve, it simply equals themeColor.
     */
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * Display rotation seen at creation. It stays -1 if the window manager returns no display.
     */
    private int rotation = -1;

    /**
     * Wires the controls and the list, restores the track-info and progress state from the bundle,
     * and then picks a playlist source. If the manager is already loading, the screen waits for
     * its broadcast. Otherwise an expandable playlist is requested from the saved file, and a
     * plain playlist is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save reference to broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio100069_activity_title);

        // Inflate controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it an id from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get buttons
        if (playButton == null) {
            // Each button is looked up only when it is not already cached, and each one routes to
            // this activity's onClick. A layout without a given button just leaves that field
            // null.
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

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not alter the RecyclerView's own size, so it can skip measuring itself
        // again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get default title if given
        if (defaultTitle == -1) {
            // Filled only once, because -1 is the field's initial value and nothing here sets it
            // back.
            defaultTitle = DefaultTitles.getDefaultIndex(this);
        }

        // True when the restored state shows an open track-info dialog or holds an item still
        // waiting for info. For expandable playlists this makes the saved file load with an age
        // limit of 0 instead of 24 hours.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys mirror the ones written in onSaveInstanceState. A key spelled differently
            // there would silently restore null or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text directly, because the service may not be bound yet to report
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Progress and menu flags are restored so that an expansion started before recreation
            // keeps its indicator and refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean autoPlayFlag = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request. AutoPlayTrack is an index, with -1 when absent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayFlag = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch flagged fromNotification leaves autoPlayPending false, so track 0 is not
        // started. An AutoPlayTrack index from the intent still applies.
        autoPlayPending = savedInstanceState == null && !autoPlayFlag;

        // Do we need a playlist?
        if (!Radio100069_PlaylistManager.isLoading(this)) {
            // Check for expandable playlist file
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio100069_track_types, R.array.Radio100069_track_files);
            // The playlist comes from the manager's saved file and arrives later through
            // PlaylistManagerReceiver, so nothing is shown yet.
            if (playlistExpandable) {
                // Load from file if possible
                needRefreshAction = true;
                // The limit is 86400000 ms, which is 24 hours, when no track info is open or
                // pending, and 0 otherwise. The value is passed to the manager unchanged.
                long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L; // 24 hours
                loadPlaylistFromFile(maxAgeMilliseconds);
            } // No expandable file, so just make non-expandable playlist and use it
            else {
                // The same folder, source, modes and id are used by expandPlaylist, so both ways
                // of building the playlist produce one that isSameAs compares alike.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio100069/radio_playlist_25";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio100069_track_files,
                        R.array.Radio100069_track_titles,
                        R.array.Radio100069_track_descriptions,
                        R.array.Radio100069_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The playlist is complete at this point, so refreshList can attach it and start
                // any auto-play.
                playlist = resourceBuilder.build();

                // Populate the recycler view
                refreshList();
            }
        } // else wait for broadcast
        else {
            // On a fresh start the expandable test is made here. After recreation the bundle has
            // already set both flags, so they are left alone.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100069_track_types, R.array.Radio100069_track_files);
            }
            // While the manager is expanding, the progress indicator is requested. Without a menu
            // yet, startRefreshProgress only records the request.
            if (Radio100069_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Listen for music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display content ad if present
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save starting rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation keeps -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme color
        applyThemeColor(-1);
    }

    /**
     * A titleColor of -1 means no title color, so the controls background is left as it is. The
     * swatch is passed on unchanged, so a -1 swatch takes the same theme path as at creation.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    /**
     * -1 is the sentinel for "use the theme", so opaque white, whose int value is also -1, always
     * takes the theme path. When the attribute does not resolve on that path, themeColor keeps its
     * previous value. The icons are tinted with SRC_IN, which keeps each icon's shape and replaces
     * its color.
     */
    private void applyThemeColor(int selectColor) {
        if (selectColor == -1) {
            int accentResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (accentResId != 0) {
                selectColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentResId));
                themeColor = selectColor;
            }
        }
        else {
            themeColor = selectColor;
        }
        // Set up theme color for toolbar background color
        toolbarThemeColor = themeColor;
        // The toolbar theme is resolved again to derive toolbarThemeColor from themeColor through
        // ThemeUtils.getTintColor.
        int toolbarStyleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            toolbarThemeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), themeColor);
        }
        // Apply select color
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // Each view is looked up by id and skipped when absent, so layouts without some of the
            // controls still get tinted.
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
     * Codes 1 to 3 are the ones that setRingtoneWithPermission requests with. An empty
     * grantResults array, which the platform gives when a request is interrupted, counts as
     * denied. Any other code goes to the base class, and the pending fields are cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The index comes from pendingItemIndex because the permission callback carries only
            // the request code.
            case 1:
                // Ringtone request
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound request
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm sound request
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clearing here ends the flow whatever the answer was, so a later write-settings return
        // cannot resume a stale request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request first so the asynchronous permission paths can resume it. If storage
     * permission is already granted, codes 1, 2 and 3 map to the ringtone, notification and alarm
     * types at once. Otherwise the method either explains in a dialog and then asks, or asks
     * directly, and onRequestPermissionsResult finishes the job. An unknown code with permission
     * granted does nothing but clear the fields.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission after confirmation
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The stored pendingRequestCode is used as the code, so the result
                                // callback sees the same code this flow recorded.
                                ActivityCompat.requestPermissions(Radio100069.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            else {
                                Radio100069.this.pendingRequestCode = -1;
                                Radio100069.this.pendingItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) { // Cancelled
                            Radio100069.this.pendingRequestCode = -1;
                            Radio100069.this.pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {// No explanation needed, we can request the permission.
                // Returns right away. The pending fields stay set until onRequestPermissionsResult
                // clears them.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                // The callback method gets the result of the request.
            }
            return;
        }
        // This point is reached only with storage permission already granted.
        switch (requestCode) {
            case 1: // ringtone
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettingsPermission.
     * The result code is ignored, and access is checked again with canWriteSettings. On success
     * the stored request goes back through setRingtoneWithPermission, which still needs the
     * storage permission. The base class is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from Android 6.0 and later write settings permission activity
            if (canWriteSettings()) {
                // Both values must still be set, because a cancelled dialog or a finished flow
                // resets them to -1.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On API 23 and later, writing system settings needs the user to switch it on in a system
     * screen. This asks for confirmation first and then opens that screen for this package with
     * request code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                        startActivityForResult(intent, 50);
                    }
                    else {
                        Radio100069.this.pendingRequestCode = -1;
                        Radio100069.this.pendingItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Radio100069.this.pendingRequestCode = -1;
                    Radio100069.this.pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Cancels a running info task with interruption and drops the pending item and the service
     * reference, so none of them is held past destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause so that restoreListPosition can scroll back to it
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Acts only for expandable playlists. A manager status of EXPANDED triggers expandPlaylist
     * again, while SAVED reloads the file with the 24-hour age limit. Any other status leaves the
     * current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Check playlist status
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100069_PlaylistManager.readStatus(this);
            // The status is read from storage written by the manager, not from this activity's
            // state.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L); // load if saved file is older than 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state, then defers to the base class for the
     * object itself.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The dialog scroll offset is taken from the
     * live view only while the info dialog is showing; otherwise the key is omitted and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, because onCreate treats a non-null item
        // as an info request still in flight.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the player type from preferences, then binds the services and registers the
     * receivers that onStop tears down. The final refreshPlaybackState does nothing until
     * audioService is set, so on a first start the UI update waits for onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBindPending) {
            // The flag is set before bindService because the connection callback arrives later,
            // and a second onStart in between must not bind again.
            serviceBindPending = true;
            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            // The same player type value is assigned to audioService.playerType wherever this
            // activity hands the service a playlist.
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so onStop unbinds the cache
            // service only in that case.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // The receiver is registered on the LocalBroadcastManager, so only broadcasts sent
            // through it inside this app arrive here.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up SetRingtone service broadcast receiver
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up PlaylistManager service broadcast receiver
        if (playlistManagerReceiver == null) {
            // Covers every answer the playlist manager sends: loaded, not loaded, saved, expanded,
            // and error.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date when the service is already bound from an earlier start.
        refreshPlaybackState();
    }

    /**
     * Runs in roughly the reverse order of onStart. It saves an expandable playlist, stops the
     * cache sync, unbinds the services, unregisters the receivers, drops the cached views and
     * stops the progress and blinking displays.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // Make sure we're not still expanding
            if (!Radio100069_PlaylistManager.isSaving(this)) {
                // Skipped while the manager is already saving, so that two save requests do not
                // overlap.
                savePlaylistToFile();
            }
        }

        // Stop cache sync
        if (cacheSyncTask != null) {
            // cancel(true) makes the task's loop stop at its next isCancelled check, and
            // onPostExecute then does not run.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service if bound or still binding
        if (serviceBound || serviceBindPending) {
            // Unbinding also covers a bind that is still pending. Both flags are cleared so the
            // next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unbinds only when the bind was accepted in onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister setRingtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlistManager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear current title view
        trackTitleView = null;

        // Clear seek bar reference
        seekBar = null;

        // Stop progress spinner
        stopRefreshProgress();

        // Removes a pending progress tick that was posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Stop blinking time display; it restarts when the service reconnects
        stopBlinking();
    }

    /**
     * Passes the "material" key to the shared ParentChecker, which is static and therefore common
     * to every instance of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The activity title string also serves as the label in the share fallback and in the click
     * handlers.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100069_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main is the layout that provides the recycler, the control stub and the ad container
     * looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad again once a delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Handle options menu for the ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its own icon when shareOptionEnabled is set, and
        // removed otherwise. The refresh item is kept only when needRefreshAction is set. Holding
        // a reference to it here lets a progress request made earlier, recorded in
        // startProgressWhenReady, take effect now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Styling and behavior for share option
        if (shareOptionEnabled) {
            // findItem returns null when the menu resource has no share entry, in which case
            // nothing is styled.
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

        // Special handling for refresh option
        if (needRefreshAction) {
            // The refresh item is kept so that startRefreshProgress and stopRefreshProgress can
            // expand and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to finish the menu; the false argument is its
        // own option.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Shuffle items leave handled false, so they also reach the base class after the mode is set.
     * Repeat items count as handled only when a playlist exists. Stop is handled even without a
     * service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The stop request is sent as a service intent built from the bound service's own
            // action and class.
            case R.id.stop: // Stop playback
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio100069.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Passing null as the message suppresses the toast that the indicator buttons show.
            case R.id.shuffle_mode_on: // Set shuffle mode explicitly
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off: // Set sequential mode explicitly
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Without a playlist the repeat items are not applied here and go to the base class.
            case R.id.repeat_mode_off:   // Turn repeat mode off explicitly
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:  // Set repeat mode to All Tracks explicitly
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:   // Set repeat mode to single track explicitly
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the player's now-playing text, skipping empty text and the no_track
            // placeholder, plus the uri of a remote current item. Failing that it describes the
            // playlist's current item, and failing that it uses the default title. Example: now
            // playing "Song" from remote uri U gives the listening_to text for "Song", then a
            // space, then U.
            case R.id.share:    // Share current item or station
                String describeText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Comparing with the no_track string keeps the placeholder out of the shared
                    // text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        describeText = getString(R.string.listening_to, title);
                    }
                    AudioItem shareAudioItem = audioService.getCurrentItem();
                    // A remote uri is appended even when no title was found, giving just the uri.
                    if (shareAudioItem != null && shareAudioItem.isRemote()) {
                        if (describeText.length() > 0) {
                            describeText += " ";
                        }
                        describeText += shareAudioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    describeText = describeItem(playlist.getCurrentItem());
                }
                // An empty description falls back to the listening_to text with the default title.
                String shareText = describeText.length() == 0 ?
                            getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitle)) :
                            describeText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Saves the list position first so that the rebuilt list can scroll back to it, then
            // asks the manager to expand the playlist again.
            case R.id.refresh:  // Expand playlist
                saveListPosition();
                expandPlaylist();
                // Generate events
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            // This action always shows the no_current_track toast and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Overridden without calling super, so any base-class handling of the user leaving the screen
     * is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Formats "title (album, artist, year)" and skips empty parts. For example, with artist "A"
     * and year "1999" but no album, it gives "T (A, 1999)". Remote items append their uri. With no
     * title only the uri is used. The result is wrapped in the listening_to string, or is empty
     * when there is nothing to describe.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with album "X", artist "A" and no year: the result is "T (X, A)". With
                // only a year "1999" the result is "T (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // The uri is appended after the title part, separated by one space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title, a null or empty uri leaves text empty, and the method returns
                // "" rather than a listening_to string.
                String stationUrl = item.uri;
                if (stationUrl != null && stationUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    // Called when a list item is tapped
    @Override
    public void onItemClick(int itemIndex) {
        // A negative index is ignored before playTrack would make it the playlist's current index.
        if (itemIndex < 0) return;

        // Play selected track
        playTrack(itemIndex);

        // Generate events
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    // Builds the context menu for a list item
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each item's group is its action, one of the *_ID_OFFSET constants, and its item id is
        // the playlist index. onContextItemSelected decodes them the same way, so the two methods
        // must agree on both.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        // Without an item at this index the header falls back to a generic title and the
        // track-info entry is left out.
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_ID_OFFSET, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add ringtone menu item
        if (ringtoneEnabled && hasPhoneService()) {
            // The ringtone entry also needs phone hardware, because setRingtone refuses a ringtone
            // without it.
            menu.add(RINGTONE_ID_OFFSET, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        // Add notification sound menu item
        if (notificationEnabled) {
            menu.add(NOTIFICATION_ID_OFFSET, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        // Add alarm sound menu item
        if (alarmEnabled) {
            menu.add(ALARM_ID_OFFSET, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        // Add share menu item
        if (shareEnabled) {
            menu.add(SHARE_ID_OFFSET, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the list's current index and redraw the rows, without starting playback. The shuffle
     * indicator toggles the mode and the repeat indicator cycles it, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // The click handlers for play, pause and stop do nothing until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex may be -1 when no track is selected, and it is passed to the
                // service as it is.
                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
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
            // isCurrentPlaylistPlaying also holds while paused or stopped, so previous goes to the
            // service whenever it holds this playlist.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Only the selection moves here; notifyDataSetChanged redraws every row so the
            // highlight follows.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Example: from SEQUENTIAL the mode becomes SHUFFLE with the "shuffle is on" toast;
            // any other mode becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
            // with its own toast.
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

    // Handle context menu item selected -- add to the base class's implementation
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is a playlist index; -1 is not one, so such items go to the base class.
        int id = item.getItemId();
        // The switch below runs only for items carrying a playlist index.
        if (id == -1) return super.onContextItemSelected(item);

        // Get item
        switch (item.getGroupId()) {
            // Showing the progress dialog triggers onPrepareDialog, which starts the info task for
            // pendingItem.
            case TRACK_INFO_ID_OFFSET:
                if (playlist != null) {
                    AudioItem requestedItem = playlist.getItem(id);
                    if (requestedItem != null) {
                        pendingItem = requestedItem;
                        // showDialog reuses a managed dialog but calls onPrepareDialog every time,
                        // which is what starts each new lookup.
                        Radio100069.this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Ringtone, notification and alarm use request codes 1, 2 and 3 in both permission
            // paths.
            case RINGTONE_ID_OFFSET: // Set ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access the user is sent to the system screen, and
                    // onActivityResult resumes with the stored code and index.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case NOTIFICATION_ID_OFFSET: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case ALARM_ID_OFFSET: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // A playlist item is shared as its description, falling back to the default title when
            // nothing is describable.
            case SHARE_ID_OFFSET: // Share item
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareAudioItem = playlist.getItem(id);
                        if (shareAudioItem != null) {
                            String shareText = describeItem(shareAudioItem);
                            // describeItem returns "" when the item has neither a title nor a uri.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, defaultTitle));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Asks the bound cache service to cancel the download of the item's uri, and only when
            // that service is bound.
            case CANCEL_ID_OFFSET: // Cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem requestedItem = playlist.getItem(id);
                    if (requestedItem != null) {
                        audioCacheService.cancelDownload(requestedItem.uri);
                    }
                }
                break;
            // Both cache groups simply play the item at the given index.
            case CACHE_DOWNLOADED_ITEM_DOWNLOAD_ID_OFFSET:
            case CACHE_UNDOWNLOADED_ITEM_ID_OFFSET:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds a play intent for this index and wraps it in a PendingIntent that the cache
            // service fires when the download finishes. The play intent also carries a
            // PendingIntent that reloads the saved playlist file. Each PendingIntent takes a new
            // request code from RequestCodes.next(), so an earlier pending download's intent with
            // the same action is not reused with its old extras.
            case CACHE_DOWNLOAD_ID_OFFSET: // Download and play when done
                if (playlist != null) {
                    AudioItem requestedItem = playlist.getItem(id);
                    // Live streams and non-downloadable items are skipped without a message.
                    if (requestedItem != null && requestedItem.isDownloadable()
                            && !requestedItem.type.isLiveStream()) {
                        // Set up action on download completed
                        int downloadRequestCode = RequestCodes.next();
                        // The title extra is added only when it is non-empty.
                        String title = requestedItem.title;
                        Intent serviceIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100069_PlaylistManager.getPrefsKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }
                        // The load intent points at the same file name that savePlaylistToFile
                        // writes.
                        Intent playlistIntent = Radio100069_PlaylistManager.createLoadIntent(this,
                                "Radio100069_playlist.json");
                        serviceIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                    playlistIntent, 0));
                        // Flag 0 creates a new PendingIntent or returns the existing one that
                        // matches both the intent and the request code.
                        PendingIntent downloadPendingIntent =
                                PendingIntent.getService(this, downloadRequestCode,
                                    serviceIntent, 0);
                        // A null PendingIntent ends in the unable_to_start_audio_service toast.
                        if (downloadPendingIntent != null) {
                            // Do the request
                            if (audioCacheService != null) {
                                audioCacheService.download(requestedItem.uri, false, true,
                                        downloadPendingIntent);
                            } else { // Let the cache service handle the request when it starts
                                // The application context is used because the cache service, not
                                // this activity, handles the request once it starts.
                                Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", requestedItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT",
                                        downloadPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without auto-play. Without a bound cache service it goes through
            // a DOWNLOAD intent with AUTOPLAY false.
            case CACHE_DOWNLOAD_REQUEST_ID_OFFSET: // Queue
                if (playlist != null) {
                    AudioItem requestedItem = playlist.getItem(id);
                    if (requestedItem != null && requestedItem.isDownloadable()
                            && !requestedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // This path only queues the download, so auto-play stays false.
                            boolean autoPlay = false;
                            Intent serviceIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", requestedItem.uri);
                            serviceIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", autoPlay);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.requestDownload(requestedItem.uri);
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the service is not
            // bound.
            case CACHE_DELETE_ID_OFFSET: // Remove
                if (playlist != null) {
                    AudioItem requestedItem = playlist.getItem(id);
                    if (requestedItem != null) {
                        // The unbound path hands only the uri to the service; the bound path
                        // passes the same uri to deleteCacheFile.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", requestedItem.uri);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.deleteCacheFile(requestedItem.uri);
                        }
                    }
                }
                break;
            // If the item is the current one in the playlist the service holds, playback stops
            // before its saved progress is reset to 0. Otherwise only the progress is reset, and
            // only with a bound cache service. The rows are redrawn when either path applied.
            case CACHE_RESET_PLAYPOSITION_ID_OFFSET:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // isSameAs compares this playlist with the service's one; isCurrentIndex ties
                    // the action to the track now in the player.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        // Another item's progress can be reset without touching playback.
                        audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        // Update progress for current track
                        RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pause and stop act only on the current item of the playlist that the service holds;
            // for other items they do nothing.
            case CACHE_PAUSE_ID_OFFSET:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // setAutoStart(false) is applied before the stop is sent, as in the pause branch.
            case CACHE_STOP_ID_OFFSET:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog fills them on every
     * show. removeDialog discards one so that the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, which onPrepareDialog requires before
                // it fills the view and which decides whether the scroll offset is saved.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Radio100069.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Radio100069.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Indeterminate, because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops the task and removes the dialog, so the next
                // request builds a new one. With no task running, cancelling only closes the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Contents of the track-info dialog, kept in fields so they survive recreation through the
     * instance state and so onPrepareDialog can fill a dialog that the system restored.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * For the info dialog, each of artist, album, year, server status and description shows its
     * heading, divider and text only when non-empty, and a missing title shows track_has_no_title.
     * For the progress dialog, preparing it is what starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // A restored info dialog that is no longer marked as showing is left as it is.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                String title;
                // Every view is checked for null, so a layout lacking some rows still works.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    title = trackInfoTitle;
                    // Example: a null or empty title shows the track_has_no_title string instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The other sections below follow the same pattern: a non-empty value shows all
                // three views, and an empty one hides them with GONE so they take no space.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is present, using the
                        // saved trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the new text has been laid out;
                            // scrolling right away would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams get a StreamInfoTask unless their uri equals lastBadHtml. Asset items
            // are opened from the playlist folder, and other items use a RemoteInfoTask. The
            // callbacks are given this activity and the item.
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Copied to a final local so the callbacks and the catch block keep the item even
                // if the field changes.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // Live streams are asked for server status, not file tags.
                    if (requestedItem.type.isLiveStream()) {
                        // A null uri is never new, so it goes to the empty-status branch.
                        if (isNewBadHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio100069StreamStatusListener(this, requestedItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{requestedItem.uri});
                            break;
                        } else {
                            // StreamStatus.empty() makes showTrackInfo show only the item title
                            // and description.
                            showTrackInfo(requestedItem, StreamStatus.empty());
                            break;
                        }
                    } else { // Regular audio file
                        // pendingItem stays set while the task runs, so a recreation in the
                        // meantime can restart the request.
                        pendingItem = requestedItem;
                        TrackInfoCallback trackInfoListener = new Radio100069TrackInfoCallback(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = requestedItem.uri;
                                // Example: folder "Radio100069/radio_playlist_25" and uri "a.mp3"
                                // give "Radio100069/radio_playlist_25/a.mp3". A null or empty
                                // folder leaves the uri as it is.
                                String folder = (playlist != null) ? playlist.folder : "Radio100069/radio_playlist_25";
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package; both land in the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // The fallback is posted to the handler instead of showing the
                                // dialog inside onPrepareDialog.
                                e.printStackTrace();
                                // If the asset cannot be opened, the request is dropped and the
                                // info dialog shows the item's own title and description.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100069ShowTrackInfoRunnable(this, requestedItem));
                                }
                            }
                        }
                        else {
                            // The remote task receives the uri as its only parameter.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Reached when the progress dialog is prepared with no pending item, for
                    // example after a restore. The dialog is removed with a toast.
                    if (handler != null) {
                        // The posted runnable gets this activity so it can remove the dialog and
                        // show the toast.
                        handler.post(new Radio100069TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Set when the info dialog is created and reused for as long as that dialog lives.
     */
    private View trackInfoView;

    /**
     * May be called from a task callback, so the UI work is posted to the handler, which was
     * created with the activity on the main thread. It removes the progress dialog, fills the
     * fields and shows the info dialog. Artist, album and year are always cleared, and the scroll
     * starts at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Cleared at once so that a save or cancel during the post does not treat the request as
        // still running.
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            // Without a handler nothing is shown, although the pending state is already cleared.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcastData;
                    // A null info or the StreamStatus.empty() placeholder gives just the item title
                    // and no server block. The test is by reference (!=), not equals().
                    if (info != null && info != StreamStatus.empty()) {
                        // Example: a song title "Live set" gives the item title, two line
                        // separators, then "Live set". An empty song title leaves just the item
                        // title.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;
                        // online counts as offline only when it is 0; any other value shows the
                        // online string.
                        shoutcastData = getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastData += newline;
                        shoutcastData += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutcastData += newline;
                        shoutcastData += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        shoutcastData += newline;
                        shoutcastData += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutcastData += newline;
                        shoutcastData += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastData = "";
                    }
                    trackInfoShoutcast = shoutcastData;
                    // Streams carry no tags, so these sections are emptied and hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog leaves the view alone
                    // while it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // True if the given stream is not the one whose status page last failed
    private boolean isNewBadHtml(String html) {
        // Returns false for a null uri, and for the uri stored in lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    // Load the saved playlist unless it is older than the given age
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // Asks the manager service to load the saved JSON. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and NOT_LOADED leads
        // to expandPlaylist.
        Intent serviceIntent = new Intent("com.ixlevan.usarock.Radio100069.PlaylistManager.action.LOAD", null,
                this, Radio100069_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                "Radio100069_playlist.json");
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    // Set up playlist expansion
    private void expandPlaylist() {
        // The application context is used for the expand intent.
        Intent serviceIntent = new Intent("com.ixlevan.usarock.Radio100069.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100069_PlaylistManager.class);
        // Built with the same folder, source, modes and id as the resource playlist in onCreate,
        // but without withResources; the manager receives the resource ids separately below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio100069/radio_playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager works on the playlist held in this static slot, and PLAYLIST_EXPANDED reads
        // the result back from it.
        Radio100069_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100069_track_files);
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100069_track_titles);
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100069_track_descriptions);
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100069_track_types);
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                "Radio100069_playlist.json");
        // The manager saves after expanding, so the next load from file can succeed.
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Start progress indicator
        startRefreshProgress();
    }

    // Asks SetRingtoneService to set the item as ringtone, notification, or alarm sound
    private void setRingtone(int index, int type) {
        // Can't write to settings without external storage
        if (!isExternalStorageMounted()) {
            // The storage check comes first; each failure below is reported with a toast and ends
            // the request.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Make sure we have a playlist
        if (playlist == null) {
            // Without a playlist there is no item to resolve, so the request ends here.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Get audio item
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Can't set ringtone from a live stream
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Make sure we have a phone if needed
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Start asynchronous service task
        Intent intent = new Intent(this, SetRingtoneService.class);
        // Reached only by a valid, non-live item on mounted storage, and, for a ringtone, on a
        // device with phone hardware. The folder is passed along so the service can find asset
        // files.
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Null or empty text shows nothing. The single toast is created lazily and then only has its
     * text changed.
     */
    private void showToast(String text) {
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

    // Set repeat mode for the player and the current playlist and save the mode in preferences
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and to the activity's playlist, which are different
        // objects when the service plays another playlist, then stores the enum name under
        // REPEAT_MODE. commit writes synchronously on the calling thread.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Set shuffle mode for the current playlist and save the mode in preferences
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates both the activity's playlist and the service's, then stores the name under
        // PLAYLIST_MODE, which getShuffleMode reads back.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The shuffle and repeat modes live in this named file, while the list
     * position uses the per-activity preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", 0);
    }

    /**
     * A stored name wins, then the playlist's mode, then the service's mode, and SEQUENTIAL when
     * neither exists. A playlist whose own mode is null makes this return null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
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

    // Attach the playlist to the list view and start any pending auto-play
    private void refreshList() {
        // Called before onCreate has set up the list this would have nothing to attach to, so it
        // returns.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // list keeps its adapter across playlist reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100069));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position saved by saveListPosition before any auto-play starts.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack takes priority over track 0, and it is consumed whether or not
            // playback starts.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist". Example: the service paused on this same playlist does not auto-play,
                // so the user's pause is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here and leaves autoPlayPending
                // as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // The per-activity preferences store the list position; a missing value scrolls to 0.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and that is
            // stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The playback state and current index are stored together with the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        // The blinking timer is the one built at the end of the class.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The time view is made visible again so that a stop during the hidden phase does not
        // leave it invisible. Nothing happens if the view was never looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again because onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whatever the playback
        // state, so paused and stopped also count.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 this access is granted at install time, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress layout.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the menu item exists
            pending = true;
        }
        // true only when the menu item did not exist yet; onCreateOptionsMenu then starts the
        // indicator.
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Update title, time and buttons from the service state
    private void refreshPlaybackState() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is read from the service only when the view is not cached; playTrack
                // and onStop clear the cache so the title is read afresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback before posting keeps a single pending tick on the time
                    // view even when this is called repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistToFile() {
        // Asks the manager to write the current playlist to the same file name that
        // loadPlaylistFromFile reads.
        Intent serviceIntent = new Intent("com.ixlevan.usarock.Radio100069.PlaylistManager.action.SAVE", null,
                this, Radio100069_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100069_playlist.json");
        // The manager saves whatever sits in its current-playlist slot, so the slot is set to this
        // playlist first.
        Radio100069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void playTrack(int index) {
        // The current index is set even when playback does not start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this index and the service is
        // connected.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // setAutoStart(false) is applied before the play intent is sent, as on every path here
            // that hands the service this playlist.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that refreshPlaybackState reads the new title from the service.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind; refreshPlaybackState then
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text for the instance state and for the no_track comparisons in the
        // receiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing and the service holds
        // this playlist, play otherwise.
        boolean showPause = playing && isCurrentPlaylistPlaying();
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

    // Make the service use the new playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is simply installed. If the service playlist
        // neither matches the activity's playlist nor isSameAs the new one, the method returns
        // without touching the service. Otherwise the new playlist takes the service's playback
        // state and is installed. Both callers in this class assign the field first, so playlist
        // and newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // When the playlists match, the index is left alone and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the player
                    // is on.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the player's current item is located in the new playlist, by
                    // identity first and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A -1 result leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so that the list shows the right playing or paused
                // marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name; the path comes from the cache service
        // and existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed-dialog ids used by showDialog, onCreateDialog and onPrepareDialog; they must differ
     * from any id the base class handles.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    // Context menu groups
    private static final int RINGTONE_ID_OFFSET = 1;
    /**
     * Context menu group ids; onContextItemSelected switches on the group, so every value must be
     * distinct.
     */
    private static final int NOTIFICATION_ID_OFFSET = 2;
    private static final int ALARM_ID_OFFSET = 3;
    private static final int SHARE_ID_OFFSET = 4;
    private static final int TRACK_INFO_ID_OFFSET = 6;
    private static final int CACHE_DOWNLOAD_ID_OFFSET = 11;
    private static final int CACHE_DOWNLOAD_REQUEST_ID_OFFSET = 12;
    private static final int CANCEL_ID_OFFSET = 13;
    private static final int CACHE_DOWNLOADED_ITEM_DOWNLOAD_ID_OFFSET = 14;
    private static final int CACHE_UNDOWNLOADED_ITEM_ID_OFFSET = 15;
    private static final int CACHE_PAUSE_ID_OFFSET = 16;
    private static final int CACHE_STOP_ID_OFFSET = 17;
    private static final int CACHE_RESET_PLAYPOSITION_ID_OFFSET = 18;
    private static final int CACHE_DELETE_ID_OFFSET = 19;
    private boolean blinkState = false;
    /**
     * Item waiting for info; it is parcelled into the instance state so a recreated activity can
     * restart the lookup.
     */
    AudioItem pendingItem;

    private String statusText;
    /**
     * Set between bindService and onServiceConnected; onStop unbinds even in this state.
     */
    private boolean serviceBindPending = false;
    // AudioService we're currently bound to
    private AudioService audioService;
    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // TextView to show currently playing track's title
    private TextView trackTitleView;
    // Seek bar to show playing track's current progress
    private SeekBar seekBar;
    // AudioCacheService we're currently bound to
    private AudioCacheService audioCacheService;
    /**
     * Set on connect and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    private TextView currentTimeView;
    /**
     * Runs when the player binds. If the service already holds a non-empty playlist that isSameAs
     * ours, the service's copy replaces ours so the list and the player share state. An empty or
     * missing service playlist gets ours installed. A different non-empty playlist is left
     * playing. Pending auto-play then runs with the same stopped-or-paused-elsewhere rule as
     * refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives direct access to the service object; the reference it holds may
            // return null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();

            // Handle blinking time display
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player on this playlist makes the time view blink.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Do we need to get playlist from service?
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as having none.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service is playing our playlist, use the service's copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service work on the same object, so
                        // index changes on either side show up on both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set service playlist to ours
                    audioService.setPlaylist(playlist);
                    // setAutoStart(false) is applied before any auto-play below.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Computed once before any playTrack, with the same precedence as in refreshList.
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // The intent's track index wins over track 0 and clears both requests.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Track 0 is attempted once, and the flag is cleared whether or not it started.
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this when the service's process is lost, not on unbind;
            // audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * On each connection the cache service switches to the shared cache file, merges this
     * activity's file into it, and only then starts a new CacheSyncTask; onStop cancels that task.
     */
    @SuppressWarnings("unused")
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Callback for AudioCacheService is set here
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service's reference is stored so that the context menu actions and the
            // sync can use it directly.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The switch and merge happen before the sync starts, so the sync reads the merged
            // entries.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100069_cache.dat");
            // A new task is created per connection, since an AsyncTask can run only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100069.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private boolean cacheBound;
    /**
     * Track index requested by the launch intent, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs once a second while playing and reschedules itself on the seek bar when one is cached,
     * otherwise on the time view. It stops rescheduling once the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00; with a seek bar it also sets progress -1, which
                    // the bar clamps to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling depends on the player state at each tick, so a pause stops the
                    // ticks without any extra call.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the time view between visible and invisible, giving the paused blink;
     * stopBlinking makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkState holds the visibility for the next tick and flips after each one.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; setRingtone passes
     * only the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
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
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Generate an Analytics EventName for the current activity.
    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ignores every broadcast while the service holds another playlist or none, so another
     * screen's playback does not alter this one. STATE_CHANGED redraws the rows after updating the
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // The check comes first, so none of the actions below applies to another playlist.
            if (!Radio100069.this.isCurrentPlaylistPlaying()) return;
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(actionName)) {
                // Handle playback state changes
                String playStateName = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown STATE name; a null name throws
                // NullPointerException.
                switch (AudioService.PlaybackState.valueOf(playStateName)) {
                    case Preparing: // Preparing to start playing
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Switch play button to pause button
                        updatePlayPauseButtons(true);

                        // Make sure blinking is off
                        stopBlinking();

                        // Reset seek bar and time view
                        if (seekBar != null) {
                            // Preparing resets the progress to zero before the first position
                            // broadcast arrives.
                            seekBar.setProgress(0);
                        }
                        Radio100069.this.setTimeText("0:00");
                        break;
                    case Playing: // Playback has started
                        // Set up progress timer
                        refreshPlaybackState();

                        // Switch play button to pause button
                        updatePlayPauseButtons(true);

                        // Make sure blinking is off
                        stopBlinking();
                        break;
                    // Paused swaps the buttons and starts the time view blinking.
                    case Paused: // Playback has paused
                        // Change pause button to play button
                        updatePlayPauseButtons(false);

                        // Blink the time view while paused
                        startBlinking();
                        break;
                    case Stopped: // Playback stopped
                        // Reset seek bar and time view
                        resetProgress();

                        // Change pause button to play button
                        updatePlayPauseButtons(false);

                        // Make sure blinking is off
                        stopBlinking();
                        // On stop a real title is cleared to "", while the no_track placeholder
                        // and a null title stay as they are.
                        String stationName = Radio100069.this.statusText;
                        if (stationName != null &&
                                !stationName.equals(getString(R.string.no_track))) {
                            Radio100069.this.setTrackTitle("");
                        }
                        break;
                    default:
                        // Do nothing -- ignore all others for now
                }
                // Every row is redrawn so the playing marks follow the new state.
                RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(actionName)) {
                // Handle changes in playback position
                int extra = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                // The seek bar is updated only when cached; the time text is updated in both
                // branches.
                if (seekBar != null) {
                    // Update seek bar
                    seekBar.setProgress(extra);
                    Radio100069.this.setTimeText(TimeFormatter.format(extra));
                } else {
                    // Update time view
                    Radio100069.this.setTimeText(TimeFormatter.format(extra));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                // Handle changes to now playing text
                String now_playing_text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. While the player is stopped, a non-empty
                // text replaces the title with "" unless the title already shows no_track.
                if (now_playing_text == null || now_playing_text.length() == 0) {
                    now_playing_text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // The stopped check compares against the title currently stored in statusText.
                    String stationName = Radio100069.this.statusText;
                    if (stationName != null &&
                            !stationName.equals(getString(R.string.no_track))) {
                        now_playing_text = "";
                    }
                }
                Radio100069.this.setTrackTitle(now_playing_text);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(actionName)) {
                // Nothing to do on track changes
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(actionName)) {
                // Handle error messages from AudioService
                String error = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                // Errors replace the title text, and a null message leaves it as it is.
                if (error != null) {
                    Radio100069.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
        }
    }

    /**
     * Applies the manager's results. A loaded playlist takes repeat OFF and the stored shuffle
     * mode, is synced to the service, shown, and written back to the file. An expanded playlist is
     * handled the same way without the save and stops the progress. NOT_LOADED requests an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // wasPlaying and the two modes are filled only by the branches that replace the
            // playlist.
            String actionName = intent.getAction();
            if ("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Handle playlist was loaded from file
                wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // wasPlaying is true when a service exists and either has no playlist or holds one
                // that isSameAs the current playlist, because && binds tighter than ||.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio100069_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The playlist is taken from the manager's static slot.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The index is carried over before refreshList, so that auto-play and the
                    // highlight see the player's track.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Written back so the saved file reflects the modes just applied.
                    savePlaylistToFile();
                    // Installs the new playlist when the old one was the service's, even if
                    // syncServicePlaylist returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // Handle playlist was not loaded from file (maybe not found or too old)
                expandPlaylist(); // Request playlist expansion
            } else if ("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Handle playlist was expanded
                wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Same precedence as in the loaded branch.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio100069_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the progress even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.ixlevan.usarock.Radio100069.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // The status extra names a PlaylistStatus value; only ERROR_EXPANDING changes the
                // UI.
                String statusString = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // Playlist expansion failed
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields directly
         * from the background thread.
         */
        Radio100069 activity;

        /**
         * Runs off the main thread; it reads the activity's playlist and player once and the cache
         * service directly. The loop checks isCancelled() on each pass, so onStop's cancel(true)
         * ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once, so later changes during the run are not
            // seen.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a cache service or a playlist no work is done and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage readiness and network availability are also read once per run.
                boolean storageAvailable = NetworkState.isStorageReady();
                boolean autoDownload = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // isCurrent is only used together with playingThisPlaylist, so the empty
                    // placeholder never marks an item current in a way that matters.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked on each item, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service reports as downloaded are reconciled
                            // here; the current-item update below applies regardless.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item loses its flag when storage is not ready or its
                                // file is gone.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item is requested only when the network is available
                                // and the item is downloadable and not live.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on anything but the player's
                                    // current item in this playlist becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playlist the service holds takes its mark
                            // from the player: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused writes no mark and moves on to
                                    // the next item.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file reconciliation runs; every
                    // downloaded item that reaches the end of the body sets changed.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item whose file is present and storage is ready is
                                // left alone.
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged items in any state but DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        /**
         * Empty, so a cancelled run changes nothing in the UI.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread and redraws the rows only when something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean) o;
            // The recycler is checked because it is read here through the activity reference.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
