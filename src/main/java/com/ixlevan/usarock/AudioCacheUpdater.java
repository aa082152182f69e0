package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one (action SET_DOWNLOADED):
 * it marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (the registered map, or
 * else the file, or else a new map) and saves that file. It is started in the foreground and replies by
 * local broadcast, SAVED or ERROR, with all the extras it was given (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.ixlevan.usarock.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlevan.usarock.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlevan.usarock.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ixlevan.usarock.extra.KEY";
    static final String EXTRA_PATH = "com.ixlevan.usarock.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
