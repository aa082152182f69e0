/*
 * Runs one radio screen: a list of audio tracks with play, pause, stop, previous, next, shuffle
 * and repeat controls, tied to a bound AudioService for playback and a bound AudioCacheService for
 * downloaded copies. The track list comes from Radio100065_PlaylistManager through LOAD, EXPAND
 * and SAVE service intents, and returns as local broadcasts that PlaylistManagerReceiver stores in
 * the playlist field, hands to the audio service and shows in the RecyclerView. onCreate builds
 * the views and starts a load, or builds the list from resource arrays, onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them again.
 * AudioServiceReceiver keeps the controls in step with playback only while the service holds this
 * screen's list. Long-pressing a row opens actions to share, show track details, manage cached
 * copies, or set the track as a ringtone, notification or alarm sound after a chain of permission
 * steps.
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

public class Radio100065
        extends AndromoActivity
        implements 
                   View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached, passing the fixed "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a tint other than -1, and then painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Context menu group IDs. The group picks the action in onContextItemSelected, and the item ID
     * of every entry carries the playlist row index. onCreateItemContextMenu adds groups 1 to 4
     * and 6, while groups 11 to 19 are the cache actions that onContextItemSelected also handles;
     * the values must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_ENQ_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = 19;
    /**
     * Request codes for the storage permission request. The same value is stored in
     * pendingPermissionRequest and passed to requestPermissions, so onRequestPermissionsResult can
     * switch on it. They share the values 1 to 3 with the menu group IDs but are a separate set of
     * codes.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
     * starts or hands over playback.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;
    /**
     * File name the playlist manager uses to load, save and expand this screen's list; the same
     * name goes into the pending load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio100065_playlist.json";
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before it is
     * widened to long. Sent as the MAX_AGE_MILLISECS extra on playlist loads.
     */
    private static final long PLAYLIST_EXPIRE_MILLISECS = 24*60*60*1000;
    /**
     * Dialog IDs for the managed showDialog, onCreateDialog and onPrepareDialog calls; the
     * progress dialog starts a fetch that ends by showing the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Name of the private SharedPreferences file holding the PLAYLIST_MODE and REPEAT_MODE strings
     * written by setShuffleMode and setRepeatMode.
     */
    private static final String KEY_TAG = "com.ixlevan.usarock.AudioActivity";
    /**
     * Keys in this activity's own getPreferences store; saveListPosition writes all three and
     * restoreListPosition reads back the list index only.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Period of the progressUpdater loop, so the time label and seek bar move once a second while
     * audio plays.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_IN_MILLISECS = 1000;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, the refresh spinner and the title text survive a recreation such as rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Scroll offset of the track info dialog; saved only while that dialog is showing, and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. showTrackInfo fills title, shoutcast and description
     * and sets artist, album and year to empty, and onPrepareDialog hides each section whose text
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog opens, read by
     * onPrepareDialog to start the fetch, saved to the bundle, and cleared when results arrive,
     * the fetch is cancelled, or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background info task, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastUrl and saved in the bundle; volatile so a write on one
     * thread is seen by reads on another.
     */
    volatile String lastUrl;
    /**
     * -1 means no fallback title has been picked yet; onCreate fills it once, and share uses it
     * when a track yields no text.
     */
    int fallbackTitleId = -1;
    /**
     * True when the list is built by the playlist manager from a file or by expansion, rather than
     * in place from resource arrays; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. The first place that has both
     * the playlist and the service, either onServiceConnected or refreshPlaylistView, starts track
     * 0 if allowed and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu sees it and expands the item then.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh menu item in the options menu; it is set when the list is expandable and
     * is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and onCreate
     * uses it to pass a max age of 0 to the load.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list; onServiceConnected may swap it for the service's own instance when both
     * describe the same list, so the two then share one current index and playback state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String NOTIFICATION_FLAG_KEY = "fromNotification";
    /**
     * Kind of sound request and row index held while permission dialogs and the settings screen
     * are in flight; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; show and hide of the spinner
     * act on it.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playerPreference = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting color for the controls until applyToolbarColors sets the theme's text color.
     */
    private int themeColor = -536870913;
    private int activeColor = -536870913;
    /**
     * bindRequested stops a second bindService call between asking to bind and the connection
     * arriving; onStop unbinds when either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Per-action switches read both when building the row menu and when handling its choice; the
     * three sound actions start off and share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Row to start on launch, from the AutoPlayTrack intent extra; -1 means none, and it is reset
     * to -1 after use.
     */
    private int autoPlayTrack = -1;

    /*
     * Builds the share text for a track: its title with artist, album and year,
     * followed by its URL, wrapped in the 'You are listening to' text.
     */
    private String describeTrack
    (
        AudioItem info
    )
    {
        // Missing info, or an item with neither title nor URL, leaves this empty, and then an
        // empty string is returned instead of the wrapped message.
        String result = "";

        // A do-while(false) lets each missing-data case break out to the shared wrap step below.
        do
        {
            if (info == null)
            {
                break;
            }

            String title = info.title;

            // With no title, the bare URI is used, with no artist, album or year details and no
            // second copy of the URI.
            if (title == null || title.length() == 0)
            {
                String url = info.uri;

                if (url == null || url.length() == 0)
                {
                    break;
                }

                result = info.uri;
                break;
            }

            String artist = info.artist;
            String album = info.album;
            String year = info.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Builds a bracketed detail list from whichever of artist, album and year are present,
            // comma separated in that order. For example title "Tune", artist "Band", no album,
            // year "1999" gives "Tune (Band, 1999)"; year alone gives "Tune (1999)".
            if (hasArtist || hasAlbum || hasYear)
            {
                final String openParen = " (";
                final String closeParen = ")";
                final String commaSpace = ", ";

                String titleText = openParen;

                if (hasArtist)
                {
                    titleText += artist;

                    if (hasAlbum)
                    {
                        titleText += commaSpace + album;
                    }

                    if (hasYear)
                    {
                        titleText += commaSpace + year;
                    }
                }
                else if (hasAlbum)
                {
                    titleText += album;

                    if (hasYear)
                    {
                        titleText += commaSpace + year;
                    }
                }
                else if (hasYear)
                {
                    titleText += year;
                }

                titleText += closeParen;
                title += titleText;
            }

            // Remote items get their URI appended after a space, so the shared text points at the
            // stream or file itself.
            if (info.isRemote())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }

                title += info.uri;
            }

            result = title;
        }
        while (false);

        // Only non-empty text is wrapped in the listening_to string; callers treat an empty result
        // as a signal to use the default title.
        String message = (result.length() > 0) ? getString(R.string.listening_to, result) : "";

        return message;
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. If it is already granted, the
     * sound is set now and the pending state is cleared; otherwise the request is kept in
     * pendingPermissionRequest and pendingItemIndex and the system dialog is shown, directly or
     * after a rationale, with the request type as the request code so onRequestPermissionsResult
     * can finish the job.
     */
    private void requestSetAudioPermission
    (
            final int requestType,
            final int itemIndex
    )
    {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;

        int permissionResult = ContextCompat.checkSelfPermission(Radio100065.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionResult == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestType)
            {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct success so a later onActivityResult or permission result
            // cannot replay the same request.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;

            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(Radio100065.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionRequest still holds the request type here, so it
                            // serves as the request code that onRequestPermissionsResult switches
                            // on.
                            ActivityCompat.requestPermissions(Radio100065.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                            break;
                        // Declining the rationale drops the pending request, as does any other
                        // button or a cancel below.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            });
        }
        else
        {
            ActivityCompat.requestPermissions(Radio100065.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        }
    }

    /**
     * True for a non-null URL that differs from lastUrl; with lastUrl null any non-null URL counts
     * as different, and a null URL is never different.
     */
    private boolean isDifferentFromLastUrl
    (
            String url
    )
    {
        boolean result = url != null && !url.equals(lastUrl);

        return result;
    }

    /**
     * False unless the cache service is bound and the path is non-empty; otherwise checks that the
     * cache service's full path for the name exists on disk.
     */
    private boolean isCachedFileAvailable
    (
            String path
    )
    {
        boolean result = audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();

        return result;
    }

    /**
     * Fills the track info fields and opens the info dialog. The fields are cleared at once, and
     * the dialog work is posted to the handler, which was created on the activity's main thread,
     * so this can be called from a background result callback.
     */
    void showTrackInfo
    (
            final AudioItem item,
            final StreamStatus info
    )
    {
        // Cleared before posting so a rotation while the post is queued does not restore and
        // refetch a finished request.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String lineSep = System.getProperty("line.separator");

                    // StreamStatus.empty() is compared by identity; that sentinel or null means no
                    // stream data, so only the title is shown and the shoutcast section stays
                    // empty.
                    if (info == null || info == StreamStatus.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        String info1 = info.getSongTitle();

                        // A non-empty song title goes under the item title after a blank line,
                        // e.g. "Rock Radio" plus "Band - Tune" becomes "Rock Radio", an empty
                        // line, then "Band - Tune".
                        if (info1.length() > 0)
                        {
                            trackInfoTitle += lineSep + lineSep + info1;
                        }

                        // Builds the shoutcast section as separate lines: online or offline
                        // status, then current and unique listeners, peak, maximum and bitrate,
                        // each from its format string.
                        trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // The first showDialog call builds the dialog in onCreateDialog; each call
                    // then runs onPrepareDialog, which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, which may be the
     * same object, then stores its name under PLAYLIST_MODE with a synchronous commit. The toast
     * appears only for a non-empty message, so the options menu passes null to stay silent.
     */
    private void setShuffleMode
    (
            Playlist.ShuffleMode shuffleMode,
            String message
    )
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode, but the service gets the mode through setRepeatMode, and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode
    (
            Playlist.RepeatMode repeatMode,
            String message
    )
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button code; dismissing with
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog
    (
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener)
               .setOnCancelListener(onCancelListener)
               .create()
               .show();
    }

    /**
     * Reuses one Toast and only swaps its text, so quick messages replace each other instead of
     * queueing; null or empty messages are ignored.
     */
    private void showToast
    (
            String message
    )
    {
        if (message == null || message.length() == 0)
        {
            return;
        }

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
 
    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the answer is
     * true; from M on the system is asked for the live state.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(Radio100065.this);
        }

        return result;
    }

    /**
     * First step of setting a sound when system settings cannot be written: records the request,
     * asks the user, and on OK opens the system MANAGE_WRITE_SETTINGS screen for this package.
     * When the user returns, onActivityResult checks the permission again and goes on to
     * requestSetAudioPermission.
     */
    private void requestWriteSettingsPermission
    (
        int requestType,
        int itemIndex
    )
    {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:com.ixlevan.usarock"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. An argument of -1 means
     * derive the color from the toolbar theme's text color, and if that theme cannot be resolved
     * the previous themeColor is kept; activeColor is then the theme's tint of that color.
     */
    private void applyToolbarColors
    (
            int themeColor
    )
    {
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        activeColor = this.themeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.themeColor);
        }

        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);

        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound. It checks, in order, that external storage is mounted, that a
     * playlist exists, that the index is valid, that the item is not a live stream, and that a
     * ringtone is only set on a device with a phone. Each failure shows a long toast; on success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAsRingtone
    (
        int itemIndex,
        int type
    )
    {
        if (hasExternalStorage())
        {
            if (playlist != null)
            {
                final AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) //Ringtones are not allowed for Wi-Fi-only devices.
                    {
                        final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    final String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                final String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Looks up the time label once and caches it; if the layout has no such view the text is
     * dropped.
     */
    private void setTimeText
    (
        String time
    )
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Makes a row current and asks the service to play it. The row's item comes from the adapter,
     * so the adapter must already be set, and nothing is sent when the item or the service is
     * missing. If the service is not yet bound, the same intent is used to bind and the method
     * returns; onServiceConnected then refreshes the controls.
     */
    private void playTrack
    (
        int index
    )
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index); 
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            // Turns off auto start on the service before the PLAY intent.
            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null; //the title is looked up again on the next UI update
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Refreshes the controls at once when already bound.
            updateNowPlayingUi();
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with the
     * no_track text by the service receiver.
     */
    private void setTrackTitle
    (
        String title
    )
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu
    (
        Menu menu
    )
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName
    (
        int type
    )
    {
        int stringId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        String result = getString(stringId);

        return result;
    }

    /**
     * Gives "radio_event": the lowercased type name plus a suffix.
     */
    private static String getAnalyticsEventName()
    {
        String result = "Radio".toLowerCase() + "_event";

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String result = getString(R.string.Radio100065_activity_title);

        return result;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An empty
     * skeleton with this screen's folder, current shuffle mode, repeat OFF and the class name as
     * its ID is set as the manager's current list first, then the EXPAND intent carries the
     * resource IDs, the file name and the save-after-expanding flag. The refresh spinner stays up
     * until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100065_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio100065/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist newPlaylist = expander.build();
        Radio100065_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100065_track_files);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100065_track_titles);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100065_track_descriptions);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100065_track_types);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Puts the current playlist into the list view: the first call creates the adapter, later
     * calls swap its playlist. Then the saved scroll position is restored and any deferred auto
     * play is handled.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100065);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // When the service connects before the playlist arrives, the deferred auto-play is
            // done here. Playback starts only if the service is stopped, or is paused on a
            // different list, so a list that is already playing is not restarted.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);

                if (mustPlay)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);

                if (mustPlay)
                {
                    playTrack(0);
                }                
            }

            // Cleared whenever both playlist and service exist, so the launch auto play is tried
            // at most once here.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences result = getSharedPreferences(KEY_TAG, Context.MODE_PRIVATE);

        return result;
    }

    /**
     * This returns the list's mode, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when RecyclerView reports NO_POSITION (for example
     * an empty list), plus the playlist's playback state name and current index, with a
     * synchronous commit.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, index);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the pause blink and makes the time visible again, since the blink runnable may have
     * left it INVISIBLE; nothing happens if the time view was never found.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", used when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only media counts as not
     * mounted.
     */
    private static boolean hasExternalStorage()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Hands the newly loaded playlist to the audio service, keeping the
     * track position and playback state of the service's current playlist.
     */
    private void updateServicePlaylist
    (
        Playlist newPlaylist
    )
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.prepare();

                // Runs when the service's list is not this screen's current list. If the service
                // is on a different list altogether, the method returns and the service is left
                // alone.
                if (!audioPlaylist.matches(playlist))
                {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Carries the current track over to the new list. The service list's own
                    // current index is kept when its item matches the service's current item;
                    // otherwise the current item is found in the new list by identity, then by
                    // URI. An index that stays -1, or falls outside the new list, leaves the new
                    // list's index unchanged.
                    int indexToFind = audioPlaylist.getCurrentIndex();

                    if (indexToFind == -1 || !AudioItem.areSame(audioPlaylist.getItem(indexToFind), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            indexToFind = newPlaylist.indexOf(item);

                            if (indexToFind == -1)
                            {
                                indexToFind = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            indexToFind = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(indexToFind))
                    {
                        newPlaylist.setCurrentIndex(indexToFind);
                    }
                }

                // The new list takes the service's playback state, so play and pause indicators
                // stay right after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Row taps with a negative index, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick
    (
        int index
    )
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item ID, so
     * onContextItemSelected knows which track was chosen; the ringtone entry also needs a phone,
     * and nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu
    (
        ContextMenu menu,
        int index
    )
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a request is still
     * pending, continue with the storage permission step; otherwise drop the pending request.
     */
    @Override
    public void onActivityResult
    (
        int requestCode,
        int resultCode,
        Intent data
    )
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                {
                    requestSetAudioPermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share is pinned to the action bar with its own icon when shareMenuVisible, else removed. The
     * refresh item is kept only when needRefreshAction holds; if a spinner was asked for before
     * the menu existed, it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu
    (
        Menu menu
    )
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

            if (startProgressPending)
            {
                showRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null; 
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Routes a row menu choice by group ID, with the row index taken from the item ID. An index of
     * -1 or an unknown group goes to the superclass; every handled group returns true even when
     * its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected
    (
        MenuItem item
    )
    {
        boolean result;

        int groupId = item.getGroupId();
        final int index = item.getItemId();

        if (index != -1)
        {
            switch (groupId)
            {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    // Each sound action first checks write-settings access, then storage
                    // permission; each step may stop and resume later through onActivityResult or
                    // onRequestPermissionsResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAudioPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAudioPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAudioPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (shareAllowed)
                    {
                        String text = "";
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null)
                            {
                                text = describeTrack(item1);

                                // An item that yields no text is shared as "listening to" plus the
                                // default title picked in onCreate.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, fallbackTitleId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                final String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            final String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads pendingTrackItem.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_ENQ_DOWNLOAD:
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            // When the cache service is not bound, it is started with a DOWNLOAD
                            // intent that carries the URI, and autoplay off.
                            if (audioCacheService == null)
                            {
                                final Intent serviceIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.requestDownload(item1.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_PLAY:
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            // Download and play builds a pending PLAY intent to AudioService that
                            // the cache service fires when the file is ready. It carries the row,
                            // player type, playlist ID, manager prefix, title, and a nested
                            // pending LOAD intent for the playlist file. Each PendingIntent gets
                            // its own code from RequestCodes.next(), since pending intents that
                            // differ only in extras would otherwise match one another.
                            final int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;

                            final Intent playIntent = new Intent("com.ixlevan.usarock.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_MANAGER_PREFIX", Radio100065_PlaylistManager.getPreferencesName());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ixlevan.usarock.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio100065_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            final int loadRequestCode = RequestCodes.next();
                            final PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usarock.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item1.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    final Intent serviceIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Play and resume share playTrack, which starts the row from the service.
                case CONTEXT_MENU_GROUP_ID_CACHE_PLAY:
                case CONTEXT_MENU_GROUP_ID_CACHE_RESUME:
                    {
                        playTrack(index);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen entry is the current track. A long-press on another list's row cannot
                        // stop unrelated playback.
                        if (isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Resetting the current track of the list the service holds stops playback
                        // first, then zeroes its saved progress; any other row only has its
                        // progress zeroed. Both need the cache service, and rows are redrawn only
                        // after a change.
                        boolean modified = false;

                        if (isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(index), 0);                            
                            modified = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            modified = true;
                        }

                        if (modified)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_CACHE_DELETE:
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            if (audioCacheService == null)
                            {
                                final Intent serviceIntent = new Intent("com.ixlevan.usarock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCacheFile(item1.uri);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    return result;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
            return result;
        }

        result = true;

        return result;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A tint of -1 leaves the controls background alone; the title text color always goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady
    (
            int tint,
            int titleTextColor
    )
    {
        if (tint != -1)
        {
            toolbarColor = tint;
            LinearLayout controlsContainer = (LinearLayout)this.findViewById(R.id.music_controls);

            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and starts at its current
     * index, or 0 without a list. Previous and next go to the service when it holds this list;
     * otherwise they only move this list's current index and redraw, so the next play starts from
     * the new row.
     */
    @Override
    public void onClick
    (
        View v
    )
    {
        if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();

                if (isPlayingThisPlaylist)
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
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
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();

                if (isPlayingThisPlaylist)
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected
    (
        MenuItem item
    )
    {
        // Handled items set result to true; the shuffle items leave it false, so the superclass is
        // also called for them.
        boolean result = false;
        final int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            final String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        }
        else if (id == R.id.refresh)
        {
            this.saveListPosition();

            this.expandPlaylist();
            result = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share)
        {
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, followed by the URI when the item is remote. Without a track in the
            // service, the list's current item is described instead, and an empty result falls
            // back to the default title.
            String text = "";

            if (audioService != null && audioService.hasTrack())
            {
                String track = audioService.getNowPlayingText();

                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                {
                    text += getString(R.string.listening_to, track);
                }

                AudioItem item1 = audioService.getCurrentItem();

                if (item1 != null && item1.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
    
                    text += item1.uri;
                }
            }
            else if (playlist != null)
            {
                int index = playlist.getCurrentIndex();

                if (index != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = describeTrack(item1);
                }
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, DefaultTitles.getTitle(this, fallbackTitleId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            result = true;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * True when the service holds a list that isSameAs this one, whether or not it is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    /**
     * Shows pause only when playing is true and the service holds this list; in every other case
     * play is shown and pause is hidden.
     */
    private void updatePlayPauseButtons
    (
        boolean playing
    )
    {
        boolean isPlayingThisPlaylist = playing && this.isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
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
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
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
     * If the refresh item does not exist yet, the flag stays set so onCreateOptionsMenu can expand
     * it later; otherwise it is expanded and the flag cleared.
     */
    private void showRefreshMenuItem()
    {
        startProgressPending = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
    }

    private void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * On connect, takes the AudioService from the binder and refreshes the controls, blinking the
     * time if this list is paused. An empty service gets this list. If the service already holds
     * the same list, this screen adopts the service's instance so both share position and state.
     * Then launch auto play runs when the service is stopped, or paused on another list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected
        (
            ComponentName name,
            IBinder service
        )
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist otherPlaylist = audioService.getPlaylist();

                if (otherPlaylist == null || otherPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(otherPlaylist))
                {
                    playlist = otherPlaylist;

                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }

                boolean mustPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // An explicit AutoPlayTrack row wins over the default start at row 0; both flags
                // are cleared either way.
                if (autoPlayTrack >= 0)
                {
                    if (mustPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mustPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected
        (
            ComponentName name
        )
        {
            serviceBound = false;
        }
    };

    /**
     * Refreshes title, time and play/pause only while the service holds this list. The title is
     * read only when the title view was dropped, after playTrack or onStop. When playing,
     * progressUpdater is removed before it is posted again, so there is only one update chain.
     */
    private void updateNowPlayingUi()
    {
        boolean isPlayingThisPlaylist = audioService != null && this.isPlayingThisPlaylist();

        if (audioService != null && isPlayingThisPlaylist)
        {
            boolean active = audioService.hasTrack();

            if (active)
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
                else
                {
                    String positionText = "0:00";
                    setTimeText(positionText);
                }

                boolean isPlaying = audioService.isPlaying();

                if (isPlaying)
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_IN_MILLISECS);
                    }
                }
            }
            else
            {
                String positionText = "0:00";
                setTimeText(positionText);
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * intent, which names the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100065.PlaylistManager.action.SAVE", null, this, Radio100065_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio100065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles the cache record of every playlist track with the files on
     * disk and with live playback. It returns true when any record changed, and onPostExecute then
     * redraws the rows. The activity field must be set before execute; the loops check isCancelled
     * on each track, so onStop's cancel stops it early.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio100065 activity;

        @Override
        protected final Object doInBackground
        (
                Object[] params
        )
        {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage readiness gates the file existence checks, and network availability
                // gates resuming queued downloads.
                boolean cacheOnWifi = NetworkState.isStorageReady();
                boolean cacheOnMobile = NetworkState.isAvailable();

                if (audioService != null)
                {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in, so no track
                    // here matches the listening item.
                    AudioItem listeningItem = (isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    final int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isListeningItem = item.isSameAs(listeningItem);

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A flagged record whose file is gone, or that cannot be checked,
                                // is unflagged. A DOWNLOADED record is flagged when its file
                                // exists and reset to NONE when it does not.
                                if (cacheItem.flagged)
                                {
                                    boolean fileExists = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads resume only while the network is available, and
                                // never for live streams or items that cannot be downloaded.
                                if (cacheOnMobile && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isSamePlaylist || !isListeningItem)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The track the service is on is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isSamePlaylist && isListeningItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    boolean isStreaming = audioService.isStreaming();
                                    CacheItem.CacheState status = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, status); 
                                    result = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED); 
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run; no playback marks
                    // change.
                    final int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.flagged)
                                {
                                    boolean fileExists = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;

                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheOnWifi && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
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

            return result;
        }

        @Override
        protected final void onPostExecute
        (
                Object aBoolean
        )
        {
            // A cancelled task does not touch the views, since the activity may be stopping.
            if (isCancelled())
            {
                return;
            }

            boolean playlistChanged = (Boolean) aBoolean;

            if (playlistChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * View and service handles. The views are looked up lazily and cached, and trackTitleView and
     * seekBar are cleared in onStop so they are looked up again.
     */
    private TextView timeCurrentView;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    
    private CacheSyncTask syncTask;
    private boolean cacheBound;
    /**
     * On connect, the cache service first switches to the shared "audio_cache.dat" file and then
     * merges this screen's "Radio100065_cache.dat" into it; only then does a new CacheSyncTask
     * start to reconcile the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected
        (
            ComponentName name,
            IBinder service
        )
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100065_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio100065.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected
        (
            ComponentName name
        )
        {
            cacheBound = false;
            // cacheRequest is set to null on disconnect.
            cacheRequest = null;
        }
    };

    private boolean timeBlinkState = false;

    /**
     * Each tick flips the time label between visible and invisible; it runs while this list is
     * paused, and stopTimeBlink ends it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility((timeBlinkState) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Updates the seek bar and time once, then re-posts itself for one second later while audio
     * plays, so the loop ends on its own when playback stops. A position of -1 shows "0:00";
     * without a seek bar it posts on the time label instead.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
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
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_IN_MILLISECS);
                    }

                    return;
                }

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
                    timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_IN_MILLISECS);
                }
            }
        }
    };

    private PlaylistLoader cacheRequest;

    ////////////////////////////////////////////////////////////////////////////////
    ///// Playlist Manager Receiver
    ////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive
        (
                Context context,
                Intent intent
        )
        {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced, because it compares the service's list
                // with the old list; a service with no list counts as free to take the new one.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist2 = Radio100065_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist2 != null)
                {                                        
                    playlist = newPlaylist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saves the list loaded from file straight back through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist2 = Radio100065_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist2 != null)
                {
                    playlist = newPlaylist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // No save here: the expand intent already asked the manager to save after
                    // expanding.
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                hideRefreshMenuItem();
            }
            else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf needs the STATUS extra to be the exact name of a PlaylistStatus
                    // constant, or it throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }        
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///// Set Ringtone Receiver
    ////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive
            (
                Context context,
                Intent intent
            )
        {
            String action = intent.getAction();

            if ("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.usarock.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Keeps the controls in step with the audio service. Every broadcast is ignored unless the
     * service holds this list.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive
        (
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (!isPlayingThisPlaylist)
            {
                return;
            }

            if ("com.ixlevan.usarock.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.ixlevan.usarock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Paused blinks the time. Stopped resets progress, shows play and clears the
                    // title unless it already shows the no_track text. Preparing shows the new
                    // title and zeroes progress. Playing refreshes everything.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            String title = "";
                            setTrackTitle(title);
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        {
                            String positionText = "0:00";
                            setTimeText(positionText);
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usarock.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String positionText = TimeFormatter.format(seekPosition);
                    setTimeText(positionText);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usarock.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(seekPosition);
                    setTimeText(positionText);
                }
            }
            else if ("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no_track placeholder; when the service is stopped and the
                // title is not already that placeholder, the title is blanked instead.
                String title = intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT");

                if (title == null || title.length() == 0)
                {
                    String nowPlaying = getString(R.string.no_track);
                    title = nowPlaying;
                }
                else if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.ixlevan.usarock.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.usarock.broadcast.ERROR".equals(action))
            {
                // Error text from the service replaces the title; a broadcast without it changes
                // nothing.
                String fatalErrorMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");

                if (fatalErrorMessage != null)
                {
                    setTrackTitle(fatalErrorMessage);
                }
            }
        }
    }

    /**
     * Handles audio cache service broadcasts and takes no action on any of them.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive
        (
            Context context,
            Intent intent
        )
        {
        }
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons and the list, restores
     * saved dialog and menu state, reads launch extras, then starts a playlist load or builds the
     * list in place. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate
    (
        Bundle savedInstanceState
    )
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio100065_activity_title);

        //music controls
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root ID from their own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();

            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1)
        {
            fallbackTitleId = DefaultTitles.getDefaultIndex(this);
        }

        boolean fromNotification = false;
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastUrl = savedInstanceState.getString(KEY_LAST_BAD7_URL);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            // A restored fetch in progress counts as showing track info, which changes the max age
            // passed to the load below.
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();

        // Launch extras are read only on a fresh start, so a recreation does not replay auto play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(NOTIFICATION_FLAG_KEY, false);
        }

        // Fresh launches auto play unless they came from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable list is loaded from file with the one-day max age,
        // or 0 while track info is showing; a fixed list is built here from the resource arrays.
        // If the manager is busy, this screen waits for its broadcasts and shows the spinner when
        // it is expanding.
        if (!Radio100065_PlaylistManager.isLoadingOrExpanding(this))
        {            
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100065_track_types, R.array.Radio100065_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                final long expireTime = (!this.showingTrackInfo && !showingTrackInfo) ? PLAYLIST_EXPIRE_MILLISECS : 0;
                loadPlaylist(expireTime);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio100065/radio_playlist_21";

                expander = expander.withResources(
                        this,
                        R.array.Radio100065_track_files,
                        R.array.Radio100065_track_titles,
                        R.array.Radio100065_track_descriptions,
                        R.array.Radio100065_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100065_track_types, R.array.Radio100065_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100065_PlaylistManager.isExpanding(this))
            {
                showRefreshMenuItem();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
            AdHelper.loadAd(this, adLayout);
        }

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * On return to the screen, an expandable list whose last status was EXPANDED is expanded
     * again, and one whose status was SAVED is reloaded with the one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio100065_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_EXPIRE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState
    (
            Bundle savedInstanceState
    )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with a START intent, unless a bind is already pending or done.
     * cacheBound takes the result of bindService, so a failed bind is tried again on the next
     * start. Each receiver is registered once, because onStop unregisters it and nulls the field.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerPreference = PodcastPreferences.getPlayerType(this);
        boolean shouldBindService = !serviceBound && !bindRequested;

        if (shouldBindService)
        {
            bindRequested = true;
            Intent playIntent2 = new Intent("com.ixlevan.usarock.audio.action.START", null, this, AudioService.class);
            playIntent2.putExtra("com.ixlevan.usarock.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(playIntent2, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service connection names the cache files and starts the cache sync.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.ixlevan.usarock.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlevan.usarock.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlevan.usarock.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlevan.usarock.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usarock.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.usarock.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.ixlevan.usarock.Radio100065.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the screen leaves the front.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Stores the track info state, the fetch in progress and the menu flags. The dialog's scroll
     * offset is read live and saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState
    (
            Bundle outState
    )
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD7_URL, lastUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * On a grant, finishes the stored sound request for pendingItemIndex; on denial it does
     * nothing. The pending request is cleared in every case, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult
    (
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager to load the saved list file; the manager replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist
            (
                    long expire
            )
    {
        Intent intent = new Intent("com.ixlevan.usarock.Radio100065.PlaylistManager.action.LOAD", null, this, Radio100065_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usarock.PlaylistManager.extra.MAX_AGE_MILLISECS", expire);
        startService(intent);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services, unregisters all receivers, stops the progress and blink
     * loops, drops cached views and hides the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio100065_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        stopTimeBlink();

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For the track info dialog, fills each section and hides any whose text is null or empty. For
     * the progress dialog, starts the fetch for pendingTrackItem: stream status for live streams,
     * asset data for bundled files, remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog
    (
            int id,
            Dialog dialog
    )
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (!showingTrackInfo)
            {
                return;
            }

            if (trackInfoView == null)
            {
                return;
            }

            TextView titleText2 = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText2 != null)
            {
                // A missing title shows the track_has_no_title placeholder.
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText2.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText2 = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText2 != null)
                {
                    artistText2.setText(trackInfoArtist);
                    artistText2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText2 != null)
                {
                    artistText2.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText2 = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText2 != null)
                {
                    albumText2.setText(trackInfoAlbum);
                    albumText2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText2 != null)
                {
                    albumText2.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText2 = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText2 != null)
                {
                    yearText2.setText(trackInfoYear);
                    yearText2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText2 != null)
                {
                    yearText2.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText2 != null)
                {
                    shoutcastText2.setText(trackInfoShoutcast);
                    shoutcastText2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText2 != null)
                {
                    shoutcastText2.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText2 = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText2 != null)
                {
                    descriptionText2.setText(trackInfoDescription);
                    descriptionText2.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can take effect.
                        scrollView.post(new Runnable()
                        {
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
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText2 != null)
                {
                    descriptionText2.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            final AudioItem item = pendingTrackItem;

            if (item == null)
            {
                // With no item to fetch, an error runnable is posted through the handler and no
                // task starts.
                if (handler != null)
                {
                    handler.post(new Radio100065TrackInfoErrorRunnable(this));
                }

                return;
            }

            if (item.type.isLiveStream()) // live streams: query the stream metadata
            {
                String url = item.uri;

                // A live stream URL equal to lastUrl skips the network query and shows the empty
                // status.
                if (isDifferentFromLastUrl(url))
                {
                    pendingTrackItem = item;

                    StreamInfoTask task = new StreamInfoTask(new Radio100065StreamStatusListener(this, item));

                    trackInfoTask = task;
                    task.execute(new String[] { url });
                }
                else
                {
                    showTrackInfo(item, StreamStatus.empty());
                }
            }
            else
            {
                pendingTrackItem = item;

                TrackInfoCallback resultHandler = new Radio100065TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(resultHandler);
                    trackInfoTask = task;

                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : "Radio100065/radio_playlist_21";
                        // Asset path example: folder "Radio100065/radio_playlist_21" and URI
                        // "a.mp3" give "Radio100065/radio_playlist_21/a.mp3"; an empty or null
                        // folder uses the URI alone.
                        String assetPath = (folder == null || "".equals(folder)) ? url : folder + "/" + url;
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[] { afd }); 
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio100065ShowTrackInfoRunnable(this, item));
                        }
                    }

                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
            }
        }
    }

    /**
     * Builds each dialog once per activity. The track info view is inflated here and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the dialog,
     * but only while a task is running.
     */
    @Override
    protected Dialog onCreateDialog
    (
            int id
    )
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                int resource = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(resource, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               public void onCancel
                                        (
                                                DialogInterface dialog
                                        )
                               {
                                   showingTrackInfo = false;
                               }
                           })
                        .create();

                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                   {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_PROGRESS);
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

    private View trackInfoView;
    private ImageButton stopButton;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Created with the activity on its main thread, so posts from background callbacks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
}
