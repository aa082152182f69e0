package com.ixlevan.usarock;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the
 * app-private file of that name. It is started in the foreground and replies by local broadcast:
 * SAVED, CANCELLED when no map is registered under the name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.ixlevan.usarock.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.ixlevan.usarock.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixlevan.usarock.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixlevan.usarock.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        if (map == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The quiet notification, on the "audio_cache" channel, that the cache writers show while in
     * the foreground.
     */
    static Notification buildNotification(IntentService service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
