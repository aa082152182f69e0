/*
 * Task that builds a TrackInfo from the metadata of the URI in its first argument using
 * MediaMetadataRetriever, then passes it to deliverTags with whichever of listener or callback was
 * supplied, the other being null.
 */
package com.ixlevan.usarock;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file over http. Run it with the file's URI.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTask.Listener listener;
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    RemoteInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or the TrackInfo constructor becomes a null
            // result, which deliverTags still receives.
            return null;
        } finally {
            try {
                // Runs on success and failure alike.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliverTags(trackInfo, listener, callback);
    }
}
