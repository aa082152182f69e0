/*
 * Runs the track-info tasks under Robolectric and records what their listeners receive.
 * StreamInfoTask is pointed at a running StationServer, at a small HttpServer whose status code
 * and body each step sets, and at a port with nothing listening. AssetInfoTask and RemoteInfoTask
 * read tags that ShadowMediaMetadataRetriever is given for each DataSource. Every task goes
 * through run(), which waits for the background work and then idles the main looper before the
 * test reads what the listeners received.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.StationServer;

/** StreamInfoTask against the station server and broken ones; the tag tasks through the retriever shadow. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private StationServer server;
    /**
     * Collects, in call order, each StreamStatus passed to onResult (null included) and each error
     * as the uri, a space and the code.
     */
    private final List<Object> results = new ArrayList<Object>();

    private final RemoteTrackInfoTask.ResultListener resultListener = new RemoteTrackInfoTask.ResultListener() {
        @Override
        public void onResult(StreamStatus result) {
            results.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server on a free port, so no listener counts or song title carry
        // over between tests.
        server = new StationServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * get() returns once the background work is done; anything the task posts to the main looper
     * runs only when that looper is idled.
     */
    private static void run(AsyncTask<?, ?, ?> executed) throws Exception {
        executed.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusIsTheLineTheServerComputed() throws Exception {
        // The title contains commas, so the task must keep everything after the sixth comma of the
        // status line as the song title.
        server.setSongTitle("Artist, The - Song, Part 2");
        server.setMaxListeners(50);
        String stream = "http://localhost:" + server.getPort() + "/stream/s-a";
        // A real listener is held open and its 44-byte WAV header read, so the server counts it.
        // Current, peak and unique listeners are each 1, max is the 50 set above, and the bitrate
        // is 8000 × 1 × 16 / 1000 = 128.
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read(new byte[44]);
            run(new StreamInfoTask(resultListener).execute(stream));
        }
        StreamStatus info = (StreamStatus) results.get(0);
        assertEquals(1, results.size());
        assertEquals(List.of(1, 1, 1, 50, 1, 128), List.of(info.currentListeners, info.online, info.peakListeners,
                info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());

        // Off air, the second field of the status line is 0; a plain TrackInfoTask.Listener
        // receives the status directly.
        server.setOnAir(false);
        List<StreamStatus> plain = new ArrayList<StreamStatus>();
        run(new StreamInfoTask((TrackInfoTask.Listener) plain::add).execute(stream));
        assertEquals(0, plain.get(0).online);
    }

    @Test
    public void aFailingStatusPageOrADownServerGivesItsCode() throws Exception {
        // Holds the status code and body that the handler sends next; each step sets both before
        // running a task.
        String[] reply = new String[2];
        HttpServer broken = HttpServer.create(new InetSocketAddress(0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        // The port comes from a socket that is closed at once, so connecting to it fails as it
        // would for a server that is down.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String stream = "http://localhost:" + broken.getAddress().getPort() + "/stream/x";
            // A 404 must give code -1, a 200 page with no status line -3, and the refused
            // connection -2.
            reply[0] = "404";
            reply[1] = "Not found";
            run(new StreamInfoTask(resultListener).execute(stream));
            reply[0] = "200";
            reply[1] = "<html><body>no status here</body></html>";
            run(new StreamInfoTask(resultListener).execute(stream));
            String down = "http://localhost:" + closedPort + "/stream/x";
            run(new StreamInfoTask(resultListener).execute(down));
            // Each failure: onError with the uri and its code, then onResult(null).
            assertEquals(Arrays.asList(stream + " -1", null, stream + " -3", null, down + " -2", null), results);
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void assetAndRemoteTagsComeFromTheRetriever() throws Exception {
        // The retriever is a shadow that reads nothing, so the descriptor needs no open file; its
        // close is only recorded (a real one needs reflection that Java 17 forbids here).
        boolean[] closed = new boolean[1];
        // The descriptor wraps an empty FileDescriptor with start 16 and length 1000. The asset
        // DataSource below is built from the same descriptor, offset and length, so the task's
        // retriever is given the tags added for it.
        AssetFileDescriptor afd = new AssetFileDescriptor(ReflectionHelpers.callConstructor(ParcelFileDescriptor.class,
                ReflectionHelpers.ClassParameter.from(FileDescriptor.class, new FileDescriptor())), 16, 1000) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 16, 1000);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ident");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station");
        List<TrackInfo> infos = new ArrayList<TrackInfo>();
        // AssetInfoTask must close the descriptor it was given, and closed[0] records that it did.
        run(new AssetInfoTask((TrackInfoCallback) infos::add).execute(afd));

        // Only album and year are tagged for this source, so its title and artist must come back
        // empty.
        String remote = "http://localhost:" + server.getPort() + "/ident/s.wav";
        DataSource remoteSource = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run(new RemoteInfoTask((TrackInfoCallback) infos::add).execute(remote));
        // No tags at all: every field is empty, and a Listener hears "no stream status".
        String untagged = "http://localhost:" + server.getPort() + "/ident/none.wav";
        run(new RemoteInfoTask((TrackInfoCallback) infos::add).execute(untagged));
        List<StreamStatus> plain = new ArrayList<StreamStatus>();
        run(new RemoteInfoTask((TrackInfoTask.Listener) plain::add).execute(untagged));
        // A source the retriever cannot read gives null to both kinds of listener.
        String broken = "http://localhost:" + server.getPort() + "/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        run(new RemoteInfoTask((TrackInfoCallback) infos::add).execute(broken));
        run(new RemoteInfoTask((TrackInfoTask.Listener) plain::add).execute(broken));

        // The indexes below follow the call order. infos holds the asset, the remote, the untagged
        // source, then null for the broken one; plain holds the shared StreamStatus.empty() for
        // the untagged source, then null.
        assertTrue(closed[0]);
        assertEquals(List.of("Ident", "Station", "", ""), tags(infos.get(0)));
        assertEquals(List.of("", "", "Album", "2001"), tags(infos.get(1)));
        assertEquals(List.of("", "", "", ""), tags(infos.get(2)));
        assertNull(infos.get(3));
        assertSame(StreamStatus.empty(), plain.get(0));
        assertNull(plain.get(1));
    }

    /**
     * Orders the four tag fields as title, artist, album and year for the list comparisons above.
     */
    private static List<String> tags(TrackInfo info) {
        return List.of(info.title, info.artist, info.album, info.year);
    }
}
