package com.ixlevan.usarock;

final class Radio100069$15 implements StreamInfoTask.DownloadListener {
    final Radio100069 radio;
    final AudioItem item;

    Radio100069$15(Radio100069 paramRadio,AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 paramTrackInfo) {
        Radio100069.access$3100(radio,item,paramTrackInfo);
    }

    @Override
    public final void onDownloadError(String paramString,int paramInt) {
        // Only codes -3 and -1 record the message. Any other code leaves lastDownloadError
        // unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
            radio.lastDownloadError = paramString;
        }
    }
}
