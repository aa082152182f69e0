/*
 * Runs each station-screen test once per screen class that Screens.parameters() supplies, against
 * a local StationServer, and checks the screen's jobs through assertions: listing stations,
 * driving playback, keeping shuffle and repeat modes, showing stream status, sharing, setting a
 * ringtone, caching and surviving rotation. The tests use open(), pump(), activity(), service,
 * server, controller and the recorded event and service lists, all inherited from
 * StationScreenBase. pump() is called after each action whose effect the next assertion reads.
 * Context-menu entries are chosen by position: in these tests 6 opens track info, 4 shares, 1 sets
 * a ringtone and group 12 hands an item to the cache.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StationServer;

/** The jobs of a station screen (WORK.md), on every screen in the build, against the station server stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenJobsTest extends StationScreenBase {
    /**
     * The name parameter is used only by the runner, as {1} in the Parameters name, to label each
     * run; only the screen class is passed on.
     */
    public StationScreenJobsTest(Class<? extends AndromoActivity> screen, String name) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Screens.parameters();
    }

    @Test
    public void opensFromTheLauncherAndListsItsStations() throws Exception {
        open();
        List<String> expected = expectedUris();
        // Only screens whose tracks include the playlist type load a playlist. For them the
        // manager must report not-loaded, expanded and saved, in that order, and the saved file
        // must hold each expected URI, either plain or with every slash escaped as a backslash and
        // slash.
        if (Arrays.asList(Screens.tracks(app, screen, "types")).contains("playlist")) {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerEvents);
            String json = new String(Files.readAllBytes(app.getFileStreamPath(Screens.playlistFile(screen)).toPath()), "UTF-8");
            for (String uri : expected) {
                assertTrue(uri + " saved", json.contains(uri.replace("/", "\\/")) || json.contains(uri));
            }
        }
        // Rows must match expectedUris() one for one and in order, and each row's text must be its
        // item's title.
        RecyclerView list = activity().findViewById(R.id.recycler);
        assertEquals(expected.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), ((PlaylistAdapter) list.getAdapter()).getItem(i).uri);
            assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(i).title, ((TextView) row(i)).getText().toString());
        }
    }

    @Test
    public void playsATappedStationAndTheControlsFollowTheService() throws Exception {
        open();
        // Tapping the first row must start playback, show its title and switch the controls. The
        // last foreground notification must reopen this very screen class, whichever screen is
        // under test.
        row(0).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(item(0).title, text(R.id.track_title));
        assertControls(true);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(screen.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        activity().findViewById(R.id.pause).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertControls(false);
        activity().findViewById(R.id.play).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertControls(true);
        // Stop comes from the options menu rather than a button, and must reset the elapsed time
        // to 0:00.
        shadowOf(activity()).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertControls(false);
    }

    @Test
    public void aNewLaunchLeavesThePlayingStationAlone() throws Exception {
        open();
        row(1).performClick();
        pump();
        String playing = item(1).uri;
        // The first activity is fully torn down (pause, stop, destroy) while item 1 plays; a fresh
        // open() must find the service still playing that same URI.
        controller.pause().stop().destroy();
        open();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playing, service.getCurrentItem().uri);
    }

    @Test
    public void keepsShuffleAndRepeatFromTheMenuAcrossARestart() throws Exception {
        open();
        shadowOf(activity()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The same activity is stopped and restarted, with a pump after each step. The modes are
        // then read as enum names from the shared preferences file named after AudioActivity,
        // whichever screen is under test.
        controller.pause().stop();
        pump();
        controller.restart().resume();
        pump();
        // The screens keep the modes in their mode file.
        android.content.SharedPreferences modes = app.getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // For playlist screens, a refresh from the menu followed by a tap on a row must still
        // leave the service in SHUFFLE mode.
        if (Arrays.asList(Screens.tracks(app, screen, "types")).contains("playlist")) {
            // A refreshed list keeps the chosen shuffle mode.
            shadowOf(activity()).clickMenuItem(R.id.refresh);
            pump();
            row(0).performClick();
            pump();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        }
    }

    @Test
    public void showsTheStreamStatusAsTrackInfo() throws Exception {
        // The title and listener limit are set before open(), so the status line the server
        // computes carries them; for example, max listeners 77 must appear through the
        // metadata_max_listeners string.
        server.setSongTitle("Song of the test");
        server.setMaxListeners(77);
        open();
        selectFromContextMenu(0, 6);
        // Entry 6 first shows a progress dialog while the status loads; the info dialog is awaited
        // only after pump().
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        pump();
        Dialog info = awaitDialogWith(R.id.shoutcast_text);
        assertTrue(text(info, R.id.title_text).contains("Song of the test"));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_max_listeners, 77)));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void sharesAStationFromTheContextMenuAndTheActionBar() throws Exception {
        open();
        // Entry 4 shares the chosen row as the listening_to text, built from its title, a space
        // and its URI. The action-bar share is checked only to start with listening_to given an
        // empty argument.
        selectFromContextMenu(0, 4);
        Intent send = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, item(0).title + " " + item(0).uri), send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity()).clickMenuItem(R.id.share);
        send = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));
    }

    @Test
    public void setsTheIdentAsRingtoneAfterTheWriteSettingsGrant() throws Exception {
        // WRITE_SETTINGS is set to errored through AppOpsManager so that canWrite is false, and
        // external storage is granted and mounted. The dialog's positive button must then start
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        offerSoundSettings();
        int ident = indexOfType(AudioItem.Type.REMOTE);
        selectFromContextMenu(ident, 1);
        assertFalse("WRITE_SETTINGS not granted yet", Settings.System.canWrite(app));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is switched to allowed before the result comes back. The last recorded service
        // start must then be SetRingtoneService with the ident item and ringtone type 1.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(item(ident).uri, ((AudioItem) set.getParcelableExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(1, set.getIntExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", 0));

        // The same entry on row 0 must not start a service and must instead toast that a live
        // stream cannot be set as the ringtone.
        selectFromContextMenu(0, 1);
        pump();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handsTheIdentButNotAStreamToTheCache() throws Exception {
        open();
        String identUri = item(indexOfType(AudioItem.Type.REMOTE)).uri;
        // Group 12 is chosen for both row 0 and the remote ident, yet only the ident URI may reach
        // FileDownloader; the filter ignores starts of other services.
        selectGroup(0, 12);
        selectGroup(indexOfType(AudioItem.Type.REMOTE), 12);
        pump();
        List<String> downloads = new ArrayList<String>();
        for (Intent intent : otherServices) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                downloads.add(intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI"));
            }
        }
        assertEquals(Arrays.asList(identUri), downloads);
    }

    @Test
    public void goesToTheCurrentTrackAndKeepsItsStateAcrossRotation() throws Exception {
        open();
        // With nothing playing, this menu entry only toasts no_current_track.
        shadowOf(activity()).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        pump();
        selectFromContextMenu(0, 6);
        String title = text(awaitDialogWith(R.id.shoutcast_text), R.id.title_text);
        // Recreating the activity, as a rotation does, must keep the track title, the info dialog
        // still showing with the same title, and playback. The controller that recreate returns is
        // stored back for later steps.
        controller = controller.recreate();
        pump();
        assertEquals(item(0).title, text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheStationWithoutStatus() throws Exception {
        open();
        int live = indexOfType(AudioItem.Type.LIVE);
        // The server is stopped before the request, so the dialog must still appear, but it must
        // show only the station without status.
        server.stop();
        selectFromContextMenu(live, 6);
        assertNoStatus(awaitDialogWith(R.id.shoutcast_text), item(live));
    }

    @Test
    public void aMissingStatusPageIsNotAskedForAgain() throws Exception {
        open();
        int live = indexOfType(AudioItem.Type.LIVE);
        // The counter handed to startStatuslessServer lets the test require that two info requests
        // for the live row make exactly one status request. The server is stopped in finally, even
        // when an assertion fails.
        AtomicInteger statusRequests = new AtomicInteger();
        HttpServer statusless = startStatuslessServer(statusRequests);
        try {
            selectFromContextMenu(live, 6);
            Dialog info = awaitDialogWith(R.id.shoutcast_text);
            assertNoStatus(info, item(live));
            info.dismiss();
            selectFromContextMenu(live, 6);
            assertNoStatus(awaitDialogWith(R.id.shoutcast_text), item(live));
            assertEquals(1, statusRequests.get());
        } finally {
            statusless.stop(0);
        }
    }
}
