/*
 * Relays the stream-status lookup for one item to Radio100056. A result goes to showStreamInfo. An
 * error keeps its html text in lastBadHtml only for response codes -3 and -1.
 */
package com.ixlevan.usarock;

final class Radio100056StreamStatusListener implements RemoteTrackInfoTask.ResultListener {

    final Radio100056 radio;
    final AudioItem item;

    Radio100056StreamStatusListener(Radio100056 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        radio.showStreamInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode != -3
                && responseCode != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
