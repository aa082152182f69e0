package com.ixlevan.usarock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the items of one Playlist through a MediaPlayer. Station screens bind to it for its
 * state and send it play, pause, stop, previous and next intents; it reports changes as local
 * broadcasts and shows a playback notification that reopens the screen of the playlist.
 * The Playlist object is shared with the screen that handed it over, so both see one current
 * index and playback state.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ixlevan.usarock.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlevan.usarock.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlevan.usarock.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlevan.usarock.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlevan.usarock.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usarock.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usarock.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usarock.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixlevan.usarock.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static calls the playlist managers make. Set and cleared on
     * the main thread.
     */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by the screens (always 3) and passed on with every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean autoStart;
    private MediaPlayer player;

    /**
     * A PLAY request for a playlist the service does not hold waits here until that playlist
     * arrives through onPlaylistLoaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Ends a waiting PLAY request when its playlist manager reports that the load failed.
     */
    private BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId != null) {
                stopPlayback();
            }
        }
    };

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheService cacheService;

    /**
     * Bound without BIND_AUTO_CREATE: the cache service is asked for cached copies only while it
     * runs anyway.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Robolectric connects with a null binder unless a test registers one.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the playback notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this service does not hold, for example after a
                // download when its screen is gone. Its manager loads it, and onPlaylistLoaded
                // then starts the track. Until then the service prepares under the given title.
                clearPending();
                releasePlayer();
                playlist = null;
                currentItem = null;
                pendingPlaylistId = playlistId;
                pendingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                if (prefix != null) {
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.registerReceiver(loadFailedReceiver, filter);
                }
                String title = intent.getStringExtra(EXTRA_TITLE);
                setNowPlayingText(title != null ? title : "");
                setState(PlaybackState.Preparing);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    stopPlayback();
                }
            } else if (playlist != null) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playItem(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playItem(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPending();
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager's worker thread after a fresh load. A waiting PLAY request for
     * this playlist takes it and starts its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.clearPending();
                    service.playlist = loaded;
                    service.playItem(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after an expansion, with the expanded playlist.
     * A stopped service drops its playlist of that id, so it is never played unexpanded and the
     * next screen to bind hands over the expanded one. A playing service keeps its track until
     * the screen hands the expanded playlist over.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                AudioService service = instance;
                if (service != null && source != null && service.playlist != null
                        && service.state == PlaybackState.Stopped && source.id != null
                        && source.id.equals(service.playlist.id)) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist object itself. This never starts playback unless auto-start is
     * on and the service is stopped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null && state == PlaybackState.Stopped && pendingPlaylistId == null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current item comes from the network, not from the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The title of the current item, or the no_track text when there is none.
     */
    public String getNowPlayingText() {
        return (currentItem != null || state == PlaybackState.Preparing) ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * The playback position in milliseconds, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the repeat mode of the playlist being played; completion follows it.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Stops and releases the current track, so its cache entry can be reset.
     */
    public void stopPlayback() {
        clearPending();
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Plays the item at index, or item 0 for an invalid index. The paused current item resumes,
     * and the playing current item goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (player != null && currentItem != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Starts the item at index from the beginning: an asset from the playlist folder, a cached
     * copy when the cache service has one, or else the uri itself.
     */
    private void playItem(int index) {
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent("com.ixlevan.usarock.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                String cachePath = (cacheService != null && cacheService.isCached(item.uri)) ? cacheService.getCachePath(item.uri) : null;
                streaming = cachePath == null || !new File(cachePath).exists();
                player.setDataSource(streaming ? item.uri : cachePath);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the playlist advances, in shuffle mode to a
     * random track; after the last track playback stops unless ALL_TRACKS starts over.
     */
    private void onTrackCompleted() {
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playItem(index);
        } else if (playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE && index + 1 >= playlist.size()
                && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stopPlayback();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playItem(playlist.getCurrentIndex());
        }
    }

    /**
     * Reports that the current item cannot be played and stops.
     */
    private void fail() {
        String message = getString(R.string.audio_error_playing, nowPlayingText);
        stopPlayback();
        Intent intent = new Intent("com.ixlevan.usarock.broadcast.ERROR");
        intent.putExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void clearPending() {
        pendingPlaylistId = null;
        broadcastManager.unregisterReceiver(loadFailedReceiver);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the state on the service and its playlist, broadcasts it (with the position when
     * playing or paused) and updates the notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.ixlevan.usarock.broadcast.STATE_CHANGED");
        intent.putExtra("com.ixlevan.usarock.extra.STATE", newState.name());
        intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            Intent position = new Intent("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            position.putExtra("com.ixlevan.usarock.extra.SEEK_POSITION", getPosition());
            broadcastManager.sendBroadcast(position);
        }
        updateNotification();
    }

    /**
     * Foreground with the notification while preparing or playing, a plain notification while
     * paused, none when stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(getContentIntent())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            startForeground(NOTIFICATION_ID, builder.setOngoing(true).build());
        }
    }

    /**
     * Reopens the screen that owns the playlist. Its id holds the screen's class name, for
     * example "com.ixlevan.usarock.Radio100047" or "Radio100044/radio_playlist_0". The
     * fromNotification extra keeps the screen from auto-playing.
     */
    private PendingIntent getContentIntent() {
        Intent intent;
        String id = (playlist != null) ? playlist.id : pendingPlaylistId;
        Matcher matcher = Pattern.compile("Radio\\d+").matcher(id != null ? id : "");
        if (matcher.find()) {
            intent = new Intent().setClassName(this, getPackageName() + "." + matcher.group());
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                return null;
            }
        }
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
