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
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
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

    /**
     * The tags go to a TrackInfoCallback. A Listener shows stream status only, so it gets
     * TrackInfo2.empty() when the file was read and null when it was not.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else if (listener != null) {
            listener.onTrackInfo(trackInfo != null ? TrackInfo2.empty() : null);
        }
    }
}
