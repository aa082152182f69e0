/*
 * Routes a stream-status lookup back to Radio100070: a result goes to showTrackInfo with the
 * captured item, and only error codes -3 and -1 store their html in lastHtml.
 */
package com.ixlevan.usarock;

final class Radio100070StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100070 radio;
    final AudioItem item;

    Radio100070StreamStatusListener(Radio100070 radio100070, AudioItem audioItem) {
        this.radio = radio100070;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastHtml = html;
        }
    }
}
