/*
 * Bridges a remote track-info lookup for one AudioItem back to Radio100069. onResult passes the
 * result with the item to showTrackInfo, and onError may record the message.
 */
package com.ixlevan.usarock;

final class Radio100069StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100069 radio;
    /**
     * Set once, so results stay paired with the lookup's item.
     */
    final AudioItem item;

    Radio100069StreamStatusListener(Radio100069 paramRadio,AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(StreamStatus paramTrackInfo) {
        radio.showTrackInfo(item,paramTrackInfo);
    }

    @Override
    public final void onError(String paramString,int paramInt) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml
        // unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
            radio.lastBadHtml = paramString;
        }
    }
}
