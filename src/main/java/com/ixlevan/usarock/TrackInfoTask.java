package com.ixlevan.usarock;

import android.os.AsyncTask;

/**
 * Base of the background track-info lookups: StreamInfoTask for a live stream's status page,
 * AssetInfoTask and RemoteInfoTask for the tags of an audio file. The screens keep the running
 * lookup in a field of this type, so they can cancel it whatever its kind. A cancelled task calls
 * no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the result of any lookup on the UI thread. A stream lookup gives its status, a tag
     * lookup gives StreamStatus.empty(), and null means the lookup failed.
     */
    interface Listener {
        void onTrackInfo(StreamStatus info);
    }

    /**
     * Hands a tag lookup's result on: the tags go to a TrackInfoCallback. A Listener shows stream
     * status only, so it gets StreamStatus.empty() when the file was read and null when it was not.
     */
    static void deliverTags(TrackInfo trackInfo, Listener listener, TrackInfoCallback callback) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else if (listener != null) {
            listener.onTrackInfo(trackInfo != null ? StreamStatus.empty() : null);
        }
    }
}
