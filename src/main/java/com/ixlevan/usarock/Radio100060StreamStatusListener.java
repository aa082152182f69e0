/*
 * Sends a stream status result for the captured item to showTrackInfo on the Radio100060 activity;
 * on error code -3 or -1 it keeps the received string in lastBad7Html.
 */
package com.ixlevan.usarock;

final class Radio100060StreamStatusListener implements RemoteTrackInfoTask.ResultListener {

    final Radio100060 this$0;
    final AudioItem val$a;

    Radio100060StreamStatusListener(Radio100060 r, AudioItem audioitem) {
        super();
        this$0 = r;
        val$a = audioitem;
    }

    @Override
    public final void onResult(StreamStatus downloadresult) {
        this$0.showTrackInfo(val$a, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBad7Html = s;
        }
    }
}
