/*
 * Handles one intent at a time on the IntentService worker thread. It loads the named cache file
 * with the default capacity and registers the map with AudioCacheService only when the read
 * succeeds. It then always sends exactly one reply, which carries the file name and the caller's
 * merge flag back unchanged so the receiver decides what to do next.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCacheMap). It replies by local broadcast: LOADED, FILE_NOT_FOUND or
 * ERROR, each with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.ixlevan.usarock.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixlevan.usarock.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ixlevan.usarock.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixlevan.usarock.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ixlevan.usarock.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize());
            AudioCacheService.registerCacheMap(fileName, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        // Receivers whose filters add CATEGORY_DEFAULT match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // An absent flag is echoed as false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
