package com.ixlevan.usarock;

/**
 * Passes one item's stream status to the screen. A failed status page is remembered in
 * lastBadHtml, so the screen does not ask for it again.
 */
final class Radio100044StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100044 radio;
    final AudioItem item;

    Radio100044StreamStatusListener(Radio100044 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the URI. Other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = uri;
        }
    }
}
