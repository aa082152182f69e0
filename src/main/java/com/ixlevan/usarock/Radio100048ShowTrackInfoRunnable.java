/*
 * Opens the track-info dialog for one item of Radio100048 without any metadata. It clears the
 * pending task and item, then shows only the item's title and description.
 */
package com.ixlevan.usarock;

final class Radio100048ShowTrackInfoRunnable implements Runnable {
    final Radio100048 radio;
    final AudioItem item;

    Radio100048ShowTrackInfoRunnable(Radio100048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null; this.radio.pendingItem = null;
        Radio100048 radio = this.radio;
        radio.trackInfoTitle = this.item.title;
        radio = this.radio;
        // Artist, album, year and shoutcast are all blanked, so no value from an earlier item
        // remains.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
