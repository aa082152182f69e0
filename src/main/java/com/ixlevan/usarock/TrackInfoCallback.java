package com.ixlevan.usarock;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask on the UI thread; null means the file
 * gave no tags.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
