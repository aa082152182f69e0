/*
 * Hands the outcome of a stream-status lookup for one AudioItem back to its Radio100046 activity,
 * which shows a result as track info.
 */
package com.ixlevan.usarock;

final class Radio100046StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100046 radio;
    final AudioItem item;

    Radio100046StreamStatusListener(Radio100046 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int status) {
        // Only codes -3 and -1 keep the content in lastHtml; any other code is dropped.
        if (status == -3 || status == -1) {
            radio.lastHtml = content;
        }
    }
}
