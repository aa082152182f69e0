/*
 * Runs a radio screen: a station list built from resource arrays or by a playlist manager service,
 * transport controls, a now-playing title with elapsed time, and per-item actions for track info,
 * sharing, ringtones and the audio cache. onStart binds an audio service and a cache service and
 * registers local receivers, and onStop undoes each step. Service broadcasts keep buttons, seek
 * bar and title in step. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand new playlists to
 * applyPlaylist and refreshPlaylistView, which also start any pending auto-play. Track info passes
 * from progress dialog 3, through a background task, to showTrackInfo and dialog 2.
 */
package com.ixlevan.usarock;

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

import com.ixlevan.usarock.CacheItem.CacheState;

/**
 * Implements the list's click and context-menu callbacks, so the adapter created in
 * refreshPlaylistView reports taps and long presses back here. Fields are read and written on the
 * main thread, except in CacheSyncTask.doInBackground, which reads the cache service, playlist and
 * audio service on a background thread.
 */
public class Radio100044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen. onCreate fills it from DefaultTitles.getDefaultIndex, and both
     * share actions use it for the fallback title when an item gives no text.
     */
    int defaultTitleType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences; the intents and service fields set in this
     * class use player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The ringtone request waiting on a permission: pendingType is the menu group (1 ringtone, 2
     * notification, 3 alarm) and pendingIndex the list position. Both at -1 mean nothing is
     * pending; declines, cancels and finished attempts reset them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    private String statusText;
    private Toast toast = null;
    /**
     * Replaced by applyColors with a colour from the toolbar theme or the palette swatch;
     * accentColorDark is then derived from it.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    /**
     * serviceBound turns true when the audio service connection arrives. bindRequested covers the
     * gap between bindService and that callback, so onStart doesn't bind twice and onStop still
     * unbinds a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers; with the values here the
     * long-press menu offers only track info and sharing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean playlistExpandable;
    /**
     * autoPlayOnStart asks for track 0 on a fresh launch that didn't come from the notification.
     */
    private boolean autoPlayOnStart;
    /**
     * List index from the AutoPlayTrack launch extra, -1 for none; it takes priority over
     * autoPlayOnStart. Whichever of refreshPlaylistView and the service connection first has both
     * a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the refresh animation. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; without it onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Phase of the pause blinker: the next tick shows the time when true and hides it when false.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper; showTrackInfo and the
     * track info runnables go through it to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    private MenuItem refreshItem;
    /**
     * Track info state, restored in onCreate and written in onSaveInstanceState so an open info or
     * progress dialog survives recreation. pendingTrackInfoItem is the item being looked up,
     * trackInfoTask the running lookup, and the trackInfo strings fill the sections of dialog 2.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a stream uri equal to this value gets an empty status instead of a
     * new fetch.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds the share text: the title with any album, artist and year in parentheses, then the
     * uri for remote items. With no title it uses the uri alone. For example, title "Song", album
     * "A" and year "1999" give "Song (A, 1999)". A non-empty result goes through the listening_to
     * format.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Album, artist and year are joined with commas in that order, skipping blanks;
                // for example only artist "B" and year "2001" give "Song (B, 2001)", and none of
                // the three leaves "Song" without parentheses.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) title += ", " + artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their uri after a space, so title "Song" with no details
                // and uri U gives "Song U".
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title the uri alone is used; with neither the result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // An empty result returns "" without formatting, which both share paths read as the cue to
        // fall back to the default title.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        // start playing the item that was clicked
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the list position and its group id the action;
        // onContextItemSelected decodes both. Nothing is added for an invalid position, so the
        // long press shows an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only when the item exists; a missing
                // item leaves the generic menu title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony keeps the ringtone entry off devices whose TelephonyManager reports no
            // phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100044_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If
        // permission is now granted, the parked ringtone request resumes through startRingtoneSet,
        // which may still ask for storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    startRingtoneSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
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
        // Buttons that need the audio service do nothing until its connection has arrived.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Make sure the service has the playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // start playing the current item (or the first item if none is current)
                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's current index, or 0 when there is no playlist, together
                // with player type 3.
                start.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                start.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                this.startService(start);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stop);
            }
        } else if (id == R.id.prev) {
            // go to the previous track
            if (isPlayingThisPlaylist()) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local selection moves and the list redraws to show it.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // select the previous item in the list
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // go to the next track
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on; any other mode turns it back to SEQUENTIAL.
            Playlist.ShuffleMode shuffle = currentShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. With no playlist the cycle
            // starts at OFF, so a tap sets ONE_TRACK on the service only.
            Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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
        // The item id carries the list position, as set by menu.add(group, position, ...) in
        // onCreateItemContextMenu. The group id picks the action.
        int position = item.getItemId();
        // The item id holds the list position; -1 means no list item was selected.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        // Every known group returns true even when its guards leave nothing done; only unknown
        // groups reach the superclass.
        int group = item.getGroupId();
        switch (group) {
            // The item is stored for onPrepareDialog(3), which starts the lookup; it is also saved
            // under GettingTrackInfo so a rotation resumes it.
            case 6:
                AudioItem trackItem = playlist != null ? playlist.getItem(position) : null;
                if (trackItem != null) {
                    pendingTrackInfoItem = trackItem;
                    showDialog(3);
                }
                break;
            // Groups 1 to 3 set the ringtone, notification or alarm sound. Without write-settings
            // permission the request is parked and the system screen is offered first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Shares describeItem's text, falling back to the default title when it returns
                // "". A missing playlist or item shows a toast and nothing is shared.
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String text = describeItem(itemToShare);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleType));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a non-live item and plays it once cached. The play intent names the track
            // index, player type, playlist id, manager prefix, optional title and a nested
            // PendingIntent that loads the saved playlist file; wrapped in a PendingIntent, it
            // travels with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // download the item and play it once it is cached
                        int id = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100044_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100044_PlaylistManager.createLoadIntent(this, "Radio100044_playlist.json");
                        // Each PendingIntent takes its own request code from RequestCodes.next().
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay set and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download of a non-live item with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download; it needs the bound cache service and has no intent
            // path.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Group 19 deletes the cached file through the bound service or, without it, a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the item.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the item is the service's current track in
            // this same playlist; autostart is turned off before the intent goes out.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(position);
                    if (playingThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(position);
                    if (playingThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;
            // Group 18 resets the item's saved progress to 0, stopping playback first when it is
            // the current track. The list redraws only when something changed; with another item
            // playing and no cache service nothing happens.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(position);
                    if (playingThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            String uri = playlist.getItemUri(position);
                            cacheService.setItemProgress(uri, 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getItemUri(position);
                        cacheService.setItemProgress(uri, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100044_activity_title);
        // Set up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and wired to onClick; updatePlayButtons repeats the same
        // lazy lookup.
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
        // Chosen once; a value already set is kept.
        if (defaultTitleType == -1) {
            defaultTitleType = DefaultTitles.getDefaultIndex(this);
        }
        boolean showingInfo = false;
        // Reads back the keys written by onSaveInstanceState. A pending lookup item means the
        // progress dialog was open, so it counts as an open info dialog when the playlist age is
        // chosen below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The status line is shown again at once so the title survives a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean startedFromNotification = false;
        // Launch extras are read only on a fresh start; reading them after recreation would start
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch that wasn't opened from the notification.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;
        // When the manager isn't running, an expandable playlist is loaded from its saved file and
        // arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed one is built here
        // from the resource arrays and shown at once.
        if (!Radio100044_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100044_track_types, R.array.Radio100044_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This folder is the same as the one given to the playlist seeded in expandPlaylist.
                expander.folder = "Radio100044/radio_playlist_0";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio100044_track_files, R.array.Radio100044_track_titles, R.array.Radio100044_track_descriptions, R.array.Radio100044_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager runs, its broadcast delivers the playlist; this only recomputes
            // the flags on a fresh start and resumes the spinner if an expansion is underway.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100044_track_types, R.array.Radio100044_track_files);
            }
            if (Radio100044_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }
        // Let the volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is read once here.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyColors take the accent from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Progress dialog for the lookup started in onPrepareDialog. Cancelling it cancels the
            // task, forgets the item and removes the dialog, so the next showDialog(3) builds a
            // fresh one and GettingTrackInfo is no longer saved.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // trackInfoView is kept so onPrepareDialog can refill the same views each time. OK
                // and cancel both clear showingTrackInfo, so a later save doesn't reopen the
                // dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the item is pinned to the toolbar with the share icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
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
        // refreshItem is kept only when a refresh action is wanted; a start deferred by
        // startRefreshProgress runs now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // This screen always answers with the no_current_track toast.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            // Menu choices pass no message, so modes change without a toast; repeat choices need a
            // playlist while shuffle choices apply without one.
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved first because the expanded list replaces the current
            // one and refreshPlaylistView restores the position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the uri of a remote current item. Without a service track it describes the
                // list's current item, and with neither it falls back to the default title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    boolean isRemote = (item1 != null && item1.isRemote());
                    if (isRemote) {
                        if (text.length() > 0) text += " ";
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleType));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The first visible row and playback details are saved each time the screen leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 (artist, album, year, stream status, description) has a
        // heading, a divider and a text; all three show when the field is non-empty and hide
        // otherwise. A blank title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after a
                        // rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind: live streams query stream status, assets are read
            // from the app's assets, and other items are fetched from their uri. Each path sets
            // trackInfoTask so cancelling the progress dialog can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the fetch and shows the item with empty
                    // stream status.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Fetch the stream info in the background.
                        Radio100044StreamStatusListener listener = new Radio100044StreamStatusListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio100044TrackInfoCallback listener = new Radio100044TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Read the track info from the bundled asset.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Asset uris are relative to the playlist folder, or to the default
                            // folder when there is no playlist; an empty folder leaves the uri as
                            // is. For example folder F and uri x open F/x.
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio100044/radio_playlist_0";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio100044ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted.
                if (handler != null) {
                    handler.post(new Radio100044TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending menu group; group 3 maps to ringtone type 4 as in
        // startRingtoneSet. The pending request is cleared afterwards whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Try again.
                    setRingtoneFor(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Try again.
                    setRingtoneFor(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Try again.
                    setRingtoneFor(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED runs the expansion again and SAVED reloads the
        // file with the same age limit as onCreate.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio100044_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration change in progress until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key here is read back in onCreate; the info dialog's scroll offset is captured
        // only while it is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending; the START
        // intent carries player type 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // bindService's result is kept so onStop unbinds only a binding that was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receive status messages from the audio service.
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
        // Receive messages from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Receive messages from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is already connected the controls catch up now; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist.
        if (playlistExpandable && !Radio100044_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // Stops the cache sync; its onPostExecute also checks isCancelled before redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows a completed or pending connection. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress tick and the blinker start again from onStart and the service connection.
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            // Made visible again in case the blinker left it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Clearing trackTitleView makes the next updateNowPlaying write the title again; seekBar
        // is looked up again when a Stopped state arrives.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int hslColor, int rgbColor) {
        // -1 means no swatch colour, so the controls keep their background.
        if (hslColor != -1) {
            toolbarColor = hslColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(rgbColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyColors(int swatchRgbColor) {
        // -1 falls back to the toolbar theme's text colour; any other value is used as given.
        // accentColorDark is derived from the theme's tint, while the controls below take
        // accentColor.
        if (swatchRgbColor == -1) {
            int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            accentColor = swatchRgbColor;
        }
        accentColorDark = accentColor;
        int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            accentColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, style), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE action
        // starts; the PLAYLIST_SAVED reply needs no handling.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100044.PlaylistManager.action.SAVE", null, this, Radio100044_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100044_playlist.json");
        Radio100044_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The view is looked up lazily and cached; with no view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from an expander carrying only folder, modes and
        // id, and passes the resource array ids, file name and a save-after-expanding flag. The
        // reply comes as PLAYLIST_EXPANDED or ERROR, both of which can stop the spinner started
        // here.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100044.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100044_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100044/radio_playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100044_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100044_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100044_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100044_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100044_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100044_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            shuffle = (playlist != null) ? playlist.shuffleMode : (audioService != null) ?
                    audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private void loadPlaylist(long expirationMillis) {
        // The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usarock.Radio100044.PlaylistManager.action.LOAD", null, this, Radio100044_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", "Radio100044_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls swap its playlist.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100044));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Start any pending auto-play once the playlist and the service are both available.
        if (playlist != null && audioService != null) {
            boolean playing;
            // autoPlayTrack is tried once and cleared. Playback starts only if the service is
            // stopped, or paused on a different playlist, since && binds tighter than ||. For
            // example paused on this list gives false or (true and false), so nothing plays.
            if (autoPlayTrack >= 0) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file for the shuffle and repeat modes, separate from the activity's own
        // preferences used for the list position.
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Without a saved index the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;
        // Saves the first fully visible row, 0 when none is fully visible, with the playback state
        // and current track; commit writes synchronously.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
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

    private void startRefreshProgress() {
        // Expands the refresh item's action view while the menu exists; otherwise the start is
        // deferred.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing and the service plays this playlist; play shows in every
        // other case.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs storage permission before the sound is set. With permission the menu group maps to a
     * ringtone type (1 to 1, 2 to 2, 3 to 4) and the request is cleared. Without it, a rationale
     * dialog or the system prompt asks, using the group as request code so
     * onRequestPermissionsResult can finish the job with pendingIndex.
     */
    private void startRingtoneSet(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Ask for permission.
                                ActivityCompat.requestPermissions(Radio100044.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // Ask for permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We already have permission.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFor(index, 1);
                    break;
                case 2:
                    setRingtoneFor(index, 2);
                    break;
                case 3:
                    setRingtoneFor(index, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button; dismissing by back
     * reaches cancelListener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * From Android M on the app must hold the write-settings grant; earlier versions need none.
     */
    private boolean canWriteSettings() {
        boolean permitted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                permitted = true;
            }
        } else {
            // Older OS versions always allow it.
            permitted = true;
        }
        return permitted;
    }

    /**
     * Parks the request, then on OK opens the system write-settings page for this package with
     * request code 50, which onActivityResult resumes. Cancel or back clears the request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                        startActivityForResult(intent, 50);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * A null TelephonyManager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both the activity's and the service's playlist get the mode, which is also stored under
     * PLAYLIST_MODE in the getPrefs file. Only a non-empty message shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) showToast(onMessage);
    }

    /**
     * The service is told through setRepeatMode, the activity's playlist directly, and the mode is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String onMessage) {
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
        if (onMessage != null && onMessage.length() > 0) showToast(onMessage);
    }

    /**
     * One Toast is reused, so quick taps update its text instead of queueing new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Gives the service the new playlist when it has none or holds the same list, carrying over
     * the service's current track and playback state. A different list on the service is left
     * untouched and the method returns early.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Both receivers assign the field before calling, so this compares the service's list
            // with the new one.
            if (servicePlaylist.matches(this.playlist)) {
                // The service already plays this activity's playlist.
            } else if (servicePlaylist.isSameAs(playlist)) {
                // Carry the service's current track over to the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only if it still points at the service's current
                // item; otherwise the item is looked up in the new list, then by uri. For example
                // if the playing uri now sits at 4, index 4 becomes current.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    index = -1;
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null) {
                        index = playlist.indexOf(serviceAudioItem);
                        if (index == -1) index = playlist.indexOfUri(serviceAudioItem.uri);
                    }
                }
                if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
            } else {
                // Playlists don't match. Do nothing.
                return;
            }
            // The new list takes over the service's playback state.
            playlist.playbackState = audioService.getState();
        }
        // Make sure the service has the playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Needs an item from the adapter at index and a connected service; otherwise only the
     * playlist's current index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Make sure the service has the playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // start playing the item that was clicked
            Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            start.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
            startService(start);
            // show the item being played
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference to the service; later checks cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Resumes the blinker when this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list. A service holding the same list lends its
                // object to the activity and adapter so both share one current index and state. A
                // different list is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Same auto-play rule as refreshPlaylistView; whichever path sees both playlist
                // and service first consumes the pending request.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file, merges in this screen's file, then starts a sync
            // against the playlist and audio service as they are now. If the audio service hasn't
            // connected yet, the sync runs its no-service branch.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100044_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio100044.this;
            cacheSyncTask.playlist = playlist;
            cacheSyncTask.audioService = audioService;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears cacheBound so onStop won't unbind; cacheService keeps its last value.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback from another list doesn't move these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Enum.valueOf throws on
                // anything else, null included.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Resets progress to 0:00, shows play, stops the blinker with the time
                    // visible, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Shows the service's now-playing text, the pause button and a reset position
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Shows play and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // This will update the list with the currently playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position drives the seek bar and the formatted time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, incoming text is blanked unless the
                // status already reads no_track; for example status "Song" and incoming "Song"
                // give "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText keeps the text for the Stopped checks and for saving across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlayingThisPlaylist is worked out before the field changes: true with no
                // service playlist or one matching the old list. The loaded list keeps the current
                // shuffle mode, repeat is set OFF, and it then goes to the service, the view and
                // the save file; a paused service on it restarts the blinker.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    isPlayingThisPlaylist = (playlist == null) || playlist.isSameAs(Radio100044.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio100044_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If we're paused, let the blinker begin.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist couldn't be loaded, so build a fresh one.
                expandPlaylist();
            } else if ("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, now-playing and blinker steps; the
                // spinner stops even when no playlist came back.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    isPlayingThisPlaylist = (playlist == null) || playlist.isSameAs(Radio100044.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio100044_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usarock.Radio100044.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; the status extra must be a PlaylistStatus name
                // for valueOf.
                String statusValue = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
     * Non-null only while registered: onStart creates and registers them, onStop unregisters and
     * nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and used by onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Both actions are matched but neither takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void updateNowPlaying() {
        // Runs only when the service plays this playlist. The title is written only when
        // trackTitleView is null, which onStop and playTrack arrange; the time shows the service
        // position, or 0:00 for -1. While playing, the tick is removed and posted again at 1000
        // ms, so repeated calls leave a single tick.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String timeText = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Repeats every 1000 ms while the service plays, posting itself on the seek bar if one is
     * cached and on the time view otherwise; it stops once playback stops. A position of -1 shows
     * 0:00, and the bar's -1 is clamped by ProgressBar to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setRingtoneFor(int index, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, an item at index, not a live
        // stream, then telephony for type 1 only; each failure shows its own toast. The work goes
        // to SetRingtoneService with the item, folder and type.
        if (!isExternalStorageMounted()) {
            // getRingtoneLabel names the sound type in the message.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasTelephony() || ringtoneType != 1) {
                        // Set the ringtone in the background.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts ringtone types 1, 2 and 4; anything else throws, so menu group 3 must be mapped to 4
     * before reaching this.
     */
    private String getRingtoneLabel(int type) {
        int resID = 0;
        switch (type) {
            case 1:
                resID = R.string.ringtone;
                break;
            case 2:
                resID = R.string.notification_sound;
                break;
            case 4:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    /**
     * Clears the task and pending item at once, then does the view work in a runnable posted to
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 closes the progress dialog and drops its saved state.
                    removeDialog(3);
                    String shoutcast = "";
                    // This is an identity check against the shared empty StreamStatus. Only real
                    // stream info fills the title suffix and status lines.
                    if (info != null && info != StreamStatus.empty()) {
                        final String ls = System.getProperty("line.separator");
                        String stream = info.getSongTitle();
                        // The song title follows a blank line; for example item "Station" with
                        // song "Tune" gives "Station", two line separators, then "Tune".
                        trackInfoTitle = (stream.length() > 0) ? item.title + ls + ls + info.getSongTitle() : item.title;
                        // Any non-zero online flag reads as online.
                        shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The status section then lists listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcast += ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += ls + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += ls + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += ls + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so dialog 2 hides those sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String uri) {
        boolean newHtml = (uri != null && !uri.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on storage and
     * the audio service's playback, then redraws the list if anything changed. It is started from
     * the cache connection and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100044 radio;
        // Taken on the main thread when the task is created, as the activity may replace them.
        Playlist playlist;
        AudioService audioService;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            // With no playlist or cache service nothing is checked and the result is false.
            if (playlist != null && radio.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean connected = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceAudioItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int items = playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isServiceAudioItem = audioItem.isSameAs(serviceAudioItem);
                            if (radio.cacheService.isDownloaded(audioUri)) {
                                // Flagged items lose the flag when storage isn't ready or their
                                // file is missing. Unflagged DOWNLOADED items gain the flag when
                                // the file exists and fall back to NONE otherwise; for example
                                // DOWNLOADED with its file present becomes flagged and marks the
                                // list for a redraw.
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioUri);
                                // Drop the downloaded flag if the cached file is gone.
                                if (cacheItem.flagged) {
                                    if (!storageReady || radio.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        radio.cacheService.setItemFlag(audioUri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!storageReady || radio.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        radio.cacheService.setItemStatus(audioUri, CacheState.NONE);
                                    } else {
                                        radio.cacheService.setItemFlag(audioUri, true);
                                    }
                                    needsUpdate = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while connected; PLAYING or
                                // STREAMING marks on items that aren't the service's current item
                                // become STOPPED.
                                if (connected && cacheState == CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isServiceAudioItem) {
                                        radio.cacheService.setItemStatus(audioUri, CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current item is then marked STREAMING, PLAYING or PAUSED from
                            // the service's live state, whether or not it is downloaded.
                            if (isPlayingThisPlaylist && isServiceAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(audioUri, CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        radio.cacheService.setItemStatus(audioUri, CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(audioUri, CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; continue skips the redraw
                    // flag for items left as they were.
                    int items = playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (radio.cacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioUri);
                                if (cacheItem.flagged) {
                                    if (!storageReady || radio.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        radio.cacheService.setItemFlag(audioUri, false);
                                    } else {
                                        // Leave it alone.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (!storageReady || radio.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                                || !new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                            radio.cacheService.setItemStatus(audioUri, CacheState.NONE);
                                        } else {
                                            radio.cacheService.setItemFlag(audioUri, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            // The Boolean result reaches onPostExecute on the main thread.
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object objectUpdate) {
            boolean needsUpdate = (Boolean) objectUpdate;
            // A cancelled task leaves the list as it is.
            if (!isCancelled() && needsUpdate) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick flips the time view: VISIBLE when timeVisible was true, INVISIBLE when
                // false, then the flag inverts.
                int state = View.INVISIBLE;
                if (timeVisible) {
                    state = View.VISIBLE;
                }
                timeCurrentView.setVisibility(state);
                timeVisible = !timeVisible;
            }
        }
    });
}
