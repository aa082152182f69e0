/*
 * Sends a stream status result for one captured item to the activity's showTrackInfo; on error
 * code -3 or -1 it keeps the failing url in lastBadUrl, and other codes are ignored.
 */
package com.ixlevan.usarock;

final class Radio100057StreamStatusListener implements com.ixlevan.usarock.RemoteTrackInfoTask.ResultListener {
    final Radio100057 radio;
    final AudioItem item;

    Radio100057StreamStatusListener(Radio100057 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadUrl = url;
        }
    }
}
