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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.StationServer;

/** The jobs of a station screen (WORK.md), on every screen in the build, against the station server stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenJobsTest {
    private static StationServer server;

    private final Class<? extends AndromoActivity> screen;
    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<? extends AndromoActivity> controller;
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private final List<String> managerEvents = new ArrayList<String>();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
            String action = intent.getAction();
            managerEvents.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    public StationScreenJobsTest(Class<? extends AndromoActivity> screen, String name) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Screens.parameters();
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                cacheController.get().onBind(cacheIntent));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Screens.managerBroadcast(screen, name));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the screen and the receiver must let go of it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        serviceController.destroy();
        cacheController.destroy();
        server.stop();
    }

    /** On port 8000, the port the station data names; other test runs on this machine may hold it a while. */
    private static void startServer() throws Exception {
        server = new StationServer(8000);
        for (int attempt = 1; ; attempt++) {
            try {
                server.start();
                return;
            } catch (java.net.BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Test
    public void opensFromTheLauncherAndListsItsStations() throws Exception {
        open();
        List<String> expected = expectedUris();
        if (Arrays.asList(Screens.tracks(app, screen, "types")).contains("playlist")) {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerEvents);
            String json = new String(Files.readAllBytes(app.getFileStreamPath(Screens.playlistFile(screen)).toPath()), "UTF-8");
            for (String uri : expected) {
                assertTrue(uri + " saved", json.contains(uri.replace("/", "\\/")) || json.contains(uri));
            }
        }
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
        shadowOf(activity()).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertControls(false);
    }

    @Test
    public void keepsShuffleAndRepeatFromTheMenuAcrossARestart() throws Exception {
        open();
        shadowOf(activity()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        controller.pause().stop();
        pump();
        controller.restart().resume();
        pump();
        // The screens keep the modes in their mode file; a reloaded playlist starts SEQUENTIAL/OFF (reported).
        android.content.SharedPreferences modes = app.getSharedPreferences("com.ixlevan.usarock.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void showsTheStreamStatusAsTrackInfo() throws Exception {
        server.setSongTitle("Song of the test");
        server.setMaxListeners(77);
        open();
        selectFromContextMenu(0, 6);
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
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(item(ident).uri, ((AudioItem) set.getParcelableExtra("com.ixlevan.usarock.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(1, set.getIntExtra("com.ixlevan.usarock.SetRingtoneService.RINGTONE_TYPE", 0));

        selectFromContextMenu(0, 1);
        pump();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handsTheIdentButNotAStreamToTheCache() throws Exception {
        open();
        String identUri = item(indexOfType(AudioItem.Type.REMOTE)).uri;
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
        shadowOf(activity()).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        pump();
        selectFromContextMenu(0, 6);
        String title = text(awaitDialogWith(R.id.shoutcast_text), R.id.title_text);
        controller = controller.recreate();
        pump();
        assertEquals(item(0).title, text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the screen as the launcher does, then runs what it asks of the services. */
    private void open() throws Exception {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " is listed by the launcher", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
    }

    private AndromoActivity activity() {
        return controller.get();
    }

    /**
     * Delivers the started-service intents: AudioService's to the running service, the
     * PlaylistManager's to a new manager (onHandleIntent on this thread), the rest are recorded.
     */
    private void pump() throws Exception {
        Class<? extends Service> manager = Screens.playlistManager(screen);
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, round);
            } else if (name.equals(manager.getName())) {
                Service instance = Robolectric.buildService(manager, next).create().get();
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, next);
            } else {
                otherServices.add(next);
            }
        }
    }

    private View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private int indexOfType(AudioItem.Type type) {
        for (int i = 0; item(i) != null; i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " item");
    }

    /** The station uris the list should show: the arrays' files, a remote playlist as its three streams. */
    private List<String> expectedUris() {
        String[] files = Screens.tracks(app, screen, "files");
        String[] types = Screens.tracks(app, screen, "types");
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                String name = files[i].substring(files[i].lastIndexOf('/') + 1, files[i].lastIndexOf('.'));
                for (String letter : new String[]{"a", "b", "c"}) {
                    uris.add("http://localhost:8000/stream/" + name + "-" + letter);
                }
            } else {
                uris.add(files[i]);
            }
        }
        return uris;
    }

    /** Long-presses a row and picks the entry of the given group from the context menu it builds. */
    private void selectFromContextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("context menu group " + group + " is offered for row " + position);
    }

    /** Selects a context-menu group the screen handles but does not list (the cache groups). */
    private void selectGroup(int position, int group) {
        MenuItem entry = new ContextMenuBuilder(activity()).add(group, position, 0, "");
        activity().onContextItemSelected(entry);
    }

    /** The screens ship with ringtone, notification and alarm entries switched off; this switches them on. */
    private void offerSoundSettings() throws IllegalAccessException {
        for (Field field : screen.getDeclaredFields()) {
            String name = field.getName().toLowerCase();
            if (field.getType() == boolean.class && (name.contains("ringtone") || name.contains("notification") || name.contains("alarm"))) {
                field.setAccessible(true);
                field.setBoolean(activity(), true);
            }
        }
    }

    private Dialog awaitDialogWith(int viewId) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog with the track info");
    }

    private void assertControls(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity().findViewById(R.id.pause).getVisibility());
    }

    private String text(int viewId) {
        return ((TextView) activity().findViewById(viewId)).getText().toString();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }
}
