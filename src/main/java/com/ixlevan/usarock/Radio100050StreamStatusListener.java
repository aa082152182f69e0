/*
 * Passes a RemoteTrackInfoTask outcome to Radio100050: success hands the StreamStatus and stored
 * item to showTrackInfo, and failure may save the HTML.
 */
package com.ixlevan.usarock;

final class Radio100050StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100050 activity;
    final AudioItem item;

    Radio100050StreamStatusListener(Radio100050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; other codes do nothing.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadHtml = html;
    }
}
