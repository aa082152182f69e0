/*
 * Passes RemoteTrackInfoTask results to the radio: a result goes to showTrackInfo with the stored
 * item, and the error HTML is kept in lastBadHtml only for result codes -3 and -1, while other
 * codes are ignored.
 */
package com.ixlevan.usarock;

final class TrackInfoDownloadListener implements RemoteTrackInfoTask.ResultListener {

    final Radio100064 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio100064 radio,
                              AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int result) {
        if ((result == -3) ||
                (result == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
