/*
 * Runs a radio playlist screen: it lists the tracks of one playlist in a RecyclerView and controls
 * playback by sending action intents to AudioService, while a bound AudioCacheService handles
 * downloads and saved progress. onStart binds both services and registers local broadcast
 * receivers; the service connections hand the activity's playlist to the player, run auto-play and
 * start a cache sync task, and onStop saves, unbinds and then unregisters, in that order. The
 * playlist comes from Radio100076_PlaylistManager, which is asked by intent to load, expand or
 * save it and answers with broadcasts that replace the shared playlist field. Context menu entries
 * add sharing, a track info dialog fed by background tasks, and ringtone setting behind a
 * permission flow that keeps the pending request in two fields.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the playlist adapter's row-click and context-menu listener, so every user
 * action on the list reaches the handlers below.
 */
public class Radio100076 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu group ids; the first three double as permission request codes.
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;
    private static final int SHARE_TYPE = 4;
    private static final int SHOW_INFO_TYPE = 6;
    /**
     * The groups from here down are handled in onContextItemSelected, where the menu item's id
     * carries the track position and the group id chooses the action.
     */
    private static final int CACHE_AND_PLAY_TYPE = 11;
    private static final int DOWNLOAD_TYPE = 12;
    private static final int CANCEL_DOWNLOAD_TYPE = 13;
    private static final int PLAY_TYPE = 14;
    private static final int TOGGLE_PLAY_TYPE = 15;
    private static final int PAUSE_TYPE = 16;
    private static final int STOP_TYPE = 17;
    private static final int CLEAR_TYPE = 18;
    private static final int DELETE_DOWNLOAD_TYPE = 19;

    /**
     * Ids for the managed dialogs used with showDialog. Showing TRACK_INFO_PROGRESS_DIALOG is what
     * starts the info fetch, in onPrepareDialog; TRACK_INFO_DIALOG then displays the trackInfo
     * fields the fetch filled in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Set when playlistConnection connects and cleared in onDestroy. onServiceDisconnected leaves
     * it set, so code that needs a live binding checks serviceBound as well; most callers only
     * guard against null.
     */
    private AudioService audioService;

    /**
     * Runs on each connection to AudioService. It reconciles the service's playlist with this
     * activity's, then performs at most one auto-play, chosen by autoPlayTrackIndex first and
     * shouldAutoPlay second.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service object is reached through the binder's serviceReference; the result is
            // tested for null below before any call is made on it.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and play/pause buttons from the service before any
            // auto-play decision, so the controls match what the service was doing when the
            // activity came back.
            updatePlaybackState();

            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A paused track makes the elapsed time blink, matching what AudioServiceReceiver
                // does on a Paused broadcast.
                if ((blinkTimer != null)) blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this activity's playlist with auto-start off; the
                // later playTrack call, if any, is what starts sound.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    // new audio service, but the playlist is empty.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist))
                {
                    // When both lists hold the same tracks the activity adopts the service's
                    // instance, so its current index and playback state are shared, and the
                    // adapter is pointed at that same object to keep the rows in step.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Auto-play may interrupt nothing: it runs only when the service is stopped, or
                // paused on a different playlist. For example, a service paused on this same list
                // keeps its pause and no track is started.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over plain auto-play. With
                // AutoPlayTrack 4 and a stopped service, track 4 plays; either way both flags are
                // cleared so a later reconnection does not play again.
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; onStop checks it, together with bindingRequested, to
            // decide whether to unbind.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * On connection to the cache service, names the cache files and starts CacheSyncTask; the task
     * reads audioCacheService, so it must be created after the field is set just above.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Switches to the shared cache file first and then merges this activity's own file
            // into it, so cache records from both are available to the sync that follows.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100076" + "_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio100076.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A lost cache binding also drops any remembered download request.
            pendingDownload = null;
        }
    };

    private boolean cacheBound;

    private static boolean enabledByDefault = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the "listening to" text. For example, title "Song", artist "A", year "1999" and uri
     * "u" give listening_to("Song (A, 1999) u"). With no title, the uri alone is used; with
     * neither, the result is empty.
     */
    private String describeTrack(final AudioItem audioItem)
    {
        String trackDescription = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String extra = "";
                if (hasArtist || hasAlbum || hasYear)
                {
                    extra = title + " (";
                    if (hasArtist)
                    {
                        extra += artist;
                        if (hasAlbum)
                        {
                            extra += ", " + album;
                        }
                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        extra += album;
                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }

                // Only remote items get their uri appended; a local asset is described by its
                // title text alone.
                if (audioItem.isRemote())
                {
                    // The title is non-empty on this path, so a single space always separates it
                    // from the uri: "Song" and "u" give "Song u".
                    trackDescription = (title.length() > 0) ? title + " " : title;
                    trackDescription += audioItem.uri;
                }
                else
                {
                    trackDescription = title;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // An empty description yields an empty string rather than the listening_to text with a
        // blank, so callers can detect it and fall back to DefaultTitles.
        String status = (trackDescription.length() > 0) ?
                Radio100076.this.getString(R.string.listening_to, trackDescription) : "";
        return status;
    }

    /**
     * Category reported for this screen to the analytics code in the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Feel free to change these strings to something more accurate.
        // For example "Audio", "Books", "Walkthrus", or "Videos".
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100076_activity_title);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 marks it as unset; onCreate fills it from DefaultTitles.getDefaultIndex, and the share
     * paths pass it to DefaultTitles.getTitle for the fallback text.
     */
    int accentColor = -1;

    /**
     * The list shown in the RecyclerView. PlaylistManagerReceiver and the service connection can
     * replace it, and it may be the very same object the service plays.
     */
    private Playlist playlist;

    /**
     * True only after a fresh launch that did not come from a notification; consumed by whichever
     * of the service connection or refreshPlaylistView runs with both playlist and service
     * present.
     */
    private boolean shouldAutoPlay;

    private PlaylistLoader pendingDownload;

    /**
     * Remember which ringtone action and row are waiting on a permission dialog, the runtime
     * permission prompt or the system settings screen; -1 in either means none, and each outcome
     * path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. With the permission it acts at once; otherwise it shows an explanation dialog or
     * requests the permission, and the result comes back through onRequestPermissionsResult with
     * type as the request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Three outcomes: already granted acts now; a rationale is due, so the dialog is shown and
        // the request waits for OK; otherwise the permission is requested straight away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Cancel, like any button other than OK and like dismissing
                                    // the dialog, drops the pending request so a later grant does
                                    // not act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    // The pending type doubles as the request code, so
                                    // onRequestPermissionsResult can tell ringtone (1),
                                    // notification (2) and alarm (3) apart.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        //Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio100076.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Prompt the user once explanation has been shown
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We already have permission
            switch(type)
            {
                case RINGTONE_TYPE:
                {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_TYPE:
                {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_TYPE:
                {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // No dialog is left open on this path, so the pending pair is cleared right after the
            // ringtone service is started.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * allowed age in milliseconds. The answer arrives as a broadcast to PlaylistManagerReceiver;
     * PLAYLIST_NOT_LOADED makes it call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent playlistManager = new Intent(
                "com.ixlevan.usarock.Radio100076.PlaylistManager.action.LOAD",
                null, this, Radio100076_PlaylistManager.class);

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                "Radio100076_playlist.json");

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(playlistManager);
    }

    /**
     * Result of Playlist.isExpandable over the track resource arrays. It decides whether onCreate
     * loads through the manager or builds the list in place, and whether onRestart reloads and
     * onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Text for the track info dialog, written by showTrackInfoDialog and by the info task
     * callbacks, read by onPrepareDialog, and carried across recreation through
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is up. It is saved
     * as a parcel so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Compared against stream uris in isNewHtml to decide whether a live stream's status is
     * fetched; carried across recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Receives the answer to requestPermissions. The request code is the pending type, and a grant
     * applies the matching ringtone type to pendingTrackIndex; a denial or empty result does
     * nothing. The pending pair is cleared afterward for every code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case RINGTONE_TYPE:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_TYPE:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_TYPE:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen; 50 keeps it apart from the permission
     * codes 1 to 3 used above.
     */
    private static final int CHANGE_SETTINGS_REQ_CODE = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Back from the write-settings screen. If writing is now allowed and a request is
            // still pending, it re-enters setRingtoneWithPermission, which goes on to the storage
            // permission check; a refusal drops the pending request.
            case CHANGE_SETTINGS_REQ_CODE:
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each tick flips currentTimeView between visible and invisible; it is started while paused,
     * and every stop call is followed by making the view visible so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * These flags gate both the context menu entries and the handlers. With the values set here
     * only sharing is offered; ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshSpinning records that
     * the refresh spinner was requested before the menu existed, and is also saved so a recreated
     * activity shows it again.
     */
    private boolean needRefreshAction;
    private boolean isRetaining;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * True from onServiceConnected until unbinding or disconnection; together with
     * bindingRequested it stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the given row. The playlist's current index is moved first, the item is read from the
     * adapter, the playlist is handed to the service, and a play intent carries the index. Nothing
     * is sent when the adapter has no item there or the service is not yet connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ?
                (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackState set the title from
            // the service's now-playing text, since that method only does so while the view is
            // null.
            trackTitleView = null;

            // When the binding was lost the service is bound again with the same intent, and the
            // connection callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindingRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackState();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int viewId = view.getId();
        // Play resumes at the playlist's current index, or index 0 without a playlist, and passes
        // the player type explicitly.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String action = audioService.getPlayAction();

                Intent intent = new Intent(action, null, this, audioService.getClass());
                int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;

                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
                intent.putExtra(
                        "com.ixlevan.usarock.extra.PLAYER_TYPE",
                        3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();

                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local index moves and the rows are redrawn, so nothing starts
            // playing.
            if (isPlaylistActive())
            {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistActive())
            {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Same split as previous: with no active service playlist, the local list advances
                // with reason MANUAL and only the highlight changes.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffled order; any mode other than SEQUENTIAL counts
            // as on and is switched off.
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; a
            // missing playlist or mode starts the cycle from OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    // This override handles item selection for context menus.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu passes the row position as the item id, so a -1 id is not one of
        // this list's entries and goes to the base class.
        int itemPosition = item.getItemId();
        if (itemPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case RINGTONE_TYPE:
            {
                // Each ringtone-type entry first needs permission to write system settings on
                // newer platforms; without it the user is sent to the settings screen and the
                // request resumes in onActivityResult.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RINGTONE_TYPE, itemPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_TYPE, itemPosition);
                    }
                }
                break;
            }

            case NOTIFICATION_TYPE:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFICATION_TYPE, itemPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_TYPE, itemPosition);
                    }
                }
                break;
            }

            case ALARM_TYPE:
            {
                if(alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(ALARM_TYPE, itemPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_TYPE, itemPosition);
                    }
                }
                break;
            }

            case SHARE_TYPE:
            {
                // Shares a plain-text description of the chosen row. When describeTrack gives
                // nothing, the default title is used; a missing item or playlist shows an error
                // toast and no share sheet.
                if(shareEnabled)
                {
                    Intent share = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null)
                        {
                            String shareString = describeTrack(audioItem);
                            if (shareString.length() == 0)
                            {
                                shareString = Radio100076.this.getString(
                                        R.string.listening_to,
                                        DefaultTitles.getTitle(this, accentColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (share != null)
                    {
                        startActivity(share);
                    }
                }
                break;
            }

            // Only stores the item and shows the progress dialog; onPrepareDialog, run by
            // showDialog, starts the matching info task.
            case SHOW_INFO_TYPE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            // Play and toggle-play share one handler through the fall-through into the next case.
            case PLAY_TYPE:
            {
                // fall through
            }
            case TOGGLE_PLAY_TYPE:
            {
                playTrack(itemPosition);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case PAUSE_TYPE:
            {
                if (audioService != null)
                {
                    // Pause is sent only when the row is the current track of the playlist the
                    // service is playing, so choosing it on another row does not pause unrelated
                    // audio.
                    boolean isSafeIndex = ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition));

                    if (isSafeIndex)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case STOP_TYPE:
            {
                if (audioService != null)
                {
                    boolean isSafeIndex = ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition));

                    if (isSafeIndex)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Clear resets the row's saved play position to 0 in the cache. If the row is the one
            // playing, playback stops first; the rows are redrawn only when something changed.
            case CLEAR_TYPE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isSafeIndex = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition));

                    boolean changeSavePosition = false;
                    if (isSafeIndex)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            String track = playlist.getItemUri(itemPosition);
                            audioCacheService.setItemProgress(track, 0);
                        }
                        changeSavePosition = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            String track = playlist.getItemUri(itemPosition);
                            audioCacheService.setItemProgress(track, 0);
                            changeSavePosition = true;
                        }
                    }
                    if (changeSavePosition)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads a non-live, downloadable track and plays it when done. The play intent is
            // wrapped in a PendingIntent that the cache service fires on completion, carrying
            // index, playlist id, manager key prefix, title and a pending load intent so the
            // player can rebuild the playlist if needed.
            case CACHE_AND_PLAY_TYPE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the load intent are not matched to each other or to
                        // earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String titleOverride = audioItem.title;

                        Intent intent = new Intent(
                                "com.ixlevan.usarock.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        intent.putExtra(
                                "com.ixlevan.usarock.extra.TRACK_INDEX",
                                itemPosition);

                        intent.putExtra(
                                "com.ixlevan.usarock.extra.PLAYER_TYPE",
                                3);

                        if (currentPlaylist != null)
                        {
                            intent.putExtra(
                                    "com.ixlevan.usarock.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100076_PlaylistManager.getKeyPrefix());

                        if ((titleOverride != null) && (!titleOverride.isEmpty()))
                        {
                            intent.putExtra(
                                    "com.ixlevan.usarock.extra.TITLE", titleOverride);
                        }

                        Intent loadIntent =
                                Radio100076_PlaylistManager.createLoadIntent(this,
                                        "Radio100076_playlist.json");

                        intent.putExtra(
                                "com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pending =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        if (pending != null)
                        {
                            // A bound cache service is called directly; without a binding the same
                            // request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            }
                            else
                            {
                                Intent download = new Intent(
                                        "com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                download.putExtra("com.ixlevan.usarock.extra.FROM_URI",
                                        audioItem.uri);
                                download.putExtra("com.ixlevan.usarock.extra.AUTOPLAY",
                                        true);
                                download.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT",
                                        pending);

                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case DOWNLOAD_TYPE:
            {
                // Queues a plain download of a non-live, downloadable track, directly when bound
                // or by intent otherwise; autoplay is false on this path.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CANCEL_DOWNLOAD_TYPE:
            {
                // Cancelling needs the bound cache service; without it the request is dropped
                // silently.
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case DELETE_DOWNLOAD_TYPE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ixlevan.usarock.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports the item as consumed, even when a flag or a null check
        // meant no action was taken.
        return true;
    }

    // This override creates the context menu for an item in the list.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(SHOW_INFO_TYPE, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            // The ringtone entry also needs telephony hardware; notification and alarm entries
            // only need their flags.
            if (hasPhoneHardware())
            {
                menu.add(RINGTONE_TYPE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if(notificationEnabled)
        {
            menu.add(NOTIFICATION_TYPE, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled)
        {
            menu.add(ALARM_TYPE, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if(shareEnabled)
        {
            menu.add(SHARE_TYPE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up controls and list, restores saved state, then gets the playlist in one of three
        // ways: wait for a load already running, ask the manager to load, or build it at once from
        // resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100076_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            // The music controls stub becomes the radio control layout; setInflatedId(View.NO_ID)
            // leaves the inflated view with its own id, so the buttons below are found by their
            // own ids.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflatedView = musicStub.inflate();
            if (inflatedView == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, which lets RecyclerView skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = DefaultTitles.getDefaultIndex(this);
        }

        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was interrupted by recreation; the local flag
            // then also counts as showing info, which makes the load below accept no cached
            // playlist age.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            // The saved status text is put back in the title view right away, before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // requested track.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification",false);
        }

        // Fresh launch from the launcher: true. Launched from the notification or recreated after
        // rotation: false, so the current playback is left alone.
        shouldAutoPlay = (((savedInstanceState == null) && !launchedFromNotification));

        // While the manager is already loading or expanding, no new request is sent; the current
        // one will broadcast its result. Only an expansion shows the refresh spinner.
        if (Radio100076_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100076_track_types, R.array.Radio100076_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100076_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100076_track_types, R.array.Radio100076_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being shown.
                long maxAge = ((!this.showingTrackInfo && !showingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0);

                startPlaylistLoad(maxAge);
            }
            else
            {
                // Lists that cannot expand are built at once from the resource arrays, with the
                // same folder, source, repeat mode and id as in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The values here match expandPlaylist, so the in-place list and an expanded one
                // share folder, order, repeat mode and id, and isSameAs comparisons against the
                // service's list keep working.
                expander.folder = "Radio100076/radio_playlist_32";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio100076_track_files, R.array.Radio100076_track_titles,
                        R.array.Radio100076_track_descriptions, R.array.Radio100076_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                String playlistId = getClass().getName();
                resourceExpander.id = playlistId;
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout darkColumn = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, darkColumn);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its tint from the toolbar theme's text color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds a managed dialog the first time its id is shown; the same instance is reused until
     * removeDialog, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView =
                        layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // OK and cancel both clear showingTrackInfo, which stops
                                // onSaveInstanceState from restoring the dialog later.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates a new one and runs the fetch again in
                        // onPrepareDialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each field and hides empty ones; for the progress dialog, starts
     * the fetch that will later call showTrackInfoDialog or a callback that fills the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Each of artist, album, year, stream status and description has a heading, a
                // divider and a text view, shown together when the value is non-empty and set to
                // GONE together otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView trackInfoTitleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleText != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleText.setText(trackTitle);
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistText != null)
                        {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistText != null)
                        {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumText != null)
                        {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumText != null)
                        {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearText != null)
                        {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }

                        if (trackInfoYearText != null)
                        {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastText != null)
                        {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastText != null)
                        {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionText != null)
                        {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; scrolling before that could be
                                // clamped to the top.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionText != null)
                        {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                // Chooses the fetch by item kind: live streams use StreamInfoTask, assets
                // AssetInfoTask, and every other item RemoteInfoTask; all of them finish through
                // callbacks that close the progress dialog.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream uri equal to lastBadHtml is not fetched again; the dialog opens
                        // with title and description only, as StreamStatus.empty() adds nothing.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            final Radio100076 audioActivity = this;

                            RemoteTrackInfoTask.ResultListener callback = new Radio100076StreamStatusListener(audioActivity, audioItem);

                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(audioItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        final Radio100076 audioActivity = this;

                        TrackInfoCallback callback = new Radio100076TrackInfoCallback(audioActivity, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String filePath = audioItem.uri;
                                // Asset paths are joined with the playlist folder: folder
                                // "Radio100076/radio_playlist_32" and uri "a.mp3" give
                                // "Radio100076/radio_playlist_32/a.mp3". A null or empty folder
                                // leaves the uri as it is.
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName))
                                {
                                    filePath = folderName + "/" + filePath;
                                }

                                // openFd throws for assets stored compressed, which ends in the
                                // title-and-description fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // State is cleared before the fallback so a later request can
                                // start over.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio100076ShowTrackInfoRunnable(audioActivity, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, for example a progress dialog shown again after its
                    // fetch ended, an error runnable is posted instead of a fetch.
                    if (handler != null)
                    {
                        handler.post(new Radio100076TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml "x", the uri "y"
     * gives true and "x" or null give false.
     */
    private boolean isNewHtml(String newHtml)
    {
        boolean changed = ((newHtml != null) && !newHtml.equals(lastBadHtml));
        return changed;
    }

    /**
     * Ends a fetch and shows the results. Task state is cleared at once; the dialog work is posted
     * to the main-thread handler because this can be called from a task's result callback.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamStatus trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        final Radio100076 audioActivity = this;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    audioActivity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String newline = System.getProperty("line.separator");
                    String shoutcast = "";
                    // StreamStatus.empty() is compared by reference, so only a real result adds the
                    // subtitle and the listener block. For example, title "Show" with subtitle
                    // "Live" gives "Show", two line separators, then "Live".
                    if ((trackInfo != null) && (trackInfo != StreamStatus.empty()))
                    {
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                audioItem.title + newline + newline +
                                        trackInfo.getSongTitle() : audioItem.title;

                        // Stream status is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each formatted from its resource
                        // string and joined with line separators.
                        shoutcast = audioActivity.getString(trackInfo.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                audioActivity.getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                audioActivity.getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + newline +
                                audioActivity.getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + newline +
                                audioActivity.getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // title, stream status and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // This override creates the menu at the top of the activity.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. A
     * base playlist with this screen's folder, order and id is set as the manager's current one
     * first, then the spinner is shown until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent playlistManager = new Intent(
                "com.ixlevan.usarock.Radio100076.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio100076_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100076/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist current = expander.build();
        Radio100076_PlaylistManager.setCurrentPlaylist(current);

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100076_track_files);

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100076_track_titles);

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100076_track_descriptions);

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100076_track_types);

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                "Radio100076_playlist.json");

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistManager);

        showRefreshAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        int menuId = item.getItemId();
        if (menuId == R.id.refresh)
        {
            // The list position is saved first so that restoreListPosition, run when the expanded
            // list arrives, returns to the same row.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            itemHandled = true;
        }
        else if (menuId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            itemHandled = true;
        }
        else if (menuId == R.id.share)
        {
            String shareText = "";

            // With an active service track the text comes from its now-playing text, skipped when
            // it equals the no_track string; remote items add their uri. Example: "Song" and uri
            // "u" give listening_to("Song") followed by " u".
            boolean isServiceActive = ((audioService != null) &&
                                        audioService.hasTrack());
            if (isServiceActive)
            {
                String nowPlaying = (audioService.getNowPlayingText());
                if (nowPlaying != null)
                {
                    if (nowPlaying.length() > 0)
                    {
                        String noTrack = getString(R.string.no_track);

                        if (!nowPlaying.equals(noTrack))
                        {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null)
                {
                    if (audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
            }
            else if (playlist != null)
            {
                // Without a service track, the playlist's current item is described instead; index
                // -1 leaves the text empty.
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
            }

            // Any empty result falls back to the default title, so the share sheet always gets
            // some text.
            if (shareText.length() == 0)
            {
                shareText = Radio100076.this.getString(
                        R.string.listening_to,
                        DefaultTitles.getTitle(this, accentColor));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);

            itemHandled = true;
        }
        else if (menuId == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();

                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

            itemHandled = true;
        }
        else if (menuId == R.id.repeat_mode_off)
        {
            itemHandled = false;

            // Repeat choices from the menu change nothing without a playlist and are then left to
            // the base class; no toast is shown on this path.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        }
        else if (menuId == R.id.repeat_mode_single)
        {
            itemHandled = false;

            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        }
        else if (menuId == R.id.repeat_mode_all)
        {
            itemHandled = false;

            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        }
        else if (menuId == R.id.shuffle_mode_on)
        {
            itemHandled = false;

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            itemHandled = false;
        }
        else if (menuId == R.id.shuffle_mode_off)
        {
            itemHandled = false;

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            itemHandled = false;
        }

        // Items not handled here go to the base class.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the content ad column once the base class signals the delayed load.
        super.onDelayedAdLoad();

        LinearLayout darkColumn = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, darkColumn);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared checker with the "material"
        // key.
        boolean reachable = parentChecker.isReachable(this, "material");

        return reachable;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The parent activity class names come from a string array resource.
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);

        return parentClassNames;

    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not touch this destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Dropping the service reference makes later callbacks see no service and skip service
        // calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause so the scroll position and current track survive leaving the
        // screen.
        saveListPosition();

        isRetaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed by the manager's last
        // status: EXPANDED expands again, SAVED loads the file if no older than a day, and any
        // other status sends nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                    Radio100076_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Created with the activity on the main thread; used to move task results onto that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys mirror those read in onCreate; the scroll position is taken from the live dialog
        // view so the description reopens where it was.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the services and registers receivers; onStop undoes each in reverse. Every step is
        // guarded so a second onStart without onStop does not bind or register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested covers the gap between bindService and onServiceConnected, preventing a
        // second bind request in that window.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;

            // To support retaining AudioService instance, launch
            // the service if it is not running.
            Intent i = new Intent(
                    "com.ixlevan.usarock.audio.action.START",
                    null, this, AudioService.class);

            i.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE",
                    3);

            bindService(i, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound)
        {
            // cacheBound holds bindService's own result, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Playlist manager broadcasts for this screen's playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date now; the service connection refreshes them again once
        // bound.
        updatePlaybackState();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the service's
    // current track and playback state when both lists hold the same tracks.
    private void syncServicePlaylist(Playlist current)
    {
        if ((audioService != null) && (current != null))
        {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null)
            {
                Playlist.prepare();

                // Lists that match need no index work. If they do not match and the service's list
                // is not the same as the new one, the service keeps its own playlist and this
                // method does nothing more.
                if (!asPlaylist.matches(playlist))
                {
                    if (!asPlaylist.isSameAs(current))
                    {
                        return;
                    }

                    int currentIndex = asPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise the playing item is looked up in the new list, first
                    // as an item and then by uri, and -1 if neither finds it.
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(asPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem asItem = audioService.getCurrentItem();
                        if (asItem != null)
                        {
                            currentIndex = current.indexOf(asItem);

                            if (currentIndex == -1)
                            {
                                currentIndex =
                                        current.indexOfUri(asItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one past the new list's end leaves the new list's current
                    // index unchanged.
                    if (current.isValidIndex(currentIndex))
                    {
                        current.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show play or pause
                // correctly after the swap.
                current.playbackState = audioService.getState();
            }

            audioService.setPlaylist(current);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the activity's playlist
     * and is handed to the service, a missing file triggers an expansion, and expansion errors
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; the shuffle mode is also read from the old one just below.
                boolean shouldAutoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist current =
                        Radio100076_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is saved right back through the manager; an expanded
                    // one is already saved by the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (shouldAutoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    boolean isPlaylistActive = isPlaylistActive();
                    if (audioService != null)
                    {
                        if (isPlaylistActive)
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if ((blinkTimer != null)) blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldAutoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist current =
                        Radio100076_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (shouldAutoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.usarock.Radio100076.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String errorAction = intent.getStringExtra(
                        "com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (errorAction != null)
                {
                    // The extra holds a PlaylistStatus name; only ERROR_EXPANDING has a response
                    // here, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorAction);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private String statusText;

    /**
     * Reflects player broadcasts in the controls. Everything is ignored while the service plays a
     * different playlist, so this screen's title and time are not overwritten by another list's
     * playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            boolean isPlaylistActive = isPlaylistActive();
            if (!isPlaylistActive)
            {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);

                // The state extra is a PlaybackState name; each branch sets buttons, blink and
                // progress for that state, and afterward the rows are redrawn to show which one
                // plays.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Playing:
                    {
                        updatePlaybackState();
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Preparing resets the seek bar and time to zero and shows the service's text
                    // before the first position broadcast arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null))
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears the title unless it already reads no_track, leaving a
                        // blank title rather than the last track's name.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is used for the seek bar when present and always for the
                // elapsed time text, formatted by TimeFormatter.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. While stopped, new text is blanked when
                // the title already shows something other than no_track, matching the Stopped
                // branch above.
                if ((extra == null) || (extra.length() == 0))
                {
                    extra = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            extra = "";
                        }
                    }
                }

                setTrackTitle(extra);
            }
            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (extra != null)
                {
                    setTrackTitle(extra);
                }
            }
        }
    }

    private TextView trackTitleView;

    /**
     * statusText is kept for onSaveInstanceState; the view is looked up once and cached, and
     * onStop and playTrack drop the cache.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the elapsed time view.
     */
    private void setTimeText(String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException. The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String name;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones telephony hardware. Each failure shows a toast; passing all starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    // Verify item is not streamable
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtone.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener handles dismissal without a button.
     */
    private void showPermissionDialog(
            String requestText,
            final DialogInterface.OnClickListener permissionClick,
            DialogInterface.OnCancelListener dialogCanceled )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog.Builder alertBuilder = alert.setMessage(requestText);

        alertBuilder.setPositiveButton(android.R.string.ok, permissionClick);
        alertBuilder.setNegativeButton(android.R.string.cancel, permissionClick);
        alertBuilder.setOnCancelListener(dialogCanceled);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Explains the need to write system settings and, on OK, opens the system screen for this
     * package; onActivityResult with CHANGE_SETTINGS_REQ_CODE continues the request. Any other
     * answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int itemPosition)
    {
        pendingPermissionType = type;
        pendingTrackIndex = itemPosition;

        String requestText = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener permissionDialog =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                boolean approved = false;
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usarock"));

                        startActivityForResult(intent, CHANGE_SETTINGS_REQ_CODE);
                        approved = true;
                        break;
                    }
                }

                if (!approved)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        };

        final DialogInterface.OnCancelListener dialogCancelled =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(requestText, permissionDialog, dialogCancelled);
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean bindingRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it, so a
        // running job is not overlapped.
        if (playlistExpandable)
        {
            boolean savingOrExpanding =
                    Radio100076_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding)
            {
                savePlaylist();
            }
        }

        // The cache sync is cancelled before unbinding, as the task calls the cache service on
        // every loop step.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingRequested)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // NOTE: Unregister AFTER unbinding from any BroadcastReceiver senders.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops blinking and the once-a-second progress updates, and leaves the time visible for
        // the next start.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressTask);
        }

        // Cached views are dropped so the next onStart and later calls look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Takes the shuffle mode from the activity's playlist when there is one, else from the
     * service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // Preference file for the repeat and shuffle modes; the list position goes to the
        // activity's own preferences instead.
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, and then performs the auto-play
     * if the service is connected. Without a service the flags stay set, and onServiceConnected
     * carries out the auto-play later.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100076));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as on connection: play only when the service is stopped, or paused on
                // another list. For example, a service paused on this list keeps its pause.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!shouldAutoPlay)
                {
                    return;
                }

                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }

            shouldAutoPlay = false;
        }
    }

    private void restoreListPosition()
    {
        int listIndex = 0;

        // Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when
        // nothing is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, such as for an empty list, is stored as row 0; the playlist's state and
            // current index are stored with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
     * messages; null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist and stores its name under REPEAT_MODE; a
     * null message, as the menu paths pass, keeps it silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String playlistMode = repeatMode.name();
                editor.putString("REPEAT_MODE", playlistMode);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist object, as they can
     * be different instances, and stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist =
                ((audioService != null) ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String playlistMode = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", playlistMode);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private Toast toast = null;

    /**
     * Before API 23 no grant is needed to write settings, so it returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean permissionGranted;

        if (Build.VERSION.SDK_INT >= 23)
        {
            permissionGranted = Settings.System.canWrite(this);
        }
        else
        {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. -1 takes the color from
     * the toolbar theme; if that theme is missing, the earlier controlTint stays in use.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlTint = color;
            }
        }
        else
        {
            controlTint = color;
        }

        controlTintDark = controlTint;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            controlTintDark = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), controlTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(controlTint);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(controlTint);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 leaves the control bar's color unchanged; the text color is applied
        // in either case.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Refreshes title, time and buttons only while the service plays this playlist. When playing,
     * it starts the progress updates a second later, removing any earlier callback first so only
     * one chain runs.
     */
    private void updatePlaybackState()
    {
        if ((audioService != null) && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (this.trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying())
                {
                    if (this.currentTimeView != null)
                    {
                        this.currentTimeView.removeCallbacks(progressTask);
                        this.currentTimeView.postDelayed(progressTask, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing and this playlist is active; otherwise play shows. The two
     * buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if (isPlaying)
        {
            if (isPlaylistActive())
            {
                showPause = true;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates seek bar and time from the service, then reposts itself one second later while
     * playing, so the chain stops on its own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTask, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressTask, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * True only when the service's playlist is the same as this activity's; most UI updates depend
     * on it.
     */
    private boolean isPlaylistActive()
    {
        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasPhoneHardware()
    {
        boolean hasPhoneHardware;

        // PHONE_TYPE_NONE means no telephony; a device with no TelephonyManager is treated as
        // having a phone.
        TelephonyManager telManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telManager != null)
        {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhoneHardware = false;
            }
            else
            {
                hasPhoneHardware = true;
            }
        }
        else
        {
            hasPhoneHardware = true;
        }

        return hasPhoneHardware;
    }

    /**
     * If the refresh item exists the spinner starts now; if not, refreshSpinning stays true so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void showRefreshAction()
    {
        boolean shouldStartSpinning = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            shouldStartSpinning = false;
        }

        refreshSpinning = shouldStartSpinning;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Ringtone setting needs MEDIA_MOUNTED external storage; any other state shows the no-storage
     * toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(state));
        return mounted;
    }

    /**
     * The manager saves its static current playlist, so the activity's playlist is set there
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent playlistManager = new Intent(
                "com.ixlevan.usarock.Radio100076.PlaylistManager.action.SAVE",
                null,
                this,
                Radio100076_PlaylistManager.class);

        String playlistFileName = "Radio100076_playlist.json";

        playlistManager.putExtra(
                "com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
                playlistFileName);

        Radio100076_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistManager);
    }

    /**
     * Initial tint for the controls until applyToolbarTheme replaces it.
     */
    private int controlTint = -536870913;
    private int controlTintDark = -536870913;

    /**
     * Brings each cache record into line with files on disk and with the player. Flagged items
     * whose file is gone are unflagged, downloaded items are flagged or reset to NONE, queued
     * items are downloaded when allowed, and playing state is moved to the service's current item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio100076 activity;
        // Taken on the main thread when the task is created, as the main thread may replace or
        // clear the activity's fields while the loop runs.
        final Playlist syncPlaylist = playlist;
        final AudioService syncService = audioService;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((syncPlaylist != null) && (activity.audioCacheService != null))
            {
                // Both network checks are taken once per run. File checks report no file when
                // isStorageReady returns false, so records are updated as if the file were
                // missing.
                boolean wifiActive = NetworkState.isStorageReady();
                boolean isDownloadAllowed = NetworkState.isAvailable();

                if (syncService != null)
                {
                    boolean isSamePlaylist =
                            syncPlaylist.isSameAs(syncService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // current item, so no row here is counted as the one playing.
                    AudioItem currentItem = (isSamePlaylist) ? syncService.getCurrentItem() : AudioItem.empty();

                    int itemCount = syncPlaylist.size();
                    boolean isSameItem = false;
                    // isCancelled is checked on each step so onStop's cancel ends the walk early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            isSameItem = audioItem.isSameAs(currentItem);

                            boolean isDownloaded = activity.audioCacheService.isDownloaded(uri);
                            if (isDownloaded)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean fileEixsts = wifiActive &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileEixsts)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileEixsts = wifiActive &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileEixsts)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (isDownloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isSamePlaylist || !isSameItem))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as is when stopped.
                            if (isSamePlaylist && isSameItem)
                            {
                                if (syncService.isPlaying())
                                {
                                    if (syncService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (syncService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; playback states are left
                    // untouched.
                    int itemCount = syncPlaylist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isDownloaded = activity.audioCacheService.isDownloaded(uri);
                            if (isDownloaded)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean fileEixsts = wifiActive &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileEixsts)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileEixsts = wifiActive &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileEixsts)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created by cacheConnection on each cache binding and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private boolean blinkVisible = false;

    /**
     * Row to auto-play from the launching intent, or -1 for none; cleared once auto-play has been
     * decided.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True while the track info dialog is open; saved so a recreated activity reopens it.
     */
    boolean showingTrackInfo;
}
