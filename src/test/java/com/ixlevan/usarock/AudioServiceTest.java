package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
import java.util.List;

/** AudioService's own error path. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Before
    public void setUp() {
        ServiceWork.begin();
    }

    @After
    public void tearDown() {
        ServiceWork.finish();
    }

    @Test
    public void failingDataSourceBroadcastsErrorAndStops() {
        String uri = "http://localhost:1/stream/t3";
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
        Intent state = broadcasts.get(broadcasts.indexOf(error) - 1);
        assertEquals(AudioService.PlaybackState.Stopped.name(), state.getStringExtra("com.ixlevan.usarock.extra.STATE"));
        assertTrue(service.isStopped());
    }
}
