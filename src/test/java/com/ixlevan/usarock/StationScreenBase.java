/*
 * Shared setup and helpers for the station screen tests. Each test gets a StationServer on port
 * 8000 and bound AudioService and AudioCacheService instances. A local-broadcast receiver logs the
 * screen's PlaylistManager events into managerEvents. A test calls open, or launch and later pump,
 * to start the screen from StationListActivity, then drives it with the row, item, context-menu,
 * dialog and control helpers, which all read the activity held by controller. Service starts the
 * screen queues are delivered only when pump runs, so a test controls when playlist work happens.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StationServer;

/** What the station screen tests share: the services, the station server, opening a screen as the launcher does. */
abstract class StationScreenBase {
    /**
     * Static because the static startServer assigns it and startStatuslessServer stops it; it
     * holds the current test's StationServer.
     */
    static StationServer server;

    /**
     * Its simple name keys the screen's resources and its manager's broadcast actions, e.g.
     * Radio100044_activity_title.
     */
    final Class<? extends AndromoActivity> screen;
    Application app;
    ServiceController<AudioService> serviceController;
    AudioService service;
    ServiceController<AudioCacheService> cacheController;
    /**
     * Null until launch runs; tearDown only winds the screen down when it is set.
     */
    ActivityController<? extends AndromoActivity> controller;
    /**
     * Starts of services other than AudioService and the screen's manager, in the order pump met
     * them.
     */
    final List<Intent> otherServices = new ArrayList<Intent>();
    /**
     * One entry per manager broadcast, in arrival order: the action's last segment, then a space
     * and the STATUS extra when there is one.
     */
    final List<String> managerEvents = new ArrayList<String>();
    final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.ixlevan.usarock.PlaylistManager.extra.STATUS");
            String action = intent.getAction();
            // e.g. an action ending ".PlaylistManager.broadcast.PLAYLIST_EXPANDED" without STATUS
            // is logged as "PLAYLIST_EXPANDED".
            managerEvents.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    StationScreenBase(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration and a 10 ms preparation delay to
        // Robolectric's MediaPlayer shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // bindService to AudioService then yields this instance's binder, so pump's onStartCommand
        // calls reach the service the screen is bound to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                cacheController.get().onBind(cacheIntent));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Only these five actions of this screen's manager are logged; other screens' managers
            // broadcast under other names.
            filter.addAction(Screens.managerBroadcast(screen, name));
        }
        // An IntentFilter matches only if every category of the broadcast is in it, so broadcasts
        // carrying CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the screen and the receiver must let go of it.
        if (controller != null) {
            // The screen goes through pause, stop and destroy in platform order before the
            // services it is bound to are destroyed.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        serviceController.destroy();
        cacheController.destroy();
        server.stop();
    }

    /** On port 8000, the port the station data names; other test runs on this machine may hold it a while. */
    static void startServer() throws Exception {
        // Each call makes a new server; 120 attempts one second apart give another run about two
        // minutes to free the port.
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

    void assertNoStatus(Dialog info, AudioItem station) {
        // The title shows the station's title, and the status line is GONE or INVISIBLE.
        assertEquals(station.title, text(info, R.id.title_text));
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** In place of the stand-in on port 8000: a server that answers 404 to everything, counting /7.html. */
    static HttpServer startStatuslessServer(AtomicInteger statusRequests) throws Exception {
        // The StationServer is stopped first so port 8000 is free; the caller owns the returned
        // server and must stop it.
        server.stop();
        for (int attempt = 1; ; attempt++) {
            try {
                HttpServer statusless = HttpServer.create(new InetSocketAddress(8000), 0);
                statusless.createContext("/", exchange -> {
                    if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                        statusRequests.incrementAndGet();
                    }
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                });
                statusless.start();
                return statusless;
            } catch (java.net.BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    List<String> listedUris() {
        List<String> uris = new ArrayList<String>();
        // One uri per adapter item, in list order, for comparing with expectedUris.
        for (int i = 0; i < ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            uris.add(item(i).uri);
        }
        return uris;
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the screen as the launcher does, then runs what it asks of the services. */
    void open() throws Exception {
        launch();
        pump();
    }

    /** Opens the screen as the launcher does, without running what it asks of the services. */
    void launch() throws Exception {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The screen's row is found by its "<simple name>_activity_title" string, as the launcher
        // lists it.
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Every row with the title is clicked; only the first started activity is checked
                // below.
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " is listed by the launcher", intent);
        // Fails if the row started another screen class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start, resume and visible; the services it
        // starts stay queued until pump.
        controller = Robolectric.buildActivity(screen, intent).setup();
    }

    AndromoActivity activity() {
        return controller.get();
    }

    /**
     * Delivers the started-service intents: AudioService's to the running service, the
     * PlaylistManager's to a new manager (onHandleIntent on this thread), the rest are recorded.
     */
    void pump() throws Exception {
        Class<? extends Service> manager = Screens.playlistManager(screen);
        // At most 50 rounds, each advancing the main looper by 50 ms and taking one queued start;
        // it returns once none is queued, and starts beyond 50 rounds stay queued.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The round number serves as the start id.
                service.onStartCommand(next, 0, round);
            } else if (name.equals(manager.getName())) {
                // A fresh manager per start; getDeclaredMethod requires the manager class itself
                // to declare onHandleIntent.
                Service instance = Robolectric.buildService(manager, next).create().get();
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, next);
            } else {
                otherServices.add(next);
            }
        }
    }

    View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        // Lays the list out at exactly 480 x 4000 px so rows get view holders;
        // findViewHolderForAdapterPosition gives null for a position not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    int indexOfType(AudioItem.Type type) {
        // Scans from position 0 and returns the first item of the type; the scan stops at the
        // first null item, which leads to the AssertionError.
        for (int i = 0; item(i) != null; i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " item");
    }

    /** The station uris the list should show: the arrays' files, a remote playlist as its three streams. */
    List<String> expectedUris() {
        String[] files = Screens.tracks(app, screen, "files");
        String[] types = Screens.tracks(app, screen, "types");
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            // files and types are parallel arrays, read index by index.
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
    void selectFromContextMenu(int position, int group) throws Exception {
        // The row builds the menu itself, as on a long press, so only entries the screen offers
        // for that row are present.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group is chosen.
            if (menu.getItem(i).getGroupId() == group) {
                activity().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("context menu group " + group + " is offered for row " + position);
    }

    /** Selects a context-menu group the screen handles but does not list (the cache groups). */
    void selectGroup(int position, int group) {
        // add(groupId, itemId, order, title): the position goes in as the item id, from which the
        // screen learns the row.
        MenuItem entry = new ContextMenuBuilder(activity()).add(group, position, 0, "");
        activity().onContextItemSelected(entry);
    }

    /** The screens ship with ringtone, notification and alarm entries switched off; this switches them on. */
    void offerSoundSettings() throws IllegalAccessException {
        // Only fields declared on the screen class itself are seen. Each boolean field whose
        // lower-cased name contains ringtone, notification or alarm is set to true on the open
        // activity, so launch must have run.
        for (Field field : screen.getDeclaredFields()) {
            String name = field.getName().toLowerCase();
            if (field.getType() == boolean.class && (name.contains("ringtone") || name.contains("notification") || name.contains("alarm"))) {
                field.setAccessible(true);
                field.setBoolean(activity(), true);
            }
        }
    }

    Dialog awaitDialogWith(int viewId) throws Exception {
        // Polls for up to 15 seconds of wall time, idling the main looper each pass so dialogs
        // posted from background work get shown.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only once it is showing and holds viewId.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog with the track info");
    }

    void assertControls(boolean playing) {
        // Playing means pause shown and play gone, stopped the reverse; a screen showing both or
        // neither fails one of the two checks.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity().findViewById(R.id.pause).getVisibility());
    }

    String text(int viewId) {
        return ((TextView) activity().findViewById(viewId)).getText().toString();
    }

    static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }
}
