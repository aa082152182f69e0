/*
 * Passes a RemoteTrackInfoTask outcome to Radio100049: a StreamStatus goes to showTrackInfo with
 * the stored item, while a failure may record HTML.
 */
package com.ixlevan.usarock;

final class Radio100049StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100049 radio;
    final AudioItem item;
    Radio100049StreamStatusListener(
            Radio100049 wheelOfFragile,
            AudioItem audioItem) {
        radio = wheelOfFragile;
        item = audioItem;
    }
    @Override
    public final void onResult(StreamStatus downloadResult) {
        radio.showTrackInfo(item, downloadResult);
    }
    @Override
    public final void onError(String lastHtml, int ret) {
        // Only codes -3 and -1 keep the HTML; any other code is ignored.
        if (ret == -3  ||  ret == -1) {
            radio.lastHtml = lastHtml;
        }
    }
}
