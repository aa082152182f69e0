package com.ixlevan.usarock;

/**
 * Shows dialog 2 with only the item's title and description, for an asset that could not be
 * opened. The other fields are blanked so earlier values do not show.
 */
final class Radio100044ShowTrackInfoRunnable implements Runnable {
    final Radio100044 radio;
    final AudioItem item;

    Radio100044ShowTrackInfoRunnable(Radio100044 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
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
