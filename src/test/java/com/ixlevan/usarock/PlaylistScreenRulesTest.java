/*
 * Checks, for each screen that Screens.expandableParameters yields, how the screen behaves when
 * its PlaylistManager has no playlist, when the saved playlist file is not JSON, and when the
 * station server is down at first. The tests use the base class's launch, open, pump, server and
 * list helpers. They compare managerEvents, whose entries begin with the manager's broadcast
 * names, and compare listedUris with expectedUris.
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

/** The rules of a screen whose list comes from its PlaylistManager: no playlist yet, one that fails to load or to expand. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenRulesTest extends StationScreenBase {
    /**
     * name only labels the run through the "{1}" pattern; the constructor ignores it.
     */
    public PlaylistScreenRulesTest(Class<? extends AndromoActivity> screen, String name) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() throws Exception {
        return Screens.expandableParameters();
    }

    @Test
    public void withNoPlaylistYetTheContextEntriesSaySoAndPlayDoesNothing() throws Exception {
        // Write-settings access, the storage write permission and a mounted external storage are
        // set before launch, so the screen starts with all three available.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        offerSoundSettings();
        String noPlaylist = app.getString(R.string.error_no_playlist);
        // ShadowToast is reset before each group, so the latest toast read belongs to that group's
        // menu entry.
        for (int group : new int[]{4, 1, 2}) {
            ShadowToast.reset();
            selectGroup(0, group);
            // Idling the main looper runs any posted work, so the toast is shown before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("group " + group, noPlaylist, ShadowToast.getTextOfLatestToast());
        }
        // Play has no toast (prev/next, which have one, are ids without views): the service is told to play, and doesn't.
        activity().findViewById(R.id.play).performClick();
        // Robolectric records started services without running them, so every recorded intent is
        // drained and only those for AudioService are passed to the test's service by hand.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            }
        }
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aSavedPlaylistThatIsNotJsonIsExpandedAgainFromTheArrays() throws Exception {
        // Non-JSON is written where the screen's playlist is saved, so the manager's load fails
        // before it expands.
        Files.write(app.getFileStreamPath(Screens.playlistFile(screen)).toPath(), "not a playlist {".getBytes("UTF-8"));
        open();
        // Only the start is checked, since the status that follows PLAYLIST_NOT_LOADED is not
        // fixed here.
        assertTrue(managerEvents.toString(), managerEvents.get(0).startsWith("PLAYLIST_NOT_LOADED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerEvents.subList(1, managerEvents.size()));
        assertEquals(expectedUris(), listedUris());
    }

    @Test
    public void anUnreachableRemotePlaylistAddsNothingUntilARefreshReachesIt() throws Exception {
        // With the server stopped before opening, expanding the playlist entries reaches nothing.
        server.stop();
        open();
        List<String> withoutPlaylist = new ArrayList<String>();
        String[] files = Screens.tracks(app, screen, "files");
        String[] types = Screens.tracks(app, screen, "types");
        for (int i = 0; i < files.length; i++) {
            // Playlist entries add nothing while the server is down, so only the other files are
            // listed, in array order.
            if (!"playlist".equals(types[i])) {
                withoutPlaylist.add(files[i]);
            }
        }
        assertEquals(withoutPlaylist, listedUris());
        startServer();
        // The refresh comes after restarting the server, and pump() then runs the resulting work
        // before the list is read.
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        pump();
        assertEquals(expectedUris(), listedUris());
    }
}
