/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast text empty. It removes dialog 3 and clears the loading state, then shows dialog 2 with
 * showingTrackInfo set.
 */
package com.ixlevan.usarock;

final class Radio100057ShowTrackInfoRunnable implements Runnable {
    final Radio100057 radio;
    final AudioItem item;

    Radio100057ShowTrackInfoRunnable(Radio100057 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearLoadingState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // refreshTrackInfoViews runs only after every field is written, and before
        // showingTrackInfo turns on and dialog 2 is shown.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
