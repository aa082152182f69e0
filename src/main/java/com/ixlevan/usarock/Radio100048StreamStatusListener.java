/*
 * Sends a stream-status lookup for one item back to Radio100048: results go to showTrackInfo, and
 * some errors are stored in lastBadHtml.
 */
package com.ixlevan.usarock;

final class Radio100048StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100048 radio;
    final AudioItem item;

    Radio100048StreamStatusListener(Radio100048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus localResult) {
        this.radio.showTrackInfo(this.item, localResult);
    }

    @Override
    public final void onError(String result, int error) {
        // Codes other than -3 and -1 are ignored.
        if (error == -3 || error == -1) {
            this.radio.lastBadHtml = result;
        }
    }
}
