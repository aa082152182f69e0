/*
 * Exercises AudioCacheService through the intents a screen sends, against a local StationServer.
 * setUp starts the server and records the cache broadcasts plus the downloader's cancel broadcast.
 * Each test starts the service, lets the queued FileDownloader, AudioCacheLoader or
 * AudioCacheSaver run through ServiceWork.runNext, and waits on the recorded broadcasts. Only then
 * does it check cache state, files on disk and the foreground notification. tearDown stops the
 * server before ServiceWork.finish.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.List;

import stubs.StationServer;

/** The download cache jobs of AudioCacheService, through its intents, against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name below is this prefix plus a suffix; for example
     * ACTION + "DOWNLOAD" gives com.ixlevan.usarock.AudioCache.action.DOWNLOAD. The prefixes must
     * match the names the service uses.
     */
    private static final String ACTION = "com.ixlevan.usarock.AudioCache.action.";
    private static final String BROADCAST = "com.ixlevan.usarock.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixlevan.usarock.extra.";
    /**
     * The action expected on the AudioService start that follows an AUTOPLAY download.
     */
    private static final String PLAY = "com.ixlevan.usarock.audio.action.PLAY";

    private StationServer server;
    private Application app;
    /**
     * The recorded broadcasts in arrival order, never cleared within a test. The counts given to
     * await are therefore running totals per action: a second ERROR in one test waits for count 2,
     * not 1.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        ServiceWork.begin();
        // url() builds addresses from getPort(), not from the 0 passed here.
        server = new StationServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        NetworkState.init(app);
        broadcasts = ServiceWork.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED", FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.stop();
        ServiceWork.finish();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    private Intent intent(String action, String uri) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        // START and LOAD_CACHE carry no stream address, so a null uri leaves FROM_URI off.
        return uri != null ? intent.putExtra(EXTRA + "FROM_URI", uri) : intent;
    }

    private static ServiceController<AudioCacheService> start(Intent intent) {
        return ServiceWork.start(AudioCacheService.class, intent);
    }

    /** Runs the download the service has just asked FileDownloader for, until the cache reports it. */
    private void runDownload(String action, int count) {
        // The service only queues the download; nothing is fetched until the test runs the
        // FileDownloader start it asked for.
        ServiceWork.runNext(FileDownloader.class);
        // count is the running total of that broadcast action, as with every await on broadcasts.
        ServiceWork.await(broadcasts, BROADCAST + action, count);
    }

    @Test
    public void downloadShowsProgressCachesFileAndPlays() {
        String uri = url("/ident/t3.wav");
        // The intent the service should fire once the file is cached; the test later checks its
        // PLAY action on the started AudioService.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(PLAY, null, app, AudioService.class), 0);
        AudioCacheService service = start(intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play)).get();

        // The progress notification is already in the foreground before the download has run.
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), shadowOf(progress).getContentTitle().toString());
        runDownload("DOWNLOADED", 1);

        File file = new File(service.getCachePath(uri));
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertTrue(file.length() > 44);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // Autoplay is seen as the PLAY intent the service started on AudioService.
        assertEquals(PLAY, ServiceWork.nextStarted(AudioService.class).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the cached file is reported ready and the service leaves the foreground.
        service.requestDownload(uri);
        // A second request for a file already on disk goes to READY without a new download.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        // A live stream never ends, so the download is still running when it is cancelled.
        String uri = url("/stream/t3");
        // Bound as well as started, as a screen holds it.
        ServiceController<AudioCacheService> cache = start(intent("DOWNLOAD", uri)).bind();
        AudioCacheService service = cache.get();
        ServiceController<FileDownloader> downloader = ServiceWork.runNext(FileDownloader.class);
        ServiceWork.await(broadcasts, BROADCAST + "DOWNLOADING", 1);

        service.cancelDownload(uri);
        // The cancel reaches the same downloader instance that runs the stream, with a new start
        // id, so it is handled while the first download is in progress.
        downloader.withIntent(ServiceWork.nextStarted(FileDownloader.class)).startCommand(0, 2);
        ServiceWork.await(broadcasts, FileDownloader.BROADCAST_CANCELLED, 1);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The downloader keeps running for the downloads queued after the cancelled one.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());

        // The worker leaves the download once the stream ends and reports the cancel again.
        server.stop();
        // The running total of cancel broadcasts is now 2: one for the cancel itself, one when the
        // stream ends.
        ServiceWork.await(broadcasts, FileDownloader.BROADCAST_CANCELLED, 2);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/ident/t3.wav");
        ServiceController<AudioCacheService> cache = start(intent("DOWNLOAD", uri));
        runDownload("DOWNLOADED", 1);
        File file = new File(cache.get().getCachePath(uri));
        assertTrue(file.exists());

        // Start id 2, as the second intent delivered to this controller.
        cache.withIntent(intent("DELETE", uri)).startCommand(0, 2);
        Intent deleted = ServiceWork.await(broadcasts, BROADCAST + "DELETED", 1);
        // DELETED names the removed file by its absolute path.
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void cacheMapIsSavedAndLoadedAcrossRestart() {
        String uri = url("/ident/t3.wav");
        String cacheFile = "t3_audio_cache.dat";
        // As a screen does when it binds: make the cache file current (nothing saved yet).
        ServiceController<AudioCacheService> first = start(intent("START", null)).bind();
        // Until saved, the named map file does not exist, so the load below reports ERROR.
        first.get().switchCacheFile(cacheFile);
        ServiceWork.runNext(AudioCacheLoader.class);
        ServiceWork.await(broadcasts, BROADCAST + "ERROR", 1);

        first.withIntent(intent("DOWNLOAD", uri)).startCommand(0, 2);
        runDownload("DOWNLOADED", 1);
        String path = first.get().getCachePath(uri);
        // After a download the service queues a save of its map, which runs here.
        ServiceWork.runNext(AudioCacheSaver.class);
        ServiceWork.await(broadcasts, BROADCAST + "SAVED", 1);
        ServiceWork.stop(first.unbind());

        // A new process has no maps in memory: the map comes back from the saved file.
        AudioCacheService.registerCacheMap(cacheFile, null);
        // With the in-memory map cleared, this instance can only learn of the file by loading the
        // saved map.
        ServiceController<AudioCacheService> second = start(intent("START", null)).bind();
        second.get().switchCacheFile(cacheFile);
        ServiceWork.runNext(AudioCacheLoader.class);
        ServiceWork.await(broadcasts, BROADCAST + "LOADED", 1);
        assertTrue(second.get().isCached(uri));
        // The reloaded entry points at the same path the first instance wrote.
        assertEquals(path, second.get().getCachePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.get().getCacheItem(uri).state);
    }

    @Test
    public void errorPathsReportErrors() {
        // HTTP error: the server has no such file.
        String missing = url("/ident/missing.mp3");
        ServiceController<AudioCacheService> cache = start(intent("DOWNLOAD", missing));
        AudioCacheService service = cache.get();
        // The server answers with an HTTP error, which must end in one ERROR broadcast and no
        // file.
        runDownload("ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertFalse(new File(service.getCachePath(missing)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Unacceptable MIME type: the status page is text/html.
        String page = url("/7.html");
        // Start ids keep rising because the same service instance takes every intent in this test.
        cache.withIntent(intent("DOWNLOAD", page)).startCommand(0, 2);
        runDownload("ERROR", 2);
        // The status page is HTML, so the download is refused on its content type; the second
        // ERROR carries this message.
        assertEquals("Unacceptable content-type.",
                ServiceWork.await(broadcasts, BROADCAST + "ERROR", 2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getCachePath(page)).exists());

        // A cached audio file that is gone is downloaded again, not reported as in the cache.
        String ident = url("/ident/t3.wav");
        cache.withIntent(intent("DOWNLOAD", ident)).startCommand(0, 3);
        runDownload("DOWNLOADED", 1);
        // Removing the file behind the service's back must make the next request download again.
        assertTrue(new File(service.getCachePath(ident)).delete());
        cache.withIntent(intent("DOWNLOAD", ident)).startCommand(0, 4);
        // A running total of 2 DOWNLOADED shows a real second download, not a READY answer.
        runDownload("DOWNLOADED", 2);
        assertTrue(new File(service.getCachePath(ident)).exists());

        // A cache map file that was never saved cannot be loaded.
        cache.withIntent(intent("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "t3_never_saved.dat")).startCommand(0, 5);
        ServiceWork.runNext(AudioCacheLoader.class);
        // The failed load is the third ERROR in this test.
        ServiceWork.await(broadcasts, BROADCAST + "ERROR", 3);
        // A failed load must not also announce success.
        for (Intent broadcast : broadcasts) {
            assertFalse(broadcast.getAction().equals(BROADCAST + "LOADED"));
        }
    }
}
