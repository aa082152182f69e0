/*
 * Runs a radio screen that shows a playlist of audio items in a RecyclerView and controls playback
 * by sending intents to AudioService. It mirrors that service's state back into the title text,
 * time text, seek bar and play/pause buttons. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop saves, cancels, unbinds and unregisters in
 * turn. Loading, expanding and saving the playlist are handed to Radio100078_PlaylistManager as
 * service intents, and the results come back as broadcasts that replace the playlist field and
 * attach it to the audio service. After the cache service connects, CacheSyncTask brings each
 * item's cache state in line with the files and the player on a background thread. Per-item
 * actions such as track info, sharing, downloading and setting a ringtone arrive through the
 * context menu and managed dialogs 2 and 3, and some pass through permission prompts first.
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

///////////////////////////////////////////////////////////////////////////////
// Radio100078 class
///////////////////////////////////////////////////////////////////////////////

public class Radio100078 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    //=========================================================================
    // Internal classes
    //=========================================================================
    
    //-------------------------------------------------------------------------
    // AudioServiceReceiver class
    //-------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns AudioService broadcasts into UI updates. The action string picks the branch, and
         * every branch writes to the title, time text, seek bar, buttons or list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // playback from another playlist never changes this screen's title, time or buttons.
            if (!isPlaylistActive())
                return;
            
            // A state change sets the buttons, stops or starts the blinking time text and resets
            // progress. After the switch, each state ends by redrawing the list rows.
            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                    "com.ixlevan.usarock.extra.STATE");
                
                int playerType = intent.getIntExtra(
                    "com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must be the exact name of a PlaybackState constant. Enum valueOf
                // throws for an unknown name and for a missing (null) one.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before the first position arrives, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        updatePlayPauseButtons(true);
                        
                        // The blinker may have left the time text invisible during a pause, so
                        // each non-paused state stops it and forces the view visible again.
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setTimeText("0:00");
                        
                        break;
                    
                    // onStop nulls seekBar, so a Stopped broadcast that arrives first after a
                    // restart looks the view up again before it resets it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked only when it isn't already the no_track message, so
                        // "no track" stays on screen once it has been shown.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        
                        break;
                    
                    // updateNowPlayingUi refreshes the title and time and restarts the one-second
                    // progress updater while the service reports playing.
                    case Playing:
                        updateNowPlayingUi();
                        
                        updatePlayPauseButtons(true);
                        
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                    
                    // Paused shows the play button and starts blinking the time text. The blinking
                    // continues until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (titleBlinker != null)
                            titleBlinker.start();
                        
                        break;
                    
                    default:
                        break;
                }
                
                // Row visuals depend on the playback state, so the whole adapter is redrawn after
                // every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text both take the raw SEEK_POSITION, which defaults
                // to 0 when the extra is missing. Without a seek bar, only the text updates.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra(
                        "com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text is blanked instead
                // when the service is stopped and the title isn't no_track, so a stopped player
                // doesn't show a stale track name.
                String text = intent.getStringExtra(
                    "com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");
                
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                
                setTrackTitle(text);
            }
            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message leaves the
                // title as it was.
                String text = intent.getStringExtra(
                    "com.ixlevan.usarock.extra.ERROR_MESSAGE");
                
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    // AudioCacheServiceReceiver class
    //-------------------------------------------------------------------------
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    //-------------------------------------------------------------------------
    // SetRingtoneReceiver class
    //-------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    //-------------------------------------------------------------------------
    // PlaylistManagerReceiver class
    //-------------------------------------------------------------------------
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes results from Radio100078_PlaylistManager and installs the loaded or expanded
         * playlist as this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous playlist. It is true when the service has no playlist
                // or holds that same one.
                boolean attachMediaControl =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                
                // The installed playlist always gets repeat OFF and the shuffle mode saved in
                // preferences, whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                // The manager hands over its result through a static field rather than the intent.
                // A null result leaves the current playlist in place.
                Playlist loadedPlaylist =
                    Radio100078_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Hand the loaded playlist to the audio service
                    attachPlaylistToService(playlist);
                    
                    // refreshList binds the new playlist to the adapter and may start a pending
                    // auto-play, so it runs after the playlist is attached to the service.
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // When the service held nothing or the old playlist, it is given the new
                    // instance again, so media controls act on the object the list shows.
                    if (attachMediaControl) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlayingUi();
                    
                    // After a load, a paused attached player keeps the time text blinking, as it
                    // would after a Paused broadcast.
                    if ((audioService != null) && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // A failed load falls through to expansion in the branch above. The expanded
                // result is installed like a loaded one but not saved here, because the expand
                // request asks the manager to save after expanding. This branch also ends the
                // refresh animation.
                boolean attachMediaControl =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist loadedPlaylist =
                    Radio100078_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Hand the expanded playlist to the audio service
                    attachPlaylistToService(playlist);
                    
                    refreshList();
                    
                    if (attachMediaControl) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // The refresh animation stops even when no playlist came back, so the spinner
                // never stays on after an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
                // acted on: it stops the refresh animation started by expandPlaylist.
                String statusString = intent.getStringExtra(
                    "com.ixlevan.usarock.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    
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
     * Walks every playlist item on a background thread and updates its cache flag and state
     * through the cache service. It returns whether any row needs redrawing, and onPostExecute
     * redraws on the main thread. Before execute, the creator must set activity, because
     * doInBackground reads the cache service through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        //---------------------------------------------------------------------
        // Private member data
        //---------------------------------------------------------------------
        
        Radio100078 activity;
        
        // Taken on the main thread when the task is created, as the main thread may replace or
        // clear the activity's fields while the pass runs.
        final Playlist syncPlaylist = playlist;
        final AudioService syncService = audioService;
        
        //---------------------------------------------------------------------
        // Implementation
        //---------------------------------------------------------------------

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any change to an item's flag or state. It becomes the task's result, and a
            // true result triggers one adapter redraw.
            boolean updateRequested = false;
            
            // Needs both the playlist snapshot and a bound cache service, otherwise no item is
            // touched and false is returned.
            if ((syncPlaylist != null) && (activity.cacheService != null)) {
                // Bring the cache state of each playlist item in line with the
                // files on disk and the state of the audio service.
                boolean networkConnected = NetworkState.isStorageReady();
                // Queued downloads are requested only when this is true. The file checks are gated
                // separately by NetworkState.isStorageReady().
                boolean networkAvailable = NetworkState.isAvailable();
                
                // With a service, the pass also reflects which item is playing, streaming or
                // paused. Without one, only cache files are reconciled.
                if (syncService != null) {
                    // attached is true when the service is playing this same playlist. Otherwise
                    // each item is compared with AudioItem.empty() instead of the service's
                    // current item.
                    boolean attached =
                        syncPlaylist.isSameAs(
                        syncService.getPlaylist());
                    
                    AudioItem currentServiceItem =
                        attached ? syncService.getCurrentItem() :
                        AudioItem.empty();
                    
                    // The size is read once. Items are fetched by index on each step, and null
                    // entries are skipped.
                    int itemCount = syncPlaylist.size();
                    
                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        // onStop cancels the task, and this check ends the walk at the next item
                        // instead of finishing the whole list.
                        if (isCancelled())
                            break;
                        
                        AudioItem item = syncPlaylist.getItem(itemIndex);
                        
                        if (item == null)
                            continue;
                        
                        String itemURI = item.uri;
                        
                        boolean itemEqualsServiceItem = item.isSameAs(
                            currentServiceItem);
                        
                        // Only items the cache service reports as downloaded have their file
                        // checked or their queued or playing state updated.
                        if (activity.cacheService.isDownloaded(itemURI)) {
                            CacheItem cacheItem =
                                activity.cacheService.getCacheItem(itemURI);
                            
                            // A flagged item whose file is gone, or whose storage isn't ready,
                            // loses its flag. A flagged item whose file is present is left
                            // unchanged.
                            if (cacheItem.flagged) {
                                boolean fileAvailable = networkConnected &&
                                    activity.cachedFileExists(cacheItem.fileName);
                                
                                if (!fileAvailable) {
                                    activity.cacheService.setItemFlag(
                                        itemURI, false);
                                    
                                    updateRequested = true;
                                }
                            }
                            else {
                                // An unflagged DOWNLOADED item is flagged if its file exists. If
                                // the file is missing, it is reset to NONE. Either way the row is
                                // redrawn.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = networkConnected &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                    
                                    if (fileAvailable)
                                        activity.cacheService.setItemFlag(itemURI, true);
                                    else
                                        // The cached file is missing
                                        activity.cacheService.setItemStatus(itemURI,
                                            CacheItem.CacheState.NONE);
                                    
                                    updateRequested = true;
                                }
                            }
                            
                            CacheItem.CacheState itemStatus = cacheItem.state;
                            
                            // A QUEUED item is asked for download only while the network is
                            // available, and only when it is downloadable and not a live stream.
                            if (networkAvailable && (itemStatus == CacheItem.CacheState.QUEUED)) {
                                // Download queued items
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.requestDownload(item.uri);
                            }
                            else if ((itemStatus == CacheItem.CacheState.PLAYING) ||
                                (itemStatus == CacheItem.CacheState.STREAMING)) {
                                // Any other item still marked PLAYING or STREAMING is reset to
                                // STOPPED. This covers items in an unattached playlist and items
                                // the service isn't currently on.
                                if (!attached || !itemEqualsServiceItem) {
                                    // Set items not in the service's playlist or not
                                    // currently playing to STOPPED.
                                    activity.cacheService.setItemStatus(itemURI,
                                        CacheItem.CacheState.STOPPED);
                                    
                                    updateRequested = true;
                                }
                            }
                        }
                        
                        // The service's current item gets STREAMING, PLAYING or PAUSED to match
                        // the service. In any other service state the loop moves on without
                        // requesting a redraw.
                        if (attached && itemEqualsServiceItem) {
                            // This item is currently playing
                            if (syncService.isPlaying()) {
                                if (syncService.isStreaming()) {
                                    // Streaming
                                    activity.cacheService.setItemStatus(itemURI,
                                        CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    // Not streaming
                                    activity.cacheService.setItemStatus(itemURI,
                                        CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (syncService.isPaused()) {
                                activity.cacheService.setItemStatus(itemURI,
                                    CacheItem.CacheState.PAUSED);
                            }
                            else
                                continue;
                            
                            updateRequested = true;
                        }
                    }
                }
                else {
                    // Without a service, the playing states are left as they are, and only the
                    // flag and file reconciliation from the branch above runs.
                    int itemCount =
                        syncPlaylist.size();
                    
                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        if (isCancelled())
                            break;
                        
                        AudioItem item =
                            syncPlaylist.getItem(itemIndex);
                        
                        if (item == null)
                            continue;
                        
                        String itemURI = item.uri;
                        
                        if (activity.cacheService.isDownloaded(itemURI)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemURI);
                            
                            // Flagged with its file present means nothing changed, so the item is
                            // skipped without requesting a redraw.
                            if (cacheItem.flagged) {
                                boolean fileAvailable = (networkConnected) &&
                                    activity.cachedFileExists(cacheItem.fileName);
                                
                                if (fileAvailable)
                                    continue;
                                
                                activity.cacheService.setItemFlag(itemURI, false);
                            }
                            else {
                                // Unflagged items that aren't DOWNLOADED are left alone. Only they
                                // and missing-file cases reach the redraw request below.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                
                                boolean fileAvailable = (networkConnected) &&
                                    activity.cachedFileExists(cacheItem.fileName);
                                
                                if (fileAvailable)
                                    activity.cacheService.setItemFlag(itemURI, true);
                                else
                                    // The cached file is missing
                                    activity.cacheService.setItemStatus(itemURI,
                                        CacheItem.CacheState.NONE);
                            }
                            
                            updateRequested = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service =
                    activity.cacheService;
            }
            
            // Boxed so that onPostExecute can cast the generic result back to Boolean.
            return Boolean.valueOf(updateRequested);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;

            // A cancelled task never redraws, so a task cancelled in onStop doesn't touch views
            // afterwards.
            if (isCancelled())
                return;

            // notifyDataSetChanged must run on the main thread, which is why the redraw happens
            // here and not in doInBackground.
            if (booleanResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    //=========================================================================
    // Private member data
    //=========================================================================
    
    private static boolean defaultEnabled = true;
    
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    
    /**
     * -1 means no icon style was chosen yet. onCreate replaces it with DefaultTitles' default
     * index, which the share fallbacks use.
     */
    int iconStyle = -1;
    
    // Pending requests
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType the playlist index, while a permission prompt is open. -1 in both means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    
    // Current settings
    private PlayerType playerType = PlayerType.STREAM;
    
    // A reusable Toast for displaying short messages
    private Toast toast = null;
    
    /**
     * The last text given to setTrackTitle. It is saved in onSaveInstanceState and compared with
     * no_track to decide when to blank the title.
     */
    private String statusText;
    
    /**
     * Set from the toolbar image's primary swatch and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    
    /**
     * Tints the play, pause and stop icons and the title and time text. applyToolbarColor replaces
     * this default.
     */
    private int textColor = 0xdfffffff;
    
    private int secondaryColor = 0xdfffffff;
    
    /**
     * serviceBound is set on connection. bindRequested is set as soon as bindService is called, so
     * onStart never binds twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the item context
     * menu and their handlers. shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * The visibility the blinker applies on its next tick. It flips after each tick.
     */
    private boolean titleBlinkOn = false;
    
    /**
     * Each time the runnable runs, it shows or hides the time text and flips titleBlinkOn. The
     * runnable does nothing while the view is null.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                    titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    
    /**
     * Reads the service position and shows it in the seek bar and time text. It reposts itself one
     * second later only while the service is playing, so it stops after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            
            // When the seek bar exists, the next tick is posted on it. When it doesn't, the next
            // tick is posted on the time view, which onStop clears with removeCallbacks.
            if (seekBar != null) {
                // getPosition returns -1 when there is no position. The time text then shows 0:00
                // instead of a formatted value.
                int position = audioService.getPosition();
                
                if (position != -1) {
                    seekBar.setProgress(position);
                    
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    
                    setTimeText("0:00");
                }

                // Schedule next update
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText( "0:00" );
                }

                // Schedule next update

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };
    
    /**
     * Created with the activity on the main thread. It posts dialog and track-info work back to
     * that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Read once in onCreate from the default display. It is -1 when no display is returned.
     */
    private int displayRotation = -1;
    
    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Adopts the bound service, restores blinking for a paused attached player and reconciles
        // playlists. It then runs any pending auto-play once and clears the pending request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference. The checks below allow that
            // reference to come back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            updateNowPlayingUi();
            
            if ((audioService != null) && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist =
                    audioService.getPlaylist();

                Playlist currentPlaylist = playlist;
                
                // A non-empty service playlist that is the same as ours replaces the local
                // instance, so the list shows the service's current state. An empty or null one is
                // replaced by our playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (currentPlaylist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        
                        audioService.playerType = 3;
                        
                        audioService.setAutoStart( false );
                        
                        PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (plistAdapter != null)
                            plistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    
                    audioService.playerType = 3;
                    
                    audioService.setAutoStart(false);
                }
                
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. A paused attached player is left alone, so a rebind doesn't restart a
                // track the user paused.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                
                // An AutoPlayTrack index from the launch intent takes priority over the default of
                // track 0. Both requests are cleared after one attempt, whether or not playback
                // started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Switches the cache service to the shared audio_cache.dat before merging this
            // screen's own cache file into it. The sync task then starts against the merged state.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100078_cache.dat");
            // A fresh task is needed for each connection, because an AsyncTask runs only once.
            // activity must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100078.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheLoader is cleared with the binding flag.
            cacheLoader = null;
        }
    };
    
    /**
     * autoPlayPending asks for track 0 once both the service and the playlist are ready.
     * autoPlayTrack (≥0) asks for a specific index, and -1 means none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    
    // Handle Song Information
    
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    
    /**
     * Filled by showTrackInfo and shown by dialog 2. These strings and trackInfoScrollY survive
     * recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * The item whose info dialog 3 is fetching. It is saved in the bundle, so a recreated activity
     * reloads the playlist fresh and restarts the fetch.
     */
    AudioItem pendingItem;
    
    /**
     * The running info task. Cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    
    /**
     * Compared against a stream URI by differsFromLastHtml to decide whether a live stream's
     * status is fetched again.
     */
    volatile String lastBadHtml;
    
    // Activity data
    private Playlist playlist;

    // Need these to determine if we need to expand and save the playlist
    private boolean playlistExpandable;
    
    /**
     * Set on connection and cleared only in onDestroy. Most handlers check it for null before
     * sending a service intent.
     */
    private AudioService audioService;
    /**
     * Set from bindService's result in onStart, set again on connection, and cleared on disconnect
     * or unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private PlaylistLoader cacheLoader;

    // Cache synchronization
    private CacheSyncTask cacheSyncTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Carries all three receivers. Only broadcasts sent in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressWhenReady;
    /**
     * Null when the menu hasn't been built yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    
    // Layouts
    
    // Audio list
    protected RecyclerView recyclerView;
    /**
     * Shared with restoreListPosition and saveListPosition to scroll and read the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    
    // Current song
    private TextView trackTitleView;
    /**
     * Looked up lazily in setTimeText and used as the blinker target and the progress updater's
     * fallback host.
     */
    private TextView timeCurrentView;

    /**
     * Nulled in onStop and looked up again by the Stopped branch of the receiver.
     */
    private SeekBar seekBar;

    /**
     * Looked up in onCreate or lazily in updatePlayPauseButtons. They stay null when the layout
     * has no such buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    //=========================================================================
    // Protected member overrides
    //=========================================================================
    
    // Subclasses override this to tell the base class if they want to handle
    // a custom color scheme.
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Turn off, so we can handle this
        return false;
    }
    
    /**
     * -1 in either argument means that swatch isn't available. The primary swatch colours the
     * controls bar, and the accent becomes the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch,
        int accentSwatch) {

        int toolbarTextColor = -1;

        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;

            LinearLayout musicControls = (LinearLayout)
                findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(
                    toolbarColor);
        }

        if (accentSwatch != -1) {
            toolbarTextColor = accentSwatch;
        }

        // With -1, applyToolbarColor falls back to the toolbar theme's text colour.
        applyToolbarColor(toolbarTextColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onDelayedAdLoad() {
        
        // Load the ads into the content ad layout
        
        super.onDelayedAdLoad();

        // Loads the ad into the content ad layout after the base class's delayed load.
        AdHelper.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent activity can be reached, with "material" as the
        // style argument.
        return parentChecker.isReachable(
            this,
            "material"
        );
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100078_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(
            R.array.activity_000_classes
        );
    }
    
    // Called when the user is leaving the activity but the activity isn't
    // stopping immediately.
    @Override
    protected void onUserLeaveHint() {
    }
    
    //=========================================================================
    // Public member overrides
    //=========================================================================
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent intent) {
        
        // Request code 50 is the return from the system write-settings screen. If the permission
        // is now granted and a request is pending, it moves on to the storage step. Otherwise the
        // pending request is dropped.
        if ( requestCode == 50 ) {
            if ( canWriteSettings( ) ) {
                if ( ( pendingRequestCode != -1 ) &&
                    ( pendingRequestType != -1 ) ) {
                    requestStoragePermissionAndSetSound(
                        pendingRequestCode, pendingRequestType );
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        
        // The base class always sees the result too, including for request codes this method
        // doesn't handle.
        super.onActivityResult( requestCode, resultCode, intent );
    }
    
    @Override
    public void onBackPressed( ) {
        super.onBackPressed( );
    }
    
    // Called when the user presses a button
    @Override
    public void onClick(View view) {
        // Routes the transport buttons to service intents. When the service isn't playing this
        // playlist, prev and next only move the local selection.
        if (view != null) {
            int viewId = view.getId();
            
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play attaches this playlist and starts at its current index. For example,
                    // with index 4 selected, TRACK_INDEX is 4. With no playlist, TRACK_INDEX is 0.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    
                    Intent intent = new Intent( audioService.getPlayAction( ), null,
                        this, audioService.getClass( ) );
                    
                    int trackIndex = 0;
                    
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex( );
                    }
                    
                    intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 3);
                    
                    startService( intent );

                    getAnalyticsEvent( );
                    getActivityTitleForAnalytics( );
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent( audioService.getPauseAction( ), null,
                        this, audioService.getClass( ) );
                    
                    startService( intent );
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent( audioService.getStopAction( ), null,
                        this, audioService.getClass( ) );
                    
                    startService( intent );
                }
            }
            else if ( viewId == R.id.prev ) {
                // When attached, the service moves to the previous track itself. Otherwise the
                // local selection moves and the list is redrawn, so the next Play starts there.
                if ( isPlaylistActive( ) ) {
                    Intent intent = new Intent( audioService.getPreviousAction( ), null,
                        this, audioService.getClass( ) );
                    
                    startService( intent );
                }
                else {
                    if (playlist != null) {
                        playlist.previous( );
                        
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter( );
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show( );
                    }
                }
            }
            else if ( viewId == R.id.next ) {
                // Next follows the same split as prev. The local advance uses the MANUAL reason.
                if ( isPlaylistActive( ) ) {
                    Intent intent = new Intent( audioService.getNextAction( ), null,
                        this, audioService.getClass( ) );
                    
                    startService( intent );
                }
                else {
                    if (playlist != null) {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter( );
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show( );
                    }
                }
            }
            else if ( viewId == R.id.indicator_shuffle ) {
                // Toggles between SEQUENTIAL and SHUFFLE from the saved mode, and toasts the new
                // state.
                if ( getPlaylistMode( ) == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat ) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or missing mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode =
                    ( ( playlist != null ) && ( playlist.repeatMode != null ) ) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch ( currentRepeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                        break;
                    
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }
    
    // Called when a context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu group names the action and the item id is the playlist index, as set by
        // onCreateItemContextMenu. Id -1 goes to the base class.
        int itemId = menuItem.getItemId();
        
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // "Set as ringtone" selected
                case 1: {
                    // Setting a sound needs write-settings first. When it is already granted, the
                    // storage permission step runs next. Otherwise the settings prompt runs, and
                    // its result resumes the flow in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings( ))
                            requestStoragePermissionAndSetSound( 1, itemId );
                        else
                            requestWriteSettingsPermission( 1, itemId );
                    }
                    break;
                }
                
                // "Set as notification sound" selected
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings( ))
                            requestStoragePermissionAndSetSound( 2, itemId );
                        else
                            requestWriteSettingsPermission( 2, itemId );
                    }
                    break;
                }
                
                // "Set as alarm sound" selected
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings( ))
                            requestStoragePermissionAndSetSound( 3, itemId );
                        else
                            requestWriteSettingsPermission( 3, itemId );
                    }
                    break;
                }
                
                // "Share this track" selected
                case 4: {
                    // Shares buildShareText for the chosen item as plain text. When that text is
                    // empty, it falls back to "listening to" with the default title.
                    if (shareEnabled) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem item =
                                playlist.getItem(itemId);
                            
                            if (item != null) {
                                String text = buildShareText(item);
                                
                                if (text.length() == 0) {
                                    String defaultTitle = DefaultTitles.getTitle(this, iconStyle);

                                    text = getString(R.string.listening_to,
                                        defaultTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        
                        if (intent != null)
                            startActivity( intent );
                    }
                    break;
                }
                
                // "Track info" selected
                case 6: {
                    // Stores the item and opens progress dialog 3. onPrepareDialog then starts the
                    // fetch that fills dialog 2.
                    if (playlist != null) {
                        AudioItem item =
                            playlist.getItem(itemId);
                        
                        if (item != null) {
                            pendingItem = item;
                            
                            showDialog( 3 );
                        }
                    }
                    
                    break;
                }
                // Groups 11–19 are handled here. Any other group goes to the base class.
                default: {
                    switch (menuItem.getGroupId()) {
                        // "Play track" selected
                        case 11: {
                            if (playlist != null) {
                                AudioItem item =
                                    playlist.getItem(itemId);
                                
                                if (item != null) {
                                    // Only downloadable, non-live items are played this way. A
                                    // service PendingIntent carrying the track index, playlist id,
                                    // manager prefix and title is handed to the cache service,
                                    // which is asked to download the item and fire that intent.
                                    if (item.isDownloadable( ) && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(). Otherwise PendingIntents that
                                        // differ only in extras would share one entry and
                                        // overwrite each other.
                                        int requestCode =
                                            RequestCodes.next();
                                        
                                        String title = item.title;
                                        
                                        Intent playbackIntent =
                                            new Intent("com.ixlevan.usarock.audio.action.PLAY",
                                            null, this, AudioService.class)
                                                .putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", itemId);
                                        
                                        playbackIntent.putExtra(
                                            "com.ixlevan.usarock.extra.PLAYER_TYPE",
                                            3 );
                                        
                                        if (playlist != null)
                                            playbackIntent.putExtra(
                                                "com.ixlevan.usarock.extra.PLAYLIST_ID",
                                                playlist.id);

                                        playbackIntent.putExtra(
                                            "com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio100078_PlaylistManager.getPrefix( ) );
                                        
                                        if ((title != null) &&
                                            !title.isEmpty( )) {
                                            playbackIntent.putExtra(
                                                "com.ixlevan.usarock.extra.TITLE",
                                                title );
                                        }
                                        
                                        // A second PendingIntent that loads the saved playlist
                                        // JSON travels with the play intent.
                                        Intent loadIntent = Radio100078_PlaylistManager.createLoadIntent(this,
                                            "Radio100078_playlist.json");
                                        
                                        PendingIntent loadServiceIntent =  PendingIntent.getService(
                                            this,
                                            RequestCodes.next( ),
                                            loadIntent,
                                            0);
                                        
                                        playbackIntent.putExtra(
                                            "com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT",
                                            loadServiceIntent);
                                        
                                        PendingIntent playIntent =
                                            PendingIntent.getService(
                                            this, requestCode,
                                            playbackIntent, 0 );
                                        
                                        if (playIntent != null) {
                                            // A bound cache service is called directly. Without
                                            // one, the same download with auto-play is requested
                                            // by starting AudioCacheService with the DOWNLOAD
                                            // action.
                                            if (cacheService != null) {
                                                cacheService.download(
                                                    item.uri, false,
                                                    true, playIntent );
                                            }
                                            else {
                                                Intent intent =
                                                    new Intent(
                                                    "com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext( ),
                                                    AudioCacheService.class );
                                                
                                                intent.putExtra(
                                                    "com.ixlevan.usarock.extra.FROM_URI",
                                                    item.uri );

                                                intent.putExtra(
                                                    "com.ixlevan.usarock.extra.AUTOPLAY",
                                                    true );

                                                intent.putExtra(
                                                    "com.ixlevan.usarock.extra.AUTOPLAY_INTENT",
                                                    playIntent );
                                                
                                                startService( intent );
                                            }
                                            
                                            getAnalyticsEvent( );
                                            getActivityTitleForAnalytics( );
                                        }
                                        else {
                                            Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                                }
                            }
                            
                            break;
                        }
                        
                        // "Download track" selected
                        case 12: {
                            // Download without auto-play. Live streams and non-downloadable items
                            // are ignored.
                            if (playlist != null) {
                                AudioItem item =
                                    playlist.getItem(itemId);
                                
                                if (item != null) {
                                    if (item.isDownloadable( ) && !item.type.isLiveStream()) {
                                        if (cacheService == null) {
                                            Intent intent =
                                                new Intent(
                                                "com.ixlevan.usarock.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext( ),
                                                AudioCacheService.class )
                                                    .putExtra(
                                                    "com.ixlevan.usarock.extra.FROM_URI",
                                                    item.uri)
                                                    .putExtra(
                                                    "com.ixlevan.usarock.extra.AUTOPLAY",
                                                    false );
                                            
                                            startService( intent );
                                        }
                                        else
                                            cacheService.requestDownload(item.uri);
                                    }
                                }
                            }
                            
                            break;
                        }
                        
                        // "Cancel download" selected
                        case 13: {
                            // Cancelling needs a bound cache service. Without one, nothing
                            // happens.
                            if (playlist != null) {
                                if (cacheService != null) {
                                    AudioItem item =
                                        playlist.getItem(itemId);
                                    
                                    if (item != null) {
                                        cacheService.cancelDownload(item.uri);
                                    }
                                }
                            }
                            
                            break;
                        }
                        
                        // "Play item" selected
                        case 14:
                        // Groups 14 and 15 both play the item at the selected index through
                        // playTrack.
                        case 15: {
                            playTrack(itemId);
                            
                            getAnalyticsEvent( );
                            getActivityTitleForAnalytics( );
                            
                            break;
                        }
                        
                        // "Pause" selected
                        case 16: {
                            // Pause acts only when the service holds this playlist and the
                            // selected row is its current index. Pausing any other row does
                            // nothing.
                            if ((audioService != null) && (playlist != null)) {
                                boolean attached = playlist.isSameAs(
                                    audioService.getPlaylist());
                                
                                attached = attached && playlist.isCurrentIndex(itemId);
                                
                                if (attached) {
                                    audioService.playerType = 3;
                                    
                                    audioService.setAutoStart(false);
                                    
                                    Intent intent = new Intent( audioService.getPauseAction( ),
                                        null, this, audioService.getClass( ) );
                                    
                                    startService( intent );
                                }
                            }
                            
                            break;
                        }
                        
                        // "Stop" selected
                        case 17: {
                            // Stop uses the same attached-and-current check as pause.
                            if ((audioService != null) && (playlist != null)) {
                                boolean attached = playlist.isSameAs(
                                    audioService.getPlaylist());
                                
                                attached = attached && playlist.isCurrentIndex(itemId);
                                
                                if (attached) {
                                    audioService.playerType = 3;
                                    
                                    audioService.setAutoStart(false);
                                    
                                    Intent intent = new Intent( audioService.getStopAction( ),
                                        null, this, audioService.getClass( ) );
                                    
                                    startService( intent );
                                }
                            }
                            
                            break;
                        }
                        
                        // "Reset progress" selected
                        case 18: {
                            // For the current attached item, playback stops before the saved
                            // progress is set to 0. For any other item, only the progress is
                            // reset, and that needs the cache service. The list is redrawn only
                            // when something changed.
                            if ((audioService != null) && (playlist != null)) {
                                boolean handled = false;
                                
                                boolean attached = playlist.isSameAs(
                                    audioService.getPlaylist());
                                
                                attached = attached && playlist.isCurrentIndex(itemId);
                                
                                if (attached) {
                                    audioService.playerType = 3;
                                    
                                    audioService.setAutoStart(false);
                                    
                                    audioService.stopPlayback( );
                                    
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    }
                                    
                                    handled = true;
                                }
                                else {
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        
                                        handled = true;
                                    }
                                }
                                
                                if (handled) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                                    
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged( );
                                    }
                                }
                            }
                            
                            break;
                        }
                        
                        // "Delete track" selected
                        case 19: {
                            // Deletes the cached file, directly through the bound cache service or
                            // with a DELETE intent when unbound.
                            if (playlist != null) {
                                AudioItem item =
                                    playlist.getItem(itemId);
                                
                                if (item != null) {
                                    if (cacheService == null) {
                                        Intent intent = new Intent(
                                            "com.ixlevan.usarock.AudioCache.action.DELETE",
                                            null, getApplicationContext( ),
                                            AudioCacheService.class );
                                        
                                        intent.putExtra(
                                            "com.ixlevan.usarock.extra.FROM_URI",
                                            item.uri );
                                        
                                        startService( intent );
                                    }
                                    else
                                        cacheService.deleteCacheFile(item.uri);
                                }
                            }
                            
                            break;
                        }
                        
                        default:
                            // An unknown group inside the default branch goes to the base class.
                            // Every handled group returns true.
                            return super.onContextItemSelected( menuItem );
                    }
                    
                    break;
                }
            }
            
            return true;
        }
        
        return super.onContextItemSelected( menuItem );
    }
    
    // Called when the activity's user interface is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100078_activity_title);

        // The controls stub inflates radio_controls. With inflated id -1 (View.NO_ID), the
        // inflated view keeps its own id, so lookups of play, pause and stop still work. A failed
        // inflate hides the stub.
        ViewStub musicControlsStub =
            (ViewStub) findViewById(
                R.id.music_controls);

        if (musicControlsStub != null) {
            //noinspection ResourceType
            musicControlsStub.setLayoutResource(
                R.layout.radio_controls);

            musicControlsStub.setInflatedId(-1);

            View controlsView = musicControlsStub.inflate();

            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the Play, Pause, and Stop buttons.  In case they are null
        // because they aren't included in the layout, check that they aren't
        // null before using them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(
                R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(
                R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(
                R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Track list

        recyclerView = (RecyclerView)findViewById(
            R.id.recycler);

        // Row changes don't resize the RecyclerView, so layout can skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconStyle == -1) {
            // Get the default icon style
            iconStyle = DefaultTitles.getDefaultIndex(this);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a recreated activity doesn't auto-play
        // again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start that didn't come from the notification asks to auto-play track 0.
        // refreshList or the service connection consumes the request.
        autoPlayPending =
            (savedInstanceState == null) &&
            !fromNotification;

        boolean needExpand = false;

        // Restores the track-info dialog state, the saved title and the refresh-menu flags kept by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A track-info fetch was pending when the activity was recreated.
            needExpand = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Maximum age of the saved playlist in hours, passed to the manager in milliseconds. 24
        // gives 24·60·60·1000 = 86,400,000 ms. It becomes 0 when track info is showing or pending.
        int cacheFileMaxAgeHours = 24;

        // Load the list of tracks
        if (!Radio100078_PlaylistManager.isLoadingOrExpanding( this )) {
            // Runs only when the manager isn't already loading or expanding, otherwise its pending
            // broadcast will deliver the playlist.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio100078_track_types, R.array.Radio100078_track_files);

            // A non-expandable playlist is built from the resource arrays right here and shown at
            // once, with no manager round trip.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.folder = "Radio100078/radio_playlist_34";

                expander = expander.withResources(this, R.array.Radio100078_track_files, R.array.Radio100078_track_titles, R.array.Radio100078_track_descriptions, R.array.Radio100078_track_types);

                expander.source =
                    Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode =
                    getPlaylistMode( );
                expander.repeatMode =
                    Playlist.RepeatMode.OFF;

                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
            else {
                // An expandable playlist is loaded from its saved JSON asynchronously. The result
                // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers an
                // expansion.
                needRefresh = true;

                if (showingTrackInfo || needExpand)
                    cacheFileMaxAgeHours = 0;

                loadPlaylist(cacheFileMaxAgeHours * 60L * 60L * 1000L);
            }
        }
        else {
            // The manager is busy. On a fresh start, expandability is still computed to decide the
            // refresh item. An ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio100078_track_types, R.array.Radio100078_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio100078_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(
            R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(
            Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Kept as displayRotation. It stays -1 if the window manager returns no display.
            displayRotation = display.getRotation();
        }

        // Applies the theme's text colour to the controls until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }
    
    // Called when the activity manages a dialog
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the spinner shown while the info is fetched.
        // Other ids go to the base class.
        Dialog dialog;
        
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                // OK and cancel both clear showingTrackInfo, so the dialog isn't
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override

                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

                break;
            }
            
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog( this );
                
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                
                // Cancelling the spinner cancels the fetch, drops the pending item and removes the
                // managed dialog.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( pendingTask != null ) {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            
                            pendingItem = null;
                            
                            removeDialog( 3 );
                        }
                    }
                } );
                
                dialog = progressDialog;
                
                break;
            }
            
            default: {
                dialog = super.onCreateDialog( id );
                
                break;
            }
        }
        
        return dialog;
    }
    
    // Called to initialize the options menu
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater( );
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        
        // The share item, when enabled, is always shown as an action with the share icon. When
        // disabled, it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for refreshable playlists. A spinner requested before the
        // menu existed starts as soon as the item is found.
        if (needRefresh) {
            refreshItem =
                menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDestroy() {
        // Cancels the info task and drops the item and service references before the base class
        // tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    // Called when one of the menu items is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch ( item.getItemId( ) ) {
            case R.id.refresh: {
                // Refresh saves the scroll position first, so the expanded list can restore it,
                // then expands the playlist again.
                saveListPosition( );

                expandPlaylist( );
                
                getAnalyticsEvent( );
                getActivityTitleForAnalytics( );

                handled = true;
                
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show( );

                handled = true;

                break;
            }
            
            // Saves SEQUENTIAL without a toast. handled stays false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
                
                setShuffleMode( shuffleMode, null );

                handled = false;
                
                break;
            }
            
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
                
                setShuffleMode(shuffleMode, null);
                
                handled = false;
                
                break;
            }
            
            // The repeat items act only with a playlist and don't toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                    
                    setRepeatMode(repeatMode, null);
                    
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                    
                    setRepeatMode(repeatMode, null);
                    
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                    
                    setRepeatMode(repeatMode, null);
                    
                    handled = true;
                }
                
                break;
            }
            
            // Builds the share text from the service's now-playing text and, for a remote item,
            // its URI. Without a track, it uses the selected playlist item. It falls back to
            // "listening to" with the default title when all of these are empty.
            case R.id.share: {
                String title = "";
                
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    
                    // An empty now-playing text, or the no_track message, adds no "listening to"
                    // prefix. The URI can still be appended on its own.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    
                    AudioItem currentItem =
                        audioService.getCurrentItem( );
                    
                    if ( ( currentItem != null ) && currentItem.isRemote( ) ) {
                        if ( title.length( ) > 0 ) {
                            title += " ";
                        }
                        
                        title += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildShareText(playlist.getCurrentItem());
                }
                
                if (title.length() == 0) {
                    String defaultTitle = DefaultTitles.getTitle(this, iconStyle);

                    title = getString(R.string.listening_to, defaultTitle);
                }
                
                Intent intent =
                    new Intent(Intent.ACTION_SEND);
                
                intent.setType("text/plain");
                
                intent.putExtra(Intent.EXTRA_TEXT, title);
                
                startActivity( intent );
                
                handled = true;
                
                break;
            }
            
            // Sends the stop action when bound and always reports the item as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    
                    startService(intent);
                }
                
                handled = true;
                
                break;
            }
        }
        
        // Unhandled items, and the shuffle items, go to the base class.
        boolean result =
            handled ? true : super.onOptionsItemSelected(item);
        
        return result;
    }
    
    // Called when the activity is paused
    @Override
    public void onPause( ) {
        super.onPause( );

        // Saves the list position and current track whenever the screen leaves the foreground.
        saveListPosition();

        retainingConfig = false;
    }
    
    // Called when a dialog is presented
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
        // fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    String value = trackInfoTitle;
                    
                    if ((value == null) || (value.length() == 0))
                        value = getString(R.string.track_has_no_title);
                    
                    textView.setText(value);
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                // Each optional field shows its heading, divider and text only when non-empty.
                // Otherwise all three are hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                heading =
                    trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                
                textView = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
                
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                heading =
                    trackInfoView.findViewById(
                    R.id.description_heading);
                
                line =
                    trackInfoView.findViewById(R.id.description_line);
                
                textView = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after layout. Scrolling before the text
                        // is measured would have no effect.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            scrollView.post(new Runnable( ) {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if ( id == 3 ) {
            // The fetch depends on the item. A live stream gets a stream status task, an asset is
            // read through its file descriptor, and anything else is fetched remotely by URI.
            if ( pendingItem != null ) {
                final AudioItem item = pendingItem;
                
                if ( item.type.isLiveStream() ) {
                    // The stream status is fetched only when the URI differs from lastBadHtml.
                    // Otherwise the dialog opens with StreamStatus.empty(), which shows only the
                    // title and description.
                    if ( differsFromLastHtml( item.uri ) ) {
                        pendingItem = item;
                        
                        RemoteTrackInfoTask.ResultListener callback =
                            new Radio100078StreamStatusListener( this, item );
                        
                        StreamInfoTask streamInfoTask = new StreamInfoTask( callback );
                        
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute( item.uri );
                    }
                    else {
                        showTrackInfo( item, StreamStatus.empty( ) );
                    }
                }
                else {
                    pendingItem = item;
                    
                    TrackInfoCallback callback =
                        new Radio100078TrackInfoCallback( this, item );
                    
                    if ( item.isAsset( ) ) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
                        
                        pendingTask = assetInfoTask;
                        
                        try {
                            String audioFilename = item.uri;
                            
                            // A playlist folder is prefixed to the asset name. For example, folder
                            // "x/y" and uri "a.mp3" open "x/y/a.mp3". A null or empty folder uses
                            // the uri alone.
                            String audioFolder = ( playlist != null ) ? playlist.folder : null;
                            
                            if ( ( audioFolder != null ) && !"".equals( audioFolder ) ) {
                                audioFilename = audioFolder + "/" + audioFilename;
                            }
                            
                            AssetFileDescriptor fileDescriptor = getAssets( ).openFd( audioFilename );
                            
                            assetInfoTask.execute( fileDescriptor );
                        }
                        catch ( IOException exception ) {
                            // If the asset can't be opened, the request is cleared and dialog 2
                            // shows the item's own title and description.
                            exception.printStackTrace( );
                            
                            pendingTask = null;
                            pendingItem = null;
                            
                            if (handler != null) {
                                Runnable runnable = new Radio100078ShowTrackInfoRunnable( this, item );
                                
                                handler.post( runnable );
                            }
                        }
                    }
                    else {
                        RemoteInfoTask itemInfoTask = new RemoteInfoTask(
                            callback );
                        
                        pendingTask = itemInfoTask;
                        itemInfoTask.execute( item.uri );
                    }
                }
            }
            else if (handler != null) {
                Runnable runnable = new Radio100078TrackInfoErrorRunnable( this );
                
                handler.post( runnable );
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }
    
    // Called with the result of a storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {

        // Maps the granted permission request (group 1, 2 or 3) to RingtoneManager.TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM (1, 2, 4). A denial leaves -1, and nothing is set.
        int ringtoneType = -1;

        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {

                    ringtoneType = 1;
                }

                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {

                    ringtoneType = 2;
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {

                    ringtoneType = 4;
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);

                break;
            }
        }

        // pendingRequestType holds the item index saved when the request started.
        if (ringtoneType != -1)
            setRingtoneFromItem(pendingRequestType, ringtoneType);

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the ad is refreshed. A manager status of EXPANDED triggers
        // another expansion. SAVED reloads the file with a 24-hour maximum age, 86,400,000 ms.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio100078_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    // Called when the activity resumes
    @Override
    public void onResume( ) {
        super.onResume( );
    }
    
    // Called when the activity is recreated for a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause resets the mark.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state, the title text and the refresh flags read back in onCreate.
        super.onSaveInstanceState(outState);
        
        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        
        outState.putString( "LastBad7Html", lastBadHtml );
        
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        
        // The dialog's current scroll offset is saved only while it is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    // Called when the activity becomes visible to the user
    @Override
    public void onStart( ) {
        super.onStart();

        // The player type is read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType( this );

        // Binds the audio service with the START action and player type 3. bindRequested keeps a
        // second onStart from binding again before the connection callback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            String actionName = "com.ixlevan.usarock.audio.action.START";

            Intent intent = new Intent(actionName, null, this,
                AudioService.class)
                .putExtra(
                    "com.ixlevan.usarock.extra.PLAYER_TYPE",
                    3
                );
            
            bindService(intent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when none exists. onStop unregisters it and
        // nulls it, so one registration exists per visible period.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usarock.broadcast.STATE_CHANGED");
            
            intentFilter.addAction(
                "com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction(
                "com.ixlevan.usarock.broadcast.POSITION_CHANGED");

            intentFilter.addAction(
                "com.ixlevan.usarock.broadcast.TRACK_CHANGED");

            intentFilter.addAction(
                "com.ixlevan.usarock.broadcast.ERROR");

            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            
            audioServiceReceiver = new AudioServiceReceiver( );
            
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            
            intentFilter.addAction(
                "com.ixlevan.usarock.SetRingtoneService.ERROR");
            
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            
            setRingtoneReceiver = new SetRingtoneReceiver( );
            
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                "com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            
            intentFilter.addAction(
                "com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction(
                "com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            intentFilter.addAction(
                "com.ixlevan.usarock.Radio100078.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            
            playlistManagerReceiver = new PlaylistManagerReceiver( );
            
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, intentFilter);
            }
        }

        // When the service is still bound and attached, the title, time and buttons are refreshed
        // right away.
        updateNowPlayingUi();
    }
    
    // Called when the activity is stopped
    @Override
    public void onStop( ) {
        super.onStop( );

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio100078_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stops the cache walk before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinds even when only a bind was requested, so the connection isn't left open if it
        // never completed.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;

            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            
            playlistManagerReceiver = null;
        }
        
        // Leaves the time text visible and stops the progress updater, so nothing posts to views
        // while stopped.
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        
        // Nulling these forces fresh lookups after restart. A null trackTitleView also makes
        // updateNowPlayingUi set the title again.
        trackTitleView = null;

        seekBar = null;

        // The spinner is collapsed. A later expansion broadcast won't reopen it.
        stopRefreshAnimation();
    }
    
    //=========================================================================
    // Private instance methods
    //=========================================================================
    
    // Builds the text shared for an item

    private String buildShareText( AudioItem item ) {
        // Builds "title (album, artist, year)" followed by the URI when the link is shareable,
        // then wraps it in listening_to. For example, title "Song", album "A" and year "1999" give
        // "Song (A, 1999)". Without a title only the URI is used. A null item, or one with
        // neither, gives an empty string.
        String title = "";
        
        if ( item != null ) {
            if ( ( item.title == null ) || ( item.title.length( ) == 0 ) ) {
                if ( ( item.uri != null ) && ( item.uri.length( ) > 0 ) ) {
                    title = item.uri;
                }
            }
            else {
                title = item.title;
                
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean haveAlbum = ( album != null ) &&
                    ( album.length( ) > 0 );
                
                boolean haveArtist = ( artist != null ) &&
                    ( artist.length( ) > 0 );
                
                boolean haveYear = ( year != null ) &&
                    ( year.length( ) > 0 );
                
                // Fields join in album, artist, year order with ", ". For example, artist "B" and
                // year "2001" alone give "Song (B, 2001)".
                if ( haveAlbum || haveArtist || haveYear ) {
                    title += " (";
                    
                    if ( haveAlbum ) {
                        title += album;
                        
                        if ( haveArtist ) {
                            title += ", ";
                            title += artist;
                            
                            if ( haveYear ) {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if ( haveYear ) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else {
                        if ( haveArtist ) {
                            title += artist;
                            
                            if ( haveYear ) {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if ( haveYear ) {
                            title += year;
                        }
                    }
                    
                    title += ")";
                }
                
                // For a remote item, its URI is appended after a space, so the shared text carries
                // a link.
                if ( item.isRemote( ) ) {
                    if ( title.length( ) > 0 ) {
                        title += " ";
                    }
                    
                    title += item.uri;
                }
            }
        }
        
        // The result is wrapped in listening_to. Empty stays empty, and callers substitute the
        // default title in that case.
        title = ( title.length( ) > 0 ) ? getString( R.string.listening_to, title ) : "";
        
        return title;
    }
    
    // Called when updating the playback UI
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and attached. The play button shows in every
        // other case, so exactly one of the two is visible when both exist.
        boolean playShown = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playShown) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playShown) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Asks for storage permission, then sets the item as the chosen sound
    
    private void requestStoragePermissionAndSetSound( int requestCode,
        int itemIndex ) {
        
        // Records the request before asking, because the permission result and the rationale
        // dialog both read it back from these fields.
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;
        
        int result = ContextCompat.checkSelfPermission( this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE );
        
        if ( result != PackageManager.PERMISSION_GRANTED ) {
            // When Android wants a rationale, the request is asked only after OK in the confirm
            // dialog. Cancel or dismiss clears the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener( ) {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions( Radio100078.this,
                                    new String[ ] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode );
                                
                                break;
                            }
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                
                                break;
                            }
                        }
                    }
                },
                    new DialogInterface.OnCancelListener( ) {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                } );
            }
            else {
                ActivityCompat.requestPermissions( this,
                    new String[ ] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
            }
        }
        else {
            // With storage already granted, the sound is set at once. Group 1, 2 or 3 maps to the
            // RingtoneManager type, and the pending request is cleared.
            switch ( requestCode ) {
                case 1: // "Set as ringtone" selected
                    setRingtoneFromItem(itemIndex,
                        RingtoneManager.TYPE_RINGTONE );
                    
                    break;
                
                case 2: // "Set as notification sound" selected
                    setRingtoneFromItem(itemIndex,
                        RingtoneManager.TYPE_NOTIFICATION );
                    
                    break;
                
                case 3: // "Set as alarm sound" selected
                    setRingtoneFromItem(itemIndex,
                        RingtoneManager.TYPE_ALARM );
                    
                    break;
                
                default:
                    break;
            }
            
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    // Asks the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the manager's LOAD for the saved playlist JSON. The manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
            "com.ixlevan.usarock.Radio100078.PlaylistManager.action.LOAD",
            null, this, Radio100078_PlaylistManager.class);

        intent.putExtra(
            "com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
            "Radio100078_playlist.json");

        intent.putExtra(
            "com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }
    
    // Called after a TrackInfoTask finishes and the track info is needed
    void showTrackInfo( final AudioItem item, final StreamStatus trackInfo ) {
        // Clears the pending fetch before posting. The posted runnable removes the spinner and
        // fills the fields dialog 2 displays.
        pendingTask = null;
        pendingItem = null;
        
        Runnable runnable = new Runnable( ) {
            @Override
            public void run() {
                removeDialog(3);
                
                String shoutcast;
                
                // StreamStatus.empty() is compared by reference: only that exact instance counts as
                // no info.
                if ( ( trackInfo != null ) && ( trackInfo != StreamStatus.empty( ) ) ) {
                    // For a stream with info, the title becomes item title, a blank line, then the
                    // song title. For example, "Station" and "Hits" give "Station", empty line,
                    // "Hits".
                    String lineSeparator = System.getProperty( "line.separator" );
                    
                    trackInfoTitle = ( trackInfo.getSongTitle( ).length( ) > 0 ) ?
                        item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle( ) :
                        item.title;
                    
                    // A non-zero online value selects the online text. The listener counts and
                    // bitrate follow on separate lines.
                    shoutcast = getString( trackInfo.online != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline );
                    
                    shoutcast += lineSeparator + getString(
                        R.string.metadata_current_listeners,
                        trackInfo.currentListeners, trackInfo.uniqueListeners );
                    
                    shoutcast += lineSeparator + getString(
                        R.string.metadata_peak_listeners,
                        trackInfo.peakListeners );
                    
                    shoutcast += lineSeparator + getString(
                        R.string.metadata_max_listeners,
                        trackInfo.maxListeners );
                    
                    shoutcast += lineSeparator + getString(
                        R.string.metadata_bitrate,
                        trackInfo.bitrate );
                }
                else {
                    trackInfoTitle = item.title;
                    
                    shoutcast = "";
                }
                
                // Artist, album and year are always blank here, so dialog 2 hides those sections.
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
    
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                
                showingTrackInfo = true;
                
                showDialog(2);
                
                differsFromLastHtml(item.uri);
            }
        };
        
        if (handler != null)
            handler.post(runnable);
    }
    
    // Sets the shuffle mode of the playlists and remembers it
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to our playlist and the service's playlist, then saves it under
        // PLAYLIST_MODE, where getPlaylistMode reads it. commit writes synchronously.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message (as from the options menu) saves silently.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    
    // Sets the repeat mode of the service and playlist and remembers it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service and the playlist and is saved under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    
    // Called when showing a confirmation dialog
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listeners,
        DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons, and it tells them apart by the which argument. The
        // cancel listener covers back or outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listeners);
        builder.setNegativeButton(android.R.string.cancel, listeners);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }
    
    // Returns whether the URI differs from the last one that gave a bad result
    private boolean differsFromLastHtml(String uri) {
        // A null URI counts as not different, so no stream fetch starts for it.
        return (uri != null) && !uri.equals(lastBadHtml);
    }
    
    // Returns whether the cache file at the given path exists
    private boolean cachedFileExists(String path) {
        // False without a cache service or a file name. Otherwise the cache service resolves the
        // name to a path, which is checked on disk.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
            new File(cacheService.getCachePath(path)).exists();
    }
    
    // Hands the playlist to the audio service, keeping the current track
    // selected in it
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Gives newPlaylist to the service and, when replacing a list, keeps the current track
        // selected. Both callers assign the playlist field to newPlaylist before calling.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service's list doesn't match the playlist field and isn't the same
                // playlist as newPlaylist, the method returns without attaching anything.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    // If the service's index no longer points at the playing item, that item is
                    // looked up in the new list by item, then by URI. For example, a playing track
                    // at old index 3 that now sits at 5 selects 5. Not found gives -1, and the
                    // index is left unchanged.
                    int trackIndex = serviceList.getCurrentIndex();

                    // If the track at the old index isn't the track that's
                    // currently playing, look the current track up in the
                    // new playlist.
                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(
                        serviceList.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem =
                            audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(
                                currentItem);

                            if (trackIndex == -1) {
                                // Not found by item; try the URI.
                                trackIndex =
                                    newPlaylist.indexOfUri(
                                    currentItem.uri);
                            }
                        }
                        else
                            trackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(
                            trackIndex);
                    }
                }

                // Also set the new playlist's state when attaching
                newPlaylist.playbackState =
                    audioService.getState();
            }

            // Reached only with a service and a playlist. The service always receives the new list
            // with player type 3.
            audioService.setPlaylist(
                newPlaylist);

            audioService.playerType = 3;
        }
    }
    
    /**
     * Stores the pending request, then confirms before opening the system write-settings screen
     * for this package. The return comes to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission( int requestCode, int itemIndex ) {
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;
        
        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener( ) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS" );
                            
                            intent.setData( Uri.parse( "package:com.ixlevan.usarock" ) );
                            
                            startActivityForResult( intent, 50 );
                            
                            break;
                        }
                        
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener( ) {
                @Override
                public void onCancel( DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            } );
    }
    
    // Called when displaying a short message
    private void showToast( String message ) {
        // Reuses one Toast, so a new message replaces the showing one instead of queueing behind
        // it.
        if ( ( message != null ) && ( message.length( ) > 0 ) ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            
            if ( toast != null ) {
                toast.setText( message );
                toast.show( );
            }
        }
    }
    
    // Called to set the color of the activity's custom widgets based on the
    // swatch of the toolbar image.
    private void applyToolbarColor( int swatchColor ) {
        // -1 picks the toolbar theme's text colour, and a theme attribute of 0 keeps the old
        // textColor. secondaryColor is a tint derived from textColor.
        if ( swatchColor == -1 ) {
            int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            
            if ( toolbarTheme != 0 ) {
                swatchColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                textColor = swatchColor;
            }
        }
        else {
            textColor = swatchColor;
        }
        
        secondaryColor = textColor;
        
        int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        
        if ( toolbarTheme != 0 ) {
            secondaryColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, toolbarTheme ), textColor );
        }
        
        // The play, pause and stop icons take textColor through SRC_IN, which recolours their
        // opaque pixels. The title and time text take it directly.
        ImageView playImage = (ImageView) findViewById( R.id.play );
        if ( playImage != null )
            playImage.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
        
        ImageView pauseImage = (ImageView) findViewById( R.id.pause );
        if ( pauseImage != null )
            pauseImage.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
        
        TextView trackTitleTextView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleTextView != null )
            trackTitleTextView.setTextColor( textColor );
        
        TextView timeCurrentTextView = (TextView) findViewById( R.id.time_current );
        if ( timeCurrentTextView != null )
            timeCurrentTextView.setTextColor( textColor );
        
        ImageView stopImage = (ImageView) findViewById( R.id.stop );
        if ( stopImage != null )
            stopImage.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
    }
    
    // Starts the service that sets the item at the given index as a ringtone,
    // notification sound or alarm sound.
    private void setRingtoneFromItem(int itemId, int ringtoneType) {
        // Each failed check toasts its reason: no mounted storage, no playlist, an invalid index,
        // a live stream, or a ringtone on a device without a phone. Otherwise SetRingtoneService
        // gets the item, folder and type.
        if (isExternalStorageMounted( )) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(itemId)) {
                    item =
                        this.playlist.getItem(itemId);
                }
                
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Devices without telephony can still set notification and alarm sounds.
                        // Only ringtones are refused.
                        if (hasPhone( ) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            
                            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM",
                                item);
                            
                            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            
                            intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }
    
    // Called when the track progress is changed
    private void setTimeText(String currentTime) {
        // The view is looked up on first use. The text is dropped when the layout has none.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }
    
    // Starts playing the track at the given index
    private void playTrack(int trackIndex) {
        // Selects the index, then plays only when the adapter returns an item and the service is
        // bound. It sends PLAY with that index and auto-start off.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
            .getAdapter();
        
        AudioItem item = (adapter != null) ? (AudioItem) adapter
            .getItem(trackIndex) : null;
        
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            
            audioService.playerType = 3;
            
            audioService.setAutoStart(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", trackIndex);
            
            startService(intent);
            
            // Force the now playing UI to be updated if the service
            // is currently starting.
            trackTitleView = null;
            
            // If the connection dropped, binding again with the same intent lets
            // onServiceConnected refresh the UI. Otherwise the UI updates right away.
            if (!serviceBound) {
                bindRequested = true;
                
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlayingUi();
        }
    }
    
    // Called when the track title is changed
    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the saved state and later
        // comparisons still see it.
        statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    // Returns the display name of a ringtone type

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        
        // Maps the three RingtoneManager types to their names. Any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                
                break;
                
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                
                break;
                
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        
        String name = getString(stringId);

        return name;
    }
    
    // Asks the playlist manager to expand the playlist from the resources
    private void expandPlaylist() {
        // Gives the manager a playlist built from the resource arrays as its loaded playlist, then
        // starts EXPAND with those arrays and asks it to save afterwards. The result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
            "com.ixlevan.usarock.Radio100078.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio100078_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.folder = "Radio100078/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio100078_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100078_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100078_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100078_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100078_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
            "Radio100078_playlist.json");
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // The spinner starts now, or once the menu item exists.
        startRefreshAnimation();
    }
    
    // Shows the playlist in the list and starts any pending auto play
    private void refreshList() {
        // Creates the adapter on first use, otherwise swaps in the playlist. It then restores
        // scrolling and starts a pending auto-play under the same rule as the service connection.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio100078));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean attached = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts when the service is stopped, or paused on another playlist. For
                // example, a paused attached player is left paused and the request is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !attached))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                // Without a pending request, nothing else needs clearing.
                if (!autoPlayPending)
                    return;

                boolean attached = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !attached))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }
    
    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE. Shuffle and repeat choices are kept here under
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.ixlevan.usarock.AudioActivity", 0);
    }
    
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins, then the playlist's mode, then the service's, then
        // SEQUENTIAL. A saved name that isn't a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);

            if (modeName != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
    
    // Scrolls the list to the saved position
    void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition in this activity's own preferences, or to
        // row 0 when none is saved.
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    
    // Saves the list position and the playlist state
    void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0. The playlist's state name and
            // current index are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    private boolean isPlaylistActive() {
        // True only when the service holds the same playlist as this screen. Broadcasts and the
        // button logic rely on this check.
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        // Below API 23 system settings need no runtime grant, so this returns true there.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }
    
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE reports no
        // phone.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted() {
        // Compares Environment's external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void startRefreshAnimation() {
        boolean startWhenReady;

        // Expands the refresh action view when it exists. Otherwise it records the request for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }

        progressWhenReady = startWhenReady;
    }
    
    private void stopRefreshAnimation() {
        // Collapses the action view if present and drops any deferred start.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }
    
    // Updates the title, time and buttons from the audio service
    void updateNowPlayingUi() {
        // Acts only while attached. The title is set only when trackTitleView is null, as after
        // onStop or playTrack, so blinking and error titles aren't overwritten.
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // removeCallbacks before posting keeps a single one-second updater chain instead
                // of stacking a new one on every call.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    // Asks the playlist manager to save the playlist
    private void savePlaylist() {
        // Passes the current playlist to the manager through setLoadedPlaylist before starting
        // SAVE. The answer is a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent(
            "com.ixlevan.usarock.Radio100078.PlaylistManager.action.SAVE",
            null, this, Radio100078_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME",
            "Radio100078_playlist.json");

        Radio100078_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }
    
    //=========================================================================
    // Private static methods
    //=========================================================================

    // Name of the analytics event for this activity type
    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //=========================================================================
    // Implementation of event interfaces
    //=========================================================================
    
    // Called when a track in the list is clicked
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored, and any other index goes to playTrack.
        if (itemIndex < 0) {
            return;
        }
        
        int position = itemIndex;
        
        // If the track exists, play it
        
        playTrack( position );

        getAnalyticsEvent( );
        getActivityTitleForAnalytics( );
    }
    
    // Called when creating the context menu for a playlist item
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
        int itemIndex) {
        
        // Builds the menu only for a valid index. The group numbers match the cases in
        // onContextItemSelected, and the item id carries the index.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs a phone. Notification, alarm and share depend only on
            // their flags.
            if (ringtoneEnabled && hasPhone( )) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

}
