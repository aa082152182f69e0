package com.ixlevan.usarock;

final class Radio100046$17 implements Runnable {
    final Radio100046 radio;
    final AudioItem item;

    Radio100046$17(Radio100046 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback with no lookup data: only title and description come from the item. The view is
     * refreshed before these fields are set.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio100046.clearTrackInfo(radio);

        Radio100046.refreshTrackInfoView(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        Radio100046.updateNowPlaying(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
