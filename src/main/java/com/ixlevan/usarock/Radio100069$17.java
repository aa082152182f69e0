package com.ixlevan.usarock;

final class Radio100069$17 implements Runnable {
    final Radio100069 radio;
    final AudioItem item;

    Radio100069$17(Radio100069 paramRadio,AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100069.access$5200(radio);
        Radio100069.access$5400(radio);
        // With no track info at all, only the title and URL come from the item; the rest is
        // blanked.
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackLabel = "";
        radio.trackComment = "";
        radio.trackUrl = item.url;
        Radio100069.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
