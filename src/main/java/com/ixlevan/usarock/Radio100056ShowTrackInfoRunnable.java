/*
 * Shows dialog 2 with only the item's title and description when no metadata is available. Dialog
 * 3 is closed, trackInfoTask and pendingTrackItem are cleared, the other fields are blanked and
 * scrolling restarts at the top.
 */
package com.ixlevan.usarock;

final class Radio100056ShowTrackInfoRunnable implements Runnable {

    final Radio100056 radio;
    final AudioItem item;

    Radio100056ShowTrackInfoRunnable(Radio100056 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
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
