/*
 * Runs once for each screen from Radio100044 to Radio100082. For each, it loads the screen's
 * `_PlaylistManager` IntentService by name and drives its EXPAND, LOAD and CANCEL actions against
 * a shared StationServer on port 8000. A local-broadcast receiver registered for the manager's
 * five broadcast actions collects every intent, and names() reduces each one to its action suffix
 * plus STATUS. The manager's static playlist and status are read and written by reflection,
 * matched on signature. Each test starts the service and then calls finish(), so the broadcasts
 * have arrived before it asserts.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubs.StationServer;

/** Each screen's PlaylistManager: expand and save, load, and the error paths, against the station server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this single prefix with no screen name in it, unlike actions and
     * broadcasts, which are built from prefix.
     */
    private static final String EXTRA = "com.ixlevan.usarock.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio1000{0}")
    public static List<Object[]> screens() {
        // rangeClosed includes both ends, giving 39 screens, 44 through 82.
        return IntStream.rangeClosed(44, 82).mapToObj(n -> new Object[] {n}).collect(Collectors.toList());
    }

    private final String screen, prefix;
    private Class<? extends IntentService> cls;
    private Application app;
    /** Port 8000 as in the station data, started once and shared; other test runs may hold it for a while. */
    private static StationServer server;
    private IntentService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(int n) {
        screen = "Radio1000" + n;
        // For example, n = 44 gives "com.ixlevan.usarock.Radio100044.PlaylistManager.", to which
        // "action." or "broadcast." plus a name is appended.
        prefix = "com.ixlevan.usarock." + screen + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Class.forName throws if the screen has no such manager class, which fails setUp for that
        // screen.
        cls = (Class<? extends IntentService>) Class.forName("com.ixlevan.usarock." + screen + "_PlaylistManager");
        app = RuntimeEnvironment.getApplication();
        // The loop runs only while server is null. A BindException retries every 500 ms and is
        // rethrown on try 240, after 240 sleeps, or two minutes.
        for (int tries = 0; server == null; tries++) {
            try {
                (server = new StationServer(8000)).start();
            } catch (java.net.BindException e) {
                // The assignment happened before start() threw, so server must be reset or the
                // loop would end with an unstarted server.
                server = null;
                if (tries == 240) throw e;
                Thread.sleep(500);
            }
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent whose category the filter lacks does not match, so adding CATEGORY_DEFAULT
        // lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The playlist is set through a static method, so it outlives each service instance;
        // clearing it here and in tearDown keeps one test's playlist out of the next.
        setPlaylist(null);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        setPlaylist(null);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    public void expandFetchesEntriesAndSaves() throws Exception {
        setPlaylist(new Playlist.PlaylistExpander("com.ixlevan.usarock." + screen, screen).build());
        // expandIntent sets SAVE_AFTER_EXPANDING, so the manager reports PLAYLIST_EXPANDED and
        // then PLAYLIST_SAVED, in that order.
        start(expandIntent("expanded.json"));
        finish();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        assertEquals("com.ixlevan.usarock." + screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", status());
        Playlist expanded = getPlaylist();
        assertEquals("com.ixlevan.usarock." + screen, expanded.id);
        assertEquals(expectedTracks(), tracks(expanded));
        // A fresh loader reads the file back, so the check covers what was written to disk and not
        // only the in-memory playlist.
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(app, "expanded.json");
        assertEquals(expectedTracks(), tracks(file.getPlaylist(app)));
    }

    @Test
    public void loadReadsTheSavedJson() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander(screen, screen).expand(array("files"), array("titles"),
                array("descriptions"), array("types")).build();
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        // A one-minute maximum age (60000 ms) exceeds the age of a file written just before, so
        // the status is FRESH.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        finish();
        assertEquals(List.of("PLAYLIST_LOADED"), names());
        assertEquals("saved.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("FRESH", status());
        assertEquals(tracks(saved), tracks(getPlaylist()));
    }

    @Test
    public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception {
        // missing.json is never written, so the load reports NOT_FOUND, here with no maximum age
        // given.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        finish();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), names());
        assertEquals("missing.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("NOT_FOUND", status());

        broadcasts.clear();
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A timestamp two days old (2 × 86400000 ms), against a one-day maximum age, makes the
            // file STALE although its JSON is valid.
            long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
            out.write(("{\"header\":{\"timestamp\":" + twoDaysAgo + ",\"id\":\"x\"},\"tracks\":[]}").getBytes("UTF-8"));
        }
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        finish();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), names());
        assertEquals("STALE", status());
        // A stale file sets no playlist, so the manager's playlist stays the null that setUp left.
        assertNull(getPlaylist());

        broadcasts.clear();
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Text that is not JSON gives ERROR_LOADING rather than NOT_FOUND.
            out.write("not a playlist {".getBytes("UTF-8"));
        }
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        finish();
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), names());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void cancelStopsQueuedWork() throws Exception {
        Playlist original = new Playlist.PlaylistExpander("com.ixlevan.usarock." + screen, screen).build();
        new Playlist.PlaylistLoader(original).save(app, "saved.json");
        setPlaylist(original);
        Intent expand = expandIntent("cancelled.json");
        // create() alone runs onCreate, which gives the service its worker looper, and no intent
        // is started yet, so the blocking runnable can be queued first.
        service = Robolectric.buildService(cls, expand).create().get();
        // The worker is busy while EXPAND and LOAD wait behind it and CANCEL arrives on the main thread.
        CountDownLatch busy = new CountDownLatch(1);
        // The runnable waits on busy, which is counted down only after all three starts, so the
        // EXPAND and LOAD messages stay queued until CANCEL has gone in.
        new Handler(looper()).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Start ids 1, 2 and 3 keep the three requests distinct.
        service.onStartCommand(expand, 0, 1);
        service.onStartCommand(action("LOAD").putExtra(EXTRA + "FILENAME", "saved.json"), 0, 2);
        service.onStartCommand(action("CANCEL"), 0, 3);
        busy.countDown();
        finish();
        // Each cancelled intent reports its cancel once; none loads, expands or saves.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), names());
        assertEquals("CANCELLED_LOADING", status());
        // The unchanged playlist and the absent cancelled.json show that neither queued intent did
        // its work.
        assertEquals(original, getPlaylist());
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
    }

    private Intent action(String name) {
        // An explicit intent: the action name plus the manager class as component, with no data
        // URI.
        return new Intent(prefix + "action." + name, null, app, cls);
    }

    private Intent expandIntent(String filename) {
        // The four resource ids are looked up by name from the screen's track arrays, as id()
        // shows.
        return action("EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", id("files")).putExtra(EXTRA + "TITLES_RES_ID", id("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id("types"));
    }

    private void start(Intent intent) {
        // Each call builds and creates a new service instance, and service then points to it so
        // that looper() reads that instance's worker looper.
        service = Robolectric.buildService(cls, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    /** Waits until the worker thread has handled every queued intent, then delivers the broadcasts. */
    private void finish() {
        // The worker looper must be idled first so the handled intents send their broadcasts;
        // LocalBroadcastManager then delivers them through a main-looper handler, which the second
        // idle runs.
        shadowOf(looper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Looper looper() {
        // mServiceLooper is IntentService's private field for its worker looper, read by
        // reflection.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** The broadcasts received, each as its name and the STATUS extra when it has one. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // For example, action prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
            // becomes "PLAYLIST_NOT_LOADED STALE"; with no STATUS, only the suffix is kept.
            names.add(b.getAction().substring((prefix + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /** Calls the manager's static method of this signature, whatever its name in this manager. */
    private Object callStatic(Class<?> returns, Class<?> param, Object arg) throws Exception {
        // Takes the first declared static method with exactly this return type and parameter list,
        // where a null param means no parameters; if two match, getDeclaredMethods order decides.
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && List.of(m.getParameterTypes()).equals(param == null ? List.of() : List.of(param))) {
                // setAccessible lets the test call a private static method.
                m.setAccessible(true);
                return param == null ? m.invoke(null) : m.invoke(null, arg);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " has no static " + returns + "(" + param + ")");
    }

    private void setPlaylist(Playlist playlist) throws Exception { callStatic(void.class, Playlist.class, playlist); }

    private Playlist getPlaylist() throws Exception { return (Playlist) callStatic(Playlist.class, null, null); }

    /** The stored status, through the manager's own reader (one keeps its preferences under another name). */
    private String status() throws Exception {
        // The match is on the exact parameter type, so the reader found must declare
        // ContextWrapper, not Context.
        return callStatic(PlaylistStatus.class, android.content.ContextWrapper.class, app).toString();
    }

    private int id(String kind) {
        // For example, screen Radio100044 and kind "files" look up the array
        // Radio100044_track_files; getIdentifier returns 0 when there is none.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(id(kind));
    }

    /** The screen's tracks with each playlist track replaced by the three streams the server lists. */
    private List<String> expectedTracks() {
        String[] files = array("files"), titles = array("titles"), types = array("types");
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                // The regex keeps the last path segment without its .pls or .m3u extension, so
                // ".../foo.pls" gives "foo" and the entries become stream/foo-a, foo-b and foo-c;
                // a name that doesn't match is left whole.
                String name = files[i].replaceAll(".*/([^/]+)\\.(pls|m3u)$", "$1");
                for (String letter : new String[] {"A", "B", "C"}) {
                    tracks.add("http://localhost:8000/stream/" + name + "-" + letter.toLowerCase()
                            + " | Placeholder stream " + letter + " (local test server) | LIVE");
                }
            } else {
                // Other tracks keep their file and title, and their type token goes through
                // fromToken so it compares with item.type.
                tracks.add(files[i] + " | " + titles[i] + " | " + AudioItem.Type.fromToken(types[i]));
            }
        }
        return tracks;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Only uri, title and type are compared here; descriptions are left out.
            tracks.add(item.uri + " | " + item.title + " | " + item.type);
        }
        return tracks;
    }
}
