/*
 * Relays a remote track-info lookup to Radio100071: a result is shown for the stored audio item.
 */
package com.ixlevan.usarock;

// listener for results of the remote track info lookup task
final class Radio100071ResultListener implements RemoteTrackInfoTask.ResultListener {
    final AudioItem item;
    final Radio100071 radio;

    Radio100071ResultListener(Radio100071 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 store the HTML; other errors leave lastBadHtml unchanged.
        if ((statusCode == -3) || (statusCode == -1)) radio.lastBadHtml = html;
    }

    @Override
    public final void onResult(StreamStatus result) {
        radio.showTrackInfo(item, result);
    }

}
