/*
 * Reads one asset descriptor on a background thread: a MediaMetadataRetriever parses its byte
 * range into a TrackInfo, and the result goes to deliverTags on the main thread with this task's
 * listener and callback. Each constructor sets one receiver and leaves the other null.
 */
package com.ixlevan.usarock;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled as an asset. Run it with the asset's descriptor, which
 * it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTask.Listener listener;
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    AssetInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; calling with none would throw here.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's slice, since an asset descriptor can point into a
            // larger packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects yields null instead of a TrackInfo.
            return null;
        } finally {
            // Each cleanup has its own try, so a failed release still closes the descriptor.
            try {
                retriever.release();
            } catch (IOException e) {
            }
            try {
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliverTags(trackInfo, listener, callback);
    }
}
