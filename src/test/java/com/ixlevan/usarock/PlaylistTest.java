/*
 * Tests Playlist.PlaylistExpander, PlaylistLoader, the index moves and AudioItem parcelling. Each
 * test gets its own StationServer, which setUp starts on a system-chosen port and tearDown stops.
 * url() builds addresses on that port, and tracks() flattens a playlist to uri, title, description
 * and type so whole lists can be compared.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

/** The rules Playlist, its expander and loader, and AudioItem rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private StationServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which getPort then reports for url().
        server = new StationServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.uri + " | " + item.title + " | " + item.description + " | " + item.type);
        }
        return tracks;
    }

    @Test
    public void plsAndM3uExpandIntoTheirEntriesAndAnUnreachableOneAddsNothing() throws Exception {
        int closedPort;
        // A socket is opened on a free port and closed at once, leaving a port nothing listens on
        // for the unreachable entry.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] files = {url("/stream/s-a"), url("/p.pls"), "http://localhost:" + closedPort + "/gone.pls",
                url("/q.m3u"), url("/ident/s.wav"), "ident.wav"};
        String[] titles = {"Live", "Pls", "Gone", "M3u", "Ident", "Asset"};
        String[] descriptions = {"d0", "d1", "d2", "d3", "d4", "d5"};
        // " playlist " with spaces still expands, as the expected list shows, so type tokens are
        // compared after trimming.
        String[] types = {"live", "playlist", "playlist", " playlist ", "remote", "asset"};
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build();
        List<String> expected = new ArrayList<String>();
        expected.add(url("/stream/s-a") + " | Live | d0 | LIVE");
        // Each reachable list expands, in input order, into three LIVE entries a, b and c, with
        // the server's titles and the list's own description; the entry at the closed port adds
        // none.
        for (String[] list : new String[][] {{"p", "d1"}, {"q", "d3"}}) {
            for (String letter : new String[] {"a", "b", "c"}) {
                expected.add(url("/stream/" + list[0] + "-" + letter) + " | Placeholder stream "
                        + letter.toUpperCase() + " (local test server) | " + list[1] + " | LIVE");
            }
        }
        expected.add(url("/ident/s.wav") + " | Ident | d4 | REMOTE");
        expected.add("ident.wav | Asset | d5 | ASSET");
        assertEquals(expected, tracks(playlist));
    }

    @Test
    public void aCancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // cancel() comes before expand(), and build() then returns null instead of a playlist.
        expander.cancel();
        expander.expand(new String[] {url("/p.pls")}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
        assertNull(expander.build());
    }

    @Test
    public void jsonSaveAndLoadRoundTrip() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // The folder, shuffle and repeat values are set so the round trip shows that they are
        // saved and read back.
        expander.folder = "music";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The comma, the quote and the non-ASCII character test escaping. The m3u expands to three
        // entries and the asset adds one, so the playlist has 4.
        Playlist saved = expander.expand(new String[] {url("/p.m3u"), "a.mp3"}, new String[] {"P", "A, with comma"},
                new String[] {"d\"q", "é"}, new String[] {"playlist", "asset"}).build();
        // before is taken ahead of save, so the stored timestamp must lie between it and the time
        // of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(List.of("id", "name", "music", "SHUFFLE", "ALL_TRACKS"), List.of(loaded.id, loaded.name,
                loaded.folder, loaded.shuffleMode.name(), loaded.repeatMode.name()));
        assertEquals(4, loaded.size());
        assertEquals(tracks(saved), tracks(loaded));

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "bad.json");
        // A file that is not JSON marks the loader as failed and leaves getPlaylist null, without
        // throwing.
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(context));
        try {
            // A missing file, unlike a bad one, throws FileNotFoundException out of load.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void isExpandableWhenAnyTrackIsAPlaylist() {
        // Radio100044's types include a playlist and Radio100045's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Radio100044_track_types, R.array.Radio100044_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio100045_track_types, R.array.Radio100045_track_files));
    }

    @Test
    public void advanceAndPreviousWrapAndShufflePicksAnotherTrack() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        List<Integer> visited = new ArrayList<Integer>();
        // The first advance lands on 0. Advancing from 2 wraps to 0, and previous from 0 wraps to
        // 2, giving 0, 1, 2, 0 and then 2, 1.
        for (int i = 0; i < 4; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        playlist.previous();
        visited.add(playlist.getCurrentIndex());
        playlist.previous();
        visited.add(playlist.getCurrentIndex());
        assertEquals(List.of(0, 1, 2, 0, 2, 1), visited);

        // Repeat is only a setting for the player: advance still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean[] seen = new boolean[3];
        // Over 200 shuffled advances, each index stays valid and differs from the one before, and
        // all three indexes are reached.
        for (int i = 0; i < 200; i++) {
            int from = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(from, playlist.getCurrentIndex());
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void audioItemParcelRoundTrip() {
        // description is passed as null and must come back null from the parcel.
        AudioItem item = new AudioItem("T", null, "Al", "Ar", "1999", "http://h/x.mp3", AudioItem.Type.REMOTE);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position is rewound to 0 so the read starts at the written data and not at its end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(List.of("T", "Al", "Ar", "1999", "http://h/x.mp3"),
                List.of(copy.title, copy.album, copy.artist, copy.year, copy.uri));
        assertNull(copy.description);
        assertEquals(AudioItem.Type.REMOTE, copy.type);
    }
}
