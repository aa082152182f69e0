/*
 * Shows a list of radio station streams and lets the user play them through a bound AudioService
 * while an AudioCacheService keeps each row's cache state. The playlist either comes from the
 * Radio100047_PlaylistManager service, which loads a saved JSON file or expands the resource
 * arrays and answers with local broadcasts, or is built here directly from those arrays. onStart
 * binds both services and registers the broadcast receivers, and onStop undoes all of it, so every
 * service and receiver field is only valid between those two calls. The service connection decides
 * whether the activity adopts the service's playlist or hands its own over, and then runs any
 * pending auto-play. Context menu actions lead into two chains: track info, which goes from a
 * progress dialog through a background task to showTrackInfo and the info dialog, and ringtone
 * setting, which goes through write-settings and storage permission steps before
 * SetRingtoneService is started.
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

/*
 * A playlist of internet radio station streams. The user selects a radio station to
 * listen to by tapping on a list entry, and controls playback with the buttons of the
 * radio controls bar or the options menu.
 */
public class Radio100047 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean s_adEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker s_parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The first three keys go into the activity's own preferences through saveScroll and
     * restoreScroll; the last two are intent extras that onCreate reads only on a fresh start.
     */
    private static final String
            KEY_LIST_POSITION = "listIndex",
            KEY_PLAYERSTATE = "playerState",
            KEY_CURRENT_TRACK = "currentTrack",
            KEY_AUTOPLAY_TRACK = "AutoPlayTrack",
            KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * The same file name goes with every load, expand and save request to the playlist manager,
     * and into the reload intent built for download-and-play, so all of them refer to one saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio100047_playlist.json";

    // One day.
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    /**
     * Written to audioService.playerType and put into play intents each time this activity hands
     * its playlist to the service.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, onPrepareDialog fills or starts
     * them, and removeDialog discards the progress one once results arrive.
     */
    private static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_STREAM_INFO = 3;

    /**
     * The first three codes double as permission request codes, so onRequestPermissionsResult can
     * tell which sound type was asked for; 50 is the activity result code for the system
     * write-settings screen.
     */
    private static final int
            REQUEST_SET_AS_RINGTONE = 1,
            REQUEST_SET_AS_NOTIFICATION_SOUND = 2,
            REQUEST_SET_AS_ALARM_SOUND = 3,
            REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids for the row context menu. The group picks the action in onContextItemSelected and
     * the menu item id carries the playlist index of the row. onCreateItemContextMenu adds five of
     * these groups; the others are still handled on selection.
     */
    private static final int
            MENU_GROUP_RINGTONE = 1,
            MENU_GROUP_NOTIFICATION = 2,
            MENU_GROUP_ALARM = 3,
            MENU_GROUP_SHARE = 4,
            MENU_GROUP_INFO = 6,
            MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
            MENU_GROUP_DOWNLOAD = 12,
            MENU_GROUP_CANCEL_DOWNLOAD = 13,
            MENU_GROUP_PLAY = 14,
            MENU_GROUP_STREAM = 15,
            MENU_GROUP_PAUSE = 16,
            MENU_GROUP_STOP = 17,
            MENU_GROUP_CLEAR = 18,
            MENU_GROUP_DELETE = 19;

    /**
     * Last toolbar swatch color accepted by onToolbarSwatchReady, also used as the controls bar
     * background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when no title view exists so it can be saved in
     * onSaveInstanceState and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Set when the audio connection is made and cleared in onDestroy; each use checks it for null
     * because it is absent before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the bindService result in onStart and again on connection, and cleared on
     * disconnect and in onStop, so a failed bind is retried at the next start.
     */
    private boolean cacheBound;
    /**
     * The bound cache service; null until cacheConnection connects, in which case downloads and
     * deletes fall back to intents sent with startService.
     */
    private AudioCacheService audioCache;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache sync pass, cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    // Brings the cache states of the playlist's items in line with the cache and the player.
    final class CacheSyncTask extends android.os.AsyncTask<Object, Object, Object> {

        /**
         * Back reference used to reach the live audioCache, cachedFileExists and recyclerView of
         * the activity while the pass runs.
         */
        Radio100047 radio;

        /**
         * Taken on the main thread before execute, as the activity may replace or clear its own
         * fields while the pass runs.
         */
        Playlist playlist;
        /**
         * Snapshot of the audio service taken when the task is created; it is null when the cache
         * connects before the audio service, which selects the second, file-only loop below.
         */
        AudioService audioService;

	    /**
	     * Adapts the untyped AsyncTask signature to the typed method below and boxes its result
	     * for onPostExecute.
	     */
	    @Override
	    protected final Object doInBackground(Object... args) {
		    return Boolean.valueOf(doInBackground());
	    }

        /**
         * Runs on a worker thread and returns true when any item's flag or state was changed, so
         * that onPostExecute knows whether the list must be redrawn.
         */
        final boolean doInBackground() {
            boolean updatesMade = false;

            // Nothing is checked without a playlist or a bound cache; the pass then returns false
            // and the list is left as it is.
            if(playlist != null && radio.audioCache != null) {
                // Storage readiness decides whether a cached file can count as present at all, and
                // network availability decides whether queued downloads are requested again.
                boolean isCachingEnabled = NetworkState.isStorageReady();
                boolean isAutoDownloadEnabled = NetworkState.isAvailable();

                if(audioService != null) {
                    // current is the service's item only when the service plays this very
                    // playlist; otherwise it is AudioItem.empty(), so no track of this list is
                    // treated as the current one.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    String uri;
                    CacheItem item;
                    CacheItem.CacheState state;

                    for(int i = 0; i < count; ++i) {
                        // onStop cancels the task, so the loop checks before each track and stops
                        // early instead of touching a cache that is being unbound.
                        if(isCancelled())
                            break;

                        AudioItem track = playlist.getItem(i);

                        if(track == null)
                            continue;

                        uri = track.uri;

                        boolean isCurrentTrack = track.isSameAs(current);

                        // Only items the cache knows as downloaded get the file checks; the rest
                        // go straight to the current-track check further down.
                        if(radio.audioCache.isDownloaded(uri)) {
                            item = radio.audioCache.getCacheItem(uri);

                            // A flagged item loses its flag when storage is not ready or its
                            // cached file is gone; if the file is still there nothing changes.
                            if(item.flagged) {
                                boolean isFileOK = isCachingEnabled && radio.cachedFileExists(item.fileName);

                                if(!isFileOK) {
                                    radio.audioCache.setItemFlag(uri, false);
                                    updatesMade = true;
                                }
                            } else {
                                // An unflagged item in DOWNLOADED state is flagged when its file
                                // exists and reset to NONE when it does not; both outcomes count
                                // as an update.
                                if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileOK = isCachingEnabled && radio.cachedFileExists(item.fileName);

                                    if(isFileOK)
                                        radio.audioCache.setItemFlag(uri, true);
                                    else
                                        radio.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    updatesMade = true;
                                }
                            }// pinned

                            state = item.state;

                            // A QUEUED item is asked for again while the network is up, but only
                            // if it can be downloaded and is not a live stream, since streams have
                            // no file to fetch.
                            if( isAutoDownloadEnabled &&
                                state == CacheItem.CacheState.QUEUED) {
                                // The download queue may have been reset...
                                if( track.isDownloadable() &&
                                    !track.type.isLiveStream()) {
                                    radio.audioCache.requestDownload(track.uri);
                                }
                            } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING state on any track other than the
                                // service's current track of this playlist is stale and is put
                                // back to STOPPED.
                                if(!isCurrentPlaylist || !isCurrentTrack) {
                                    // These items are not being played, so restore their 'stopped' state.
                                    radio.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }
                        }// isDownloaded

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left alone otherwise. This runs
                        // whether or not the track was ever downloaded.
                        if(isCurrentPlaylist && isCurrentTrack) {
                            // This is the current track; make sure its state is correct.
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming())
                                    radio.audioCache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    radio.audioCache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                updatesMade = true;
                            } else if(audioService.isPaused()) {
                                radio.audioCache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updatesMade = true;
                            }
                        }
                    }// for count
                } else {
                    // Without an audio service the pass cannot know what is playing, so it only
                    // checks cached files against the disk.
                    int count = playlist.size();
                    String uri;
                    CacheItem item;

                    for(int i = 0; i < count; ++i) {
                        if(isCancelled())
                            break;

                        AudioItem track = playlist.getItem(i);

                        if(track == null)
                            continue;

                        uri = track.uri;

                        if(radio.audioCache.isDownloaded(uri)) {
                            item = radio.audioCache.getCacheItem(uri);

                            if(item.flagged) {
                                boolean isFileOK = isCachingEnabled && radio.cachedFileExists(item.fileName);

                                // A flagged item whose file is present needs no change, so the
                                // loop moves on without marking an update.
                                if(isFileOK)
                                    continue;

                                radio.audioCache.setItemFlag(uri, false);
                                updatesMade = true;
                            } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that the downloaded file is still there.
                                boolean isFileOK = isCachingEnabled && radio.cachedFileExists(item.fileName);

                                if(isFileOK)
                                    radio.audioCache.setItemFlag(uri, true);
                                else
                                    radio.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);

                                updatesMade = true;
                            }
                        }
                    }
                }
            }

            // False when there was no playlist or cache, when the loop was cancelled before any
            // change, or when every item was already in order.
            return updatesMade;
        }// doInBackground

        @Override
        protected final void onCancelled() {
        }

	    @Override
	    protected final void onPostExecute(Object result) {
		    onPostExecute((Boolean)result);
	    }

        /**
         * Redraws only for a pass that finished, changed something and still has a list; the whole
         * data set is refreshed because changed positions are not tracked.
         */
        protected final void onPostExecute(Boolean updatesMade) {
            if( !isCancelled() &&
                updatesMade.booleanValue() &&
                radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }// onPostExecute

    }// CacheSyncTask

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, restored after rotation and reset to zero for each new
     * info dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by showTrackInfo or restored from saved state;
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that a recreated
     * activity keeps the fetch in hand, and cleared once the result is shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream uri; volatile, so a write made on another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is built by the playlist manager from the resource arrays, which
     * enables the refresh action, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh start that did not come from a notification; cleared once an auto-play
     * attempt has been made with a bound service.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows progress; null before the menu exists and whenever
     * refresh is not offered.
     */
    private MenuItem refreshItem;

    /**
     * Set when progress was requested before the refresh item existed; onCreateOptionsMenu then
     * starts it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog should be shown; it is saved in instance state and cleared
     * by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; once the service connects it may be the very same object the
     * service holds, so changes to its index or modes are then seen by both.
     */
    private Playlist playlist;
    private PlaylistLoader loader;

    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Stream controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index into DefaultTitles, chosen once in onCreate and used for the fallback share text when
     * nothing better is known.
     */
    int defaultTitleIndex = -1;

    /**
     * These two carry a ringtone request across the permission dialogs and the settings screen; -1
     * means none, and each exit path, granted or refused, sets them back to -1.
     */
    private int pendingRequest = -1;    // ringtone type, etc.
    private int pendingIndex = -1;      // position index

    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting colors; applyTheme replaces both from the toolbar theme or the swatch title color.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * audioBinding marks a bind request in flight so onStart does not bind twice; onStop unbinds
     * when either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareMenu = true;

    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; track info results are passed
     * through it to reach the views.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    // Track to select and play when the activity was started for it.
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service and brings the activity and the service in line: UI first, then
     * the shared playlist, then any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            // The binder exposes the service through serviceReference; the result is still checked
            // for null below.
            audioService = (AudioService) sb.serviceReference.get();
            audioBound = true;

            // Reflects the service's current track, time and buttons at once, before any playlist
            // is changed.
            updateNowPlaying();

	        // A connection that finds this playlist paused starts the blinking time display, as
	        // the Paused broadcast would.
	        if ( audioService != null &&
                 isPlayingPlaylist() &&
                 audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reuse the service's playlist if it is the same one as this activity's.
            Playlist music;
            // When the service already holds a non-empty playlist that is the same as this one,
            // the activity adopts the service's object so both share one current index and state.
            // When the service has none or an empty one, this activity's playlist is handed over.
            // A different non-empty playlist in the service is left alone.
            if( playlist != null &&
                audioService != null) {
                music = audioService.getPlaylist();
                if( music != null &&
                    music.size() != 0) {
                    if( playlist.isSameAs(music)) {
                        playlist = music;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(music);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);
                }

                // Auto-play must not interrupt this playlist: it is allowed when the service is
                // stopped, or paused on another playlist. Paused on this playlist gives false, so
                // nothing restarts.
                boolean canAutoPlay = audioService.isStopped() ||
                                      (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // An explicit track from the intent wins over playing the first track. Both flags
                // are cleared whether or not playback started, so a later reconnection does not
                // start it again.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }// onServiceConnected

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            audioBound = false;
        }// onServiceDisconnected
    };// audioConnection

    /**
     * Receives the cache service, selects its cache files and starts a sync pass with the current
     * playlist and audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;

            audioCache = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this activity's own file is merged after
            // it, in that order.
            audioCache.switchCacheFile("audio_cache.dat");
            audioCache.mergeCacheFile("Radio100047_cache.dat");
            // A new task per connection, because an AsyncTask runs only once; its fields are taken
            // now, on the main thread.
            syncTask = new CacheSyncTask();
            syncTask.radio = Radio100047.this;
            syncTask.playlist = playlist;
            syncTask.audioService = audioService;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;

            // The loader's binder becomes stale when the service disconnects.
            loader = null;
        }
    };// cacheConnection

    // Blinks the current-time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time, so two ticks make one blink; nothing happens
            // until the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }// run
    });

    /**
     * Refreshes the seek bar and time text and posts itself again a second later, but only while
     * the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when no position is known; the text then shows
                    // "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when it exists, and on the time
                        // view otherwise.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if(position != -1) {
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }// run
    };// positionUpdater

    /**
     * Names of the classes that count as this screen's parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, then restores
     * the saved scroll position. With a playlist and a bound service it also makes the pending
     * auto-play attempt; without the service the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100047));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

		if ( playlist != null &&
             audioService != null) {
			// Same rule as on connection: play only when the service is stopped, or paused on
			// another playlist; the requested track is then forgotten either way.
			if ( autoPlayTrack >= 0) {
			    // Play the specified track unless the service is busy with this playlist.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if( audioService.isStopped() ||
		            (audioService.isPaused() && !isSame )) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
            } else {
                // With no first-track request there is nothing to do; returning here leaves
                // autoPlayFirst false as it was.
                if(!autoPlayFirst)
                    return;

                // Playback starts from the first track in the playlist.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
				    (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
            }

            // Reached after either kind of attempt, so playing the first track is not tried again
            // later.
            autoPlayFirst = false;
		}
    }// refreshAdapter

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service holds
	 * an equivalent playlist under a different match, the current index is carried over: the saved
	 * index if it still points at the service's current item, otherwise the item's position in the
	 * new list, found by identity and then by uri. Example: saved index -1 and the playing item at
	 * position 4 of the new list gives index 4. An unrelated service playlist makes the method
	 * return without changes.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if(audioService == null || newPlaylist == null)
			return;

		Playlist savedPlaylist = audioService.getPlaylist();

		if(savedPlaylist != null)
		{
			Playlist.prepare();

			// Compared with the playlist field, which the receivers have already set to
			// newPlaylist before calling here.
			if( !savedPlaylist.matches((Object) playlist)) {
                if(!savedPlaylist.isSameAs(newPlaylist))
                    return;

				int track = savedPlaylist.getCurrentIndex();

				if(track == -1 || !AudioItem.areSame(savedPlaylist.getItem(track), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();

					track = (currentItem != null ?
							 newPlaylist.indexOf(currentItem) : -1);

					if(track == -1 && currentItem != null)
						track = newPlaylist.indexOfUri(currentItem.uri);
				}

				// An index that is still -1 or out of range leaves the new playlist's current
				// index as it was.
				if(newPlaylist.isValidIndex(track))
					newPlaylist.setCurrentIndex(track);
			}

	        // The new list takes over the service's playback state so the rows show playing or
	        // paused correctly.
	        newPlaylist.playbackState = audioService.getState();
        }

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = PLAYER_TYPE_PLAYLIST;
	}// syncPlaylist

    /**
     * Null or empty messages are ignored; the Toast is created once and then only gets new text.
     */
    private void showToast(String message) {

        if ( message != null &&
             message.length() > 0) {
            if ( toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }// showToast

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new. onPrepareDialog uses it to skip fetching stream info for a uri
     * equal to the stored one.
     */
    private boolean isNewHtml(String encodedHtml) {
        return encodedHtml != null && !encodedHtml.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is resolved
     * to a full path by the cache service and checked on disk. Called from the sync task's worker
     * thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCache != null && path != null && path.length() > 0 && new File(audioCache.getCachePath(path)).exists();
    }

    /**
     * Called when an info fetch finishes, possibly off the main thread. It clears the task and
     * item at once, then on the main thread drops the progress dialog, fills the trackInfo fields
     * from the item and status, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_STREAM_INFO);

                    // The platform line separator joins the parts of the title and the status
                    // lines.
                    String line = System.getProperty("line.separator");
                    String text;

                    // info is compared by reference with StreamStatus.empty(), the value the failure
                    // paths in onPrepareDialog pass. With no info, only the item's title and
                    // description are shown.
                    if (info != null &&
                        info != StreamStatus.empty()) {
                        // A known song title goes under the station title after a blank line.
                        // Example: station "Radio" with song "Tune" gives "Radio", two separators,
                        // then "Tune"; an empty song title leaves "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;

                        // Five lines: online or offline by whether online is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, each formatted
                        // by its string resource.
                        text = getString(info.online != 0 ?
                                                 R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }

                    // Shoutcast metadata is shown in its own view, not in R.id.description_text.
                    trackInfoShoutcast = text;
                    // Stream info has no artist, album or year, so these are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so a new dialog starts at the top, and
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills
                    // nothing while it is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }// showTrackInfo

    /**
     * Returning from the system write-settings screen: with the permission now held, the stored
     * request continues into setAsAudio, which may still ask for storage access; without it the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    // Both values must still be set, since a cancel in between resets them.
                    if(pendingRequest != -1 && pendingIndex != -1)
                        setAsAudio(pendingRequest, pendingIndex);
                } else {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }// onActivityResult

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title as reported to analytics.
        return getString(R.string.Radio100047_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * False leaves the window color to the base activity's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected boolean isParentReachable() {
    	// The shared checker decides, for this activity and the "material" key, whether the parent
    	// screen can be reached.
    	return s_parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request first so it survives leaving the app, then asks the user; OK opens the
     * system write-settings page for this package and its result comes back to onActivityResult
     * with code 50. Any other answer drops the request.
     */
    private void requestWriteSettingsPermission(final int request, final int index) {
        pendingRequest = request;
        pendingIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlevan.usarock"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                } else {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, clickListener, cancelListener);
    }// requestWriteSettingsPermission

    /**
     * Needs write-settings access already granted. Without storage permission it asks for it,
     * showing a rationale dialog first when the system advises one, and returns; the answer
     * arrives in onRequestPermissionsResult with the sound type as request code. With permission
     * held it sets the sound at once and clears the pending request.
     */
    private void setAsAudio(int type, int index) {
        pendingRequest = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest equals the type here, so the permission result
                                // maps back to the same sound type.
                                ActivityCompat.requestPermissions(Radio100047.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Maps the request code to the RingtoneManager type; an unknown code does nothing but
        // still clears the pending values below.
        switch (pendingRequest) {
            case REQUEST_SET_AS_RINGTONE:
                setAudio(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_AS_NOTIFICATION_SOUND:
                setAudio(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_AS_ALARM_SOUND:
                setAudio(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }// setAsAudio

    /**
     * Codes 1 to 3 set the matching sound only when the first result is a grant; an empty result
     * or a denial does nothing. The pending values are cleared for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case REQUEST_SET_AS_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudio(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_AS_NOTIFICATION_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudio(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_AS_ALARM_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudio(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }// onRequestPermissionsResult

    /**
     * True only when external storage reports MEDIA_MOUNTED, which setAudio requires before it
     * starts the service.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Writing system settings needs the user's permission on API 23 and higher.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having phone service, so only a reported
     * PHONE_TYPE_NONE rules out ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ( manager == null ||
                 manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-stream item and, for
     * ringtones, phone service, showing a long Toast at the first failure. On success it hands the
     * item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAudio(int index, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null);

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

					if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						// A device without phone service can't use a ringtone.
	                    Toast.makeText(Radio100047.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }// setAudio

    /**
     * Maps a RingtoneManager type to its display label; callers pass only the three types handled
     * here, and any other value throws.
     */
    private String getTypeLabel(int type) {
        int id;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:			id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:		id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:			id = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }// getTypeLabel

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE for getShuffleMode. commit writes at
     * once, so a following read sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if ( playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist musicList = (audioService != null ? audioService.getPlaylist() : null);
        if ( musicList != null) {
            musicList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null)
            showToast(message);
    }

    /**
     * The service is told first, then the activity's playlist; the mode name is stored under
     * REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null)
            showToast(message);
    }// setRepeatMode

    /**
     * Asks the playlist manager to load the saved playlist file no older than maxAge; the answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist. onCreate passes 0 instead of one day when track info is
     * being shown or fetched.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.ixlevan.usarock.Radio100047.PlaylistManager.action.LOAD", null,
		                      this, Radio100047_PlaylistManager.class);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Publishes a template playlist with folder, modes and id through the manager's static current
     * playlist, then asks the manager to fill it from the four resource arrays and save the
     * result. Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ixlevan.usarock.Radio100047.PlaylistManager.action.EXPAND", null,
                              getApplicationContext(), Radio100047_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio100047/radio_playlist_3";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id on both build paths, here and in onCreate, so playlists built
        // either way carry the same id.
        expander.id = getClass().getName();

        Radio100047_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100047_track_files);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100047_track_titles);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100047_track_descriptions);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100047_track_types);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshProgress();
    }// expandPlaylist

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            MenuItem item = refreshItem;

            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu exists, so a later menu does not start progress.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if ( position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }// onItemClick

    /**
     * A preferences file shared by name, separate from the activity-private preferences used for
     * the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; without one the playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String name = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode mode = (name != null ? Playlist.ShuffleMode.valueOf(name) : null);

        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }// getShuffleMode

    /**
     * True only when the service is bound and holds the same playlist as this activity; most UI
     * updates and all service broadcasts depend on it.
     */
    private boolean isPlayingPlaylist() {
        return ( audioService != null &&
				 playlist != null &&
                 playlist.isSameAs(audioService.getPlaylist()));
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, so blinking never ends with the text hidden; with no
     * time view nothing is done.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop drops the cached reference.
     */
    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Only acts while the service plays this playlist. The title is written only when titleView is
     * null, which playTrack and onStop arrange, so it is refreshed after those. The one-second
     * updater is restarted while playing.
     */
    private void updateNowPlaying() {
        if ( audioService != null &&
	         isPlayingPlaylist()) {
            if( audioService.hasTrack()) {
                if(titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if(position != -1) {
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    setCurrentTimeText("0:00");
                }

                if( audioService.isPlaying() &&
                    currentTimeView != null) {
                    // Removing first keeps a single pending update instead of stacking one per
                    // call.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }// updateNowPlaying

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a missing one triggers expansion, and an expand error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            if("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the one this activity had, so the new list may be handed to it.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null ||
	                                 audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager passes the result through its static current playlist, not in the
                // intent.
                final Playlist music = Radio100047_PlaylistManager.getCurrentPlaylist();

                if(music != null) {
                    playlist = music;

                    // Loaded playlists always get repeat OFF and the stored or current shuffle
                    // mode.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // Order matters: syncPlaylist still compares with the service's old playlist,
                    // the adapter then shows the new list, and the save stores it.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    updateNowPlaying();

			        if ( audioService != null &&
                         isPlayingPlaylist() &&
                         audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built again from the resources.
                expandPlaylist();
            } else if("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for a loaded playlist, but without saving here, since the expand request
                // already asked the manager to save.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist music = Radio100047_PlaylistManager.getCurrentPlaylist();

                if(music != null) {
                    playlist = music;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    syncPlaylist(playlist);
                    refreshAdapter();

                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                hideRefreshProgress();
            } else if("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");

                if(text != null) {
                    // The status text is turned back into the enum; only ERROR_EXPANDING needs
                    // handling, to stop the progress display.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch(status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }// onReceive

    }// PlaylistManagerReceiver

    /**
     * Follows the audio service's local broadcasts to keep the title, time, buttons, blinking and
     * rows in line with playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Broadcasts about other playlists are ignored.
                return;
            }

            if("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The state name in the extra is turned back into the enum constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch( playbackState) {
                // While preparing, the pause button shows and the time restarts from "0:00".
                case Preparing:
	                if (audioService != null) {
		                setTitleText(audioService.getNowPlayingText());
	                }
                    updatePlayButtons(true);
                    stopBlinking();

	                if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                // Stopping resets progress and clears the title, unless statusText is null or
                // already the no_track string.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
	                if (statusText != null) {
		                if (!statusText.equals(getString(R.string.no_track))) {
			                setTitleText("");
		                }
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so their playing or paused marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time and the position of the seekbar thumb.
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, any other text is blanked unless
                // the status already reads no_track; example: stopped with statusText "Radio"
                // turns an incoming title into "".
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if( audioService != null &&
				           audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, only the default "No track" text is kept.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
	                }
                }

                setTitleText(text);
            } else if("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message leaves it.
                String text = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");

                if(text != null) {
                    setTitleText(text);
                }
            }
        }// onReceive

    }// AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }// SetRingtoneReceiver

    /**
     * Looks the view up on first use and keeps it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is always recorded, even when the view is missing.
     */
    private void setTitleText(String text) {
        statusText = text;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the playlist's index first, then gets the item through the adapter. With a service it
     * hands over the playlist and starts play for that index. titleView is dropped so
     * updateNowPlaying writes the new title. If the service is not bound yet, it binds with the
     * same intent and lets the connection update the display. Without an item or a service only
     * the index changes.
     */
    private void playTrack(int index) {
	    if ( playlist != null) {
		    playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if ( item != null &&
                audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio100047.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);

            startService(intent);

			titleView = null;

			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
        }
    }// playTrack

    /**
     * Exactly one of play and pause is visible: pause only while this playlist is playing, play in
     * every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
            if(show) {
				playButton.setVisibility(View.GONE);
            } else {
				playButton.setVisibility(View.VISIBLE);
            }
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null) {
            if(show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
            }
		}
	}// updatePlayButtons

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
	public void onBackPressed() {
    	super.onBackPressed();
	}// onBackPressed

    /**
     * A defaultColor of -1 takes the text color from the toolbar theme; if no such theme is set,
     * textColor keeps its old value. The accent is then tinted from the text color, and the text
     * color is applied to the play, pause and stop icons and both text views.
     */
    private void applyTheme(final int defaultColor) {
        int color = defaultColor;

        if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				textColor = color;
			}
        } else {
            textColor = color;
        }

        accentColor = textColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(textColor);
		}

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }// applyTheme

    /**
     * Any swatch other than opaque white colors the controls bar; the title color always goes to
     * applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if(swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
            if(linear != null)
                linear.setBackgroundColor(toolbarColor);
        }

        applyTheme(titleColor);
    }// onToolbarSwatchReady

    /**
     * Inflates the controls and wires the buttons, sets up the list, restores saved state, reads
     * auto-play extras, then either waits for a manager already working, asks it to load, or
     * builds the playlist from resources.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100047_activity_title);

        // Inflates the controls into the stub; an inflated id of -1 is View.NO_ID, so the inflated
        // layout keeps its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if(view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultTitleIndex == -1)
            defaultTitleIndex = DefaultTitles.getDefaultIndex(this);

        boolean hasTrackInfo = false;

        // Restores the track info dialog state, the title text and the refresh flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        // Auto-play extras are read only on a fresh start, so recreating the activity after
        // rotation does not play again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = savedInstanceState == null && !fromNotification;

	    // A manager already loading or expanding is not asked again; on a fresh start only
	    // expandability and the refresh flag are worked out, and progress is shown if it is
	    // expanding.
	    if ( Radio100047_PlaylistManager.isLoading(this)) {
		    if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100047_track_types, R.array.Radio100047_track_files);
                refreshNeeded = playlistExpandable;
		    }

		    if(Radio100047_PlaylistManager.isExpanding(this)) {
                // If the refresh action doesn't exist yet, the progress is shown in onCreateOptionsMenu.
                showRefreshProgress();
		    }
	    } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100047_track_types, R.array.Radio100047_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Expandable playlists come from the saved file, at most one day old, or with an
                // age of 0 while track info is being shown or fetched.
                loadPlaylist( !showingTrackInfo && !hasTrackInfo ? MAX_PLAYLIST_AGE_MILLIS : 0L);
            } else {
			    // A playlist that cannot be expanded is built right here from the four resource
			    // arrays and shown at once.
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio100047/radio_playlist_3";

			    Playlist.PlaylistExpander resources = expander.withResources(this,
					    R.array.Radio100047_track_files,
						R.array.Radio100047_track_titles,
						R.array.Radio100047_track_descriptions,
						R.array.Radio100047_track_types);

                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();

                playlist = resources.build();

                refreshAdapter();
            }
        }

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

        // -1 makes applyTheme take the text color from the toolbar theme.
        applyTheme(-1);
    }// onCreate

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps the share item in the action bar with its icon, and keeps the refresh item only when
     * refresh is needed, starting any progress that was requested before the menu existed.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}

        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retval = super.onPrepareOptionsMenu(menu);

		return retval;
	}// onPrepareOptionsMenu

    /**
     * Shuffle items return false so the base class handles them too; repeat items return false
     * only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean itemHandled = true;
        int id = item.getItemId();

        switch ( id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            String text = "";

            // The share text comes from the service's now-playing text, skipping the no_track
            // string, followed by the uri of a remote current item. Without a service track it is
            // built from the playlist's current item, and failing that from the default title.
            if(audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();

                if(nowPlayingText != null && nowPlayingText.length() > 0) {
                    if(!nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                }

                AudioItem item1 = audioService.getCurrentItem();

                if(item1 != null) {
                    if (item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item1.uri;
                    }
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

    		if(text.length() == 0)
    			text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));

    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

    		startActivity(shareIntent);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemHandled = false;
            }
            break;

        case R.id.stop:
            if(audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Radio100047.this, audioService.getClass());

                startService(i);
            }
            break;

        case R.id.refresh:
            // The scroll position is saved so the rebuilt list opens where the user was.
            saveScroll();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        default:
            itemHandled = false;
            break;
        }

		return itemHandled || super.onOptionsItemSelected(item);
    }// onOptionsItemSelected

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts and adding the uri only
     * for playable items. Example: title "Song", album "Live", artist "Band" and no year give
     * "Song (Live, Band)", plus a space and the uri if playable. With no title, the uri alone is
     * used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                text = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if(hasAlbum) {
                        text += album;

                        if(hasArtist)
                            text += ", " + artist;

                        if(hasYear)
                            text += ", " + year;
                    } else if(hasArtist) {
                        text += artist;

                        if(hasYear)
                            text += ", " + year;
                    } else if(hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if(item.isRemote()) {
                    if(text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	/**
	 * Each entry's item id is the row index, which onContextItemSelected reads back; the group
	 * decides the action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(canSetRingtone && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
	}// onCreateContextMenu

	/**
	 * An item id of -1 carries no row, so it is left to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if(index == -1)
			return super.onContextItemSelected(item);

        Intent intent;
		int group = item.getGroupId();

		switch(group) {
		// Ringtone, notification and alarm all need write-settings access first; without it the
		// request goes through the permission dialog and continues later.
		case MENU_GROUP_RINGTONE:
			if(canSetRingtone) {
				if(canWriteSettings())
					setAsAudio(REQUEST_SET_AS_RINGTONE, index);
				else
					requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, index);
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if(canSetNotification) {
                if(canWriteSettings())
                    setAsAudio(REQUEST_SET_AS_NOTIFICATION_SOUND, index);
                else
                    requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, index);
            }
			break;

		case MENU_GROUP_ALARM:
			if(canSetAlarm) {
                if(canWriteSettings())
                    setAsAudio(REQUEST_SET_AS_ALARM_SOUND, index);
                else
                    requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, index);
            }
			break;

		case MENU_GROUP_SHARE:
            intent = null;

			if(canShare) {
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(index);

                    if(item1 != null) {
                        String text = buildNowPlayingText(item1);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(intent != null)
                    startActivity(intent);
            }
			break;

        // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        case MENU_GROUP_INFO:
            if(playlist != null) {
                AudioItem item1 = playlist.getItem(index);

                if (item1 != null) {
                    trackInfoItem = item1;
                    showDialog(DIALOG_GETTING_STREAM_INFO);
                }// item
            }// playlist
            break;

        // Builds a PendingIntent that plays this index in this playlist once the download ends,
        // carrying the player type, playlist id, manager prefix, title and a pending reload of the
        // playlist file. Each PendingIntent gets its own code from RequestCodes.next() so it is
        // not merged with another one. The download goes through the bound cache or, unbound,
        // through a DOWNLOAD intent with auto-play.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if(playlist != null) {
                AudioItem item1 = playlist.getItem(index);

                if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    String title = item1.title;

                    // Plays the track once the download is done.
                    Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    if(playlist != null)
                        playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100047_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);

                    Intent loadIntent = Radio100047_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if(service != null) {
                        if(audioCache != null) {
                            audioCache.download(item1.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case MENU_GROUP_DOWNLOAD:
            if(playlist != null) {
                AudioItem item1 = playlist.getItem(index);

                // Live streams and items that cannot be downloaded are skipped without a message.
                if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    if(audioCache == null) {
                        intent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCache.requestDownload(item1.uri);
                    }
                }
            }
            break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
            if(playlist != null && audioCache != null) {
                AudioItem item1 = playlist.getItem(index);

                if(item1 != null)
                    audioCache.cancelDownload(item1.uri);
            }
            break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_STREAM:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is the current track of the playlist the service
        // is playing.
        case MENU_GROUP_PAUSE:
            if(audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case MENU_GROUP_STOP:
            if(audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Clearing stops playback when the row is the current track of the playing playlist, and
        // resets its saved progress to 0 when a cache is bound; the list is redrawn only if
        // something changed.
        case MENU_GROUP_CLEAR:
            if(audioService != null && playlist != null) {
                boolean changed = false;

                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();

                    if(audioCache != null)
                        audioCache.setItemProgress(playlist.getItemUri(index), 0);

                    changed = true;
                } else if(audioCache != null) {
                    audioCache.setItemProgress(playlist.getItemUri(index), 0);
                    changed = true;
                }

                if(changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // With the cache bound the file is deleted directly, otherwise a DELETE intent is sent to
        // the cache service.
        case MENU_GROUP_DELETE:
            if(playlist != null) {
                AudioItem item1 = playlist.getItem(index);

                if(item1 != null) {
                    if(audioCache == null) {
                        intent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item1.uri);
                        startService(intent);
                    } else {
                        audioCache.deleteCacheFile(item1.uri);
                    }
                }
            }
            break;

		default:
			return super.onContextItemSelected(item);
		}

        // Every known group reports the item as handled, even when a check above stopped the
        // action.
        return true;
	}// onContextItemSelected

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();

        // Saving here keeps the list position and current track even when the activity is not
        // stopped afterwards.
        saveScroll();
        retainingConfig = false;
	}// onPause

    /**
     * On return to the activity the manager's recorded status is followed: EXPANDED builds the
     * playlist again and SAVED reloads it with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio100047_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
	        else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
	        }
		}
	}// onRestart

    /**
     * Reads the player type, binds the audio service with a START intent unless a bind is done or
     * in flight, binds the cache service, registers the three receivers once each with the local
     * broadcast manager, and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!audioBound && !audioBinding)) {
            // Bind to the audio service.
            audioBinding = true;

            Intent intent = new Intent("com.ixlevan.usarock.audio.action.START", null, Radio100047.this, AudioService.class);
            intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if( audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

	    if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usarock.Radio100047.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, filter);
            }
	    }

        updateNowPlaying();
    }// onStart

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync, unbinds
     * both services, unregisters the receivers, stops the blinker and updater, and drops cached
     * views so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

	    if (playlistExpandable) {
		    if (!Radio100047_PlaylistManager.isSaving(this)) {
			    savePlaylist();
		    }
	    }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

	    // audioBinding is included so a bind still in flight is also undone.
	    if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
		    audioBinding = false;
	    }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

	    if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
	    }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The position updater and the blinker start again from onStart and the service connection.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

	    // Dropping titleView makes the next updateNowPlaying write the title again.
	    titleView = null;
	    seekBar = null;

        hideRefreshProgress();
    }// onStop

    /**
     * The playlist is published through the manager's static current playlist before SAVE is sent,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlevan.usarock.Radio100047.PlaylistManager.action.SAVE", null,
                              this, Radio100047_PlaylistManager.class);

        i.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio100047_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause sets it back to
		// false.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog contents, the status text and the refresh flags; the
     * description's scroll position is read from the live dialog view only while the dialog is
     * showing.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}// onSaveInstanceState

    @Override
	public void onDestroy() {
    	// A fetch still running would report to a finished activity, so it is cancelled and the
    	// item dropped.
    	if(trackInfoTask != null){
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
    	}

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
	}// onDestroy

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index.
     */
    private void saveScroll() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if(editor != null) {
                    editor.putInt(KEY_LIST_POSITION, index);

                    if(playlist != null) {
                        editor.putString(KEY_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }// saveScroll

    /**
     * Scrolls to the stored row, or to the top when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if(settings != null) {
            int index = settings.getInt(KEY_LIST_POSITION, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }// restoreScroll

	/**
	 * Play, pause and stop go to the service as intents. Previous and next go through the service
	 * while it plays this playlist; otherwise they only move the playlist's own index and redraw
	 * the rows.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null) {
			return;
		}

		int id = view.getId();

		if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio100047.this, audioService.getClass());
                // Play starts at the playlist's current index, or at 0 when there is no playlist.
                intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
		} else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio100047.this, audioService.getClass());

                startService(intent);
            }
		} else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio100047.this, audioService.getClass());

                startService(intent);
            }
        } else if(id == R.id.prev) {
            if(isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio100047.this, audioService.getClass());

                startService(intent);
            } else if(playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio100047.this, audioService.getClass());

                startService(intent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the new state
			// in a Toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
			// playlist or mode counts as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF);

			switch (mode) {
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
	}// onClick

    /**
     * The progress dialog's cancel stops the running fetch and forgets its item. The info dialog's
     * OK and cancel both clear showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_GETTING_STREAM_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }// onCreateDialog

    /**
     * For the info dialog, fills each section from its trackInfo field, showing heading, line and
     * text when the field is non-empty and hiding all three otherwise. For the progress dialog,
     * starts the fetch for trackInfoItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if ( !showingTrackInfo ||
                     trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if(albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if(albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if(yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if(yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if(descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The view is not laid out yet when the dialog is prepared, so the saved
                        // scroll offset is applied in a posted runnable.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The view isn't laid out yet, so restore the scroll position afterwards.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                } else {
                    if(descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if(descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if(descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                break;

	        case DIALOG_GETTING_STREAM_INFO:
		        // Live streams fetch their stream status unless their uri equals lastBadHtml, in
		        // which case the dialog shows only title and description. Other items read their
		        // tags from an asset or a remote uri. Each path reports to a listener that ends in
		        // showTrackInfo.
		        final AudioItem item = trackInfoItem;

		        if (item != null) {
		            if(item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

		                    RemoteTrackInfoTask.ResultListener listener = new Radio100047StreamStatusListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoCallback listener = new Radio100047TrackInfoCallback(this, item);

                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String asset = item.uri;
                                // The asset path is the folder plus the uri; example: folder
                                // "Radio100047/radio_playlist_3" and uri "a.mp3" give
                                // "Radio100047/radio_playlist_3/a.mp3". An empty folder leaves the
                                // uri alone.
                                String folder = (playlist != null ? playlist.folder : "Radio100047/radio_playlist_3");

                                if(folder != null && !"".equals(folder))
                                    asset = folder + "/" + asset;

                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if(handler != null) {
                                    handler.post(new Radio100047ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if(handler != null) {
                    // With no item to fetch, an error runnable is posted to the handler.
                    handler.post(new Radio100047TrackInfoErrorRunnable(this));
                }

				break;

            default:
                break;
        }// id
    }// onPrepareDialog

}// Radio100047
