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
     * lookup gives TrackInfo2.empty(), and null means the lookup failed.
     */
    interface Listener {
        void onTrackInfo(TrackInfo2 info);
    }
}
