package com.ixlevan.usarock;

final class Radio100069ShowTrackInfoRunnable implements Runnable {
    final Radio100069 radio;
    final AudioItem item;

    Radio100069ShowTrackInfoRunnable(Radio100069 paramRadio,AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingItem = null;
        // With no track info at all, only the title and description come from the item; the rest is
        // blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
