/*
 * Checks how SetRingtoneService handles a remote audio item served by a local StationServer. On
 * success it should copy the file into public storage, add one row to the media store and make it
 * the default sound. When the file can't be fetched it should broadcast an error and leave nothing
 * behind. Each test installs MediaStand as the MediaStore provider and records the service's
 * RINGTONE_SET and ERROR local broadcasts. setSound then starts the service and returns the first
 * answer, and tearDown stops the server and, through ServiceWork.finish, the service and the
 * recorder.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

/** SetRingtoneService with a remote file from the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every intent extra and broadcast action of the service is this prefix plus a name, e.g.
     * PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.ixlevan.usarock.SetRingtoneService.";

    private StationServer server;
    private Application app;
    private List<Intent> broadcasts;
    private MediaStand media;

    /**
     * The media store. Robolectric's own fake deletes only single items by id and throws when a
     * delete matches nothing, where the platform returns 0.
     */
    public static class MediaStand extends ContentProvider {
        /**
         * Every ContentValues handed to insert, in call order; the tests read the row count and
         * the DATA and IS_RINGTONE columns from it.
         */
        final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids count up from 1: the first insert returns uri with /1 appended, the second with
            // /2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Every delete reports 0 rows removed without throwing, as the platform does when
            // nothing matches.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws IOException {
        // begin must come before record, so the recorder registers in a fresh
        // LocalBroadcastManager that no earlier test's receiver is still in.
        ServiceWork.begin();
        // Port 0 leaves the choice of port to the server; setSound builds its URL from getPort.
        server = new StationServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Registers MediaStand under MediaStore.AUTHORITY, so the service's media-store inserts
        // land in media.inserted.
        media = Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        // Both outcomes are recorded, so a test can assert which one came instead of only waiting
        // for success.
        broadcasts = ServiceWork.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
        ServiceWork.finish();
    }

    /** Starts the service for a remote item, as a screen does, and waits for its answer. */
    private Intent setSound(String path, int type) {
        // The URL's last path segment names the copy, as the tests check with t3.wav.
        AudioItem item = new AudioItem("T3 ident", null, null, null, null,
                "http://localhost:" + server.getPort() + path, AudioItem.Type.REMOTE);
        ServiceWork.start(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Idles the main looper until either broadcast arrives; ServiceWork.await fails after its
        // 20-second timeout.
        ServiceWork.await("an answer", () -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    @Test
    public void remoteFileBecomesTheRingtone() {
        assertEquals(PREFIX + "RINGTONE_SET", setSound("/ident/t3.wav", RingtoneManager.TYPE_RINGTONE).getAction());

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "t3.wav");
        assertTrue(copy.length() > 44);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertEquals(ringtone.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // Exactly one media-store row, pointing at the copied file and flagged as a ringtone.
        assertEquals(1, media.inserted.size());
        assertEquals(copy.getAbsolutePath(), media.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.inserted.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Only the requested type changes: a ringtone request leaves the notification sound unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void unreachableFileBroadcastsError() {
        assertEquals(PREFIX + "ERROR", setSound("/ident/missing.mp3", RingtoneManager.TYPE_NOTIFICATION).getAction());

        // A failed download leaves no file in the notifications folder, sets no sound and adds no
        // media row.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.mp3").exists());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(0, media.inserted.size());
    }
}
