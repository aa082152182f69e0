/*
 * Drives AudioService as a screen and its notification do. A three-track playlist is handed over
 * with setPlaylist, and play, pause, next, previous and stop intents are delivered through
 * startCommand. MediaPlayer is the Robolectric shadow, so playback time moves only when the main
 * looper is idled; elapse and playToTheEnd do that. The state, track and now-playing broadcasts
 * are recorded, and drain turns them into short strings and clears them, so each assertion sees
 * only the events since the previous drain.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's own jobs, driven through its intents, and its error path. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** The MediaPlayer shadow prepares a track in 10 ms and plays it for DURATION ms. */
    private static final int DURATION = 1000;
    /**
     * These names must match the broadcasts AudioService sends, or the recorded list stays empty.
     */
    private static final String STATE_CHANGED = "com.ixlevan.usarock.broadcast.STATE_CHANGED";
    private static final String TRACK_CHANGED = "com.ixlevan.usarock.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING = "com.ixlevan.usarock.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private List<Intent> broadcasts;
    /**
     * send pre-increments, so the first intent it delivers carries id 2 and each later one a new
     * id.
     */
    private int startId = 1;

    @Before
    public void setUp() {
        ServiceWork.begin();
    }

    @After
    public void tearDown() {
        ServiceWork.finish();
    }

    /** A started service holding the three-track playlist a screen hands over through the binder. */
    private void startWithPlaylist() {
        // Every data source gets the same info: DURATION ms long, prepared after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        // Item 0 is a live stream, items 1 and 2 remote files; all descriptions are empty.
        playlist = new Playlist.PlaylistExpander("com.ixlevan.usarock.Radio100044", "tracks").expand(
                new String[] {"http://localhost/a", "http://localhost/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"live", "remote", "remote"}).build();
        broadcasts = ServiceWork.record(STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING);
        controller = ServiceWork.start(AudioService.class, new Intent());
        service = controller.get();
        // Handed over directly, as a screen does through the binder.
        service.setPlaylist(playlist);
    }

    /** Sends the service an intent of action, as the screens and the notification do, and lets it settle. */
    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // Without TRACK_INDEX, play resumes the current track instead of starting one.
        if (index != null) {
            intent.putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", index.intValue());
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // 10 ms covers the shadow's preparation delay, so a started track has reached Playing
        // before send returns.
        elapse(10);
    }

    /** Lets millis of playback pass on the main looper, which runs the MediaPlayer shadow's events. */
    private static void elapse(int millis) {
        // idleFor runs every main-looper task that falls due within millis, including the shadow's
        // completion event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the current track to its end and lets the next one, if any, get prepared. */
    private static void playToTheEnd() {
        elapse(DURATION);
        // The extra 10 ms lets the following track finish preparing.
        elapse(10);
    }

    /** The recorded broadcasts since the last call, as "STATE Playing", "TRACK" and "TEXT B". */
    private List<String> drain() {
        List<String> events = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                events.add("STATE " + intent.getStringExtra("com.ixlevan.usarock.extra.STATE"));
            } else if (TRACK_CHANGED.equals(intent.getAction())) {
                events.add("TRACK");
            } else {
                events.add("TEXT " + intent.getStringExtra("com.ixlevan.usarock.extra.NOW_PLAYING_TEXT"));
            }
        }
        broadcasts.clear();
        return events;
    }

    /** The broadcasts of a track starting. */
    private static List<String> startOf(String title) {
        // The order a track start produces: new text, track change, then Preparing and Playing.
        return Arrays.asList("TEXT " + title, "TRACK", "STATE Preparing", "STATE Playing");
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The service and the playlist must agree on the state.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(title, service.getNowPlayingText());
    }

    @Test
    public void playsPausesStopsAndAdvancesThroughAPlaylistWithItsBroadcasts() {
        startWithPlaylist();

        send(service.getPlayAction(), 1);
        assertPlaying(1, "B");
        assertEquals(startOf("B"), drain());

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("STATE Paused"), drain());
        // DURATION ms would end a playing track, so the track still being paused proves time does
        // not run while paused.
        elapse(DURATION);
        assertTrue("a paused track does not end", service.isPaused());
        send(service.getPlayAction(), null);
        assertPlaying(1, "B");
        assertEquals("the paused track resumes", Arrays.asList("STATE Playing"), drain());

        // Resumed B plays out and the list moves on to C.
        playToTheEnd();
        assertPlaying(2, "C");
        assertEquals(startOf("C"), drain());
        // From the last index 2, next wraps to 0.
        send(service.getNextAction(), null);
        assertPlaying(0, "A");
        assertEquals("next goes from the last track to the first", startOf("A"), drain());
        // From index 0, previous wraps back to 2.
        send(service.getPreviousAction(), null);
        assertPlaying(2, "C");
        assertEquals(startOf("C"), drain());

        send(service.getStopAction(), null);
        assertTrue(service.isStopped());
        // Stop also releases the track.
        assertFalse(service.hasTrack());
        assertEquals(Arrays.asList("STATE Stopped"), drain());
        elapse(DURATION);
        assertTrue("a stopped track does not end", service.isStopped());
        assertEquals(Arrays.asList(), drain());
    }

    @Test
    public void atTheEndOfTheListItStopsUnlessRepeatAllOrShuffle() {
        startWithPlaylist();
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // Without repeat, the end of the last track stops playback and the index stays at 2.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        assertPlaying(0, "A");

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // Shuffle keeps playback going at the end of the list even with repeat OFF.
        assertTrue(service.isPlaying());
        assertNotEquals("shuffle moves to another track", 2, playlist.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatReplaysTheTrack() {
        startWithPlaylist();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        for (int index = 0; index < 3; index++) {
            send(service.getPlayAction(), index);
            // Clears the start events of the first play, so the next drain holds only the replay.
            drain();
            playToTheEnd();
            // With ONE_TRACK the same index and title come back after the track ends.
            assertPlaying(index, playlist.getItem(index).title);
            assertEquals(startOf(playlist.getItem(index).title), drain());
        }
    }

    @Test
    public void failingDataSourceBroadcastsErrorAndStops() {
        String uri = "http://localhost:1/stream/t3";
        // setDataSource for this address throws, so the first play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
        Playlist playlist = new Playlist.PlaylistExpander("com.ixlevan.usarock.Radio100044", "t3")
                .expand(new String[] {uri}, new String[] {"T3 station"}, new String[] {""}, new String[] {"live"}).build();
        List<Intent> broadcasts = ServiceWork.record("com.ixlevan.usarock.broadcast.ERROR", "com.ixlevan.usarock.broadcast.STATE_CHANGED");

        ServiceController<AudioService> controller = ServiceWork.start(AudioService.class, new Intent());
        AudioService service = controller.get();
        service.setPlaylist(playlist);
        controller.withIntent(new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra("com.ixlevan.usarock.extra.TRACK_INDEX", 0)).startCommand(0, 2);

        Intent error = ServiceWork.await(broadcasts, "com.ixlevan.usarock.broadcast.ERROR", 1);
        assertTrue(error.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE").contains("T3 station"));
        // The Stopped state broadcast comes right before the error broadcast.
        Intent state = broadcasts.get(broadcasts.indexOf(error) - 1);
        assertEquals(AudioService.PlaybackState.Stopped.name(), state.getStringExtra("com.ixlevan.usarock.extra.STATE"));
        assertTrue(service.isStopped());
    }
}
