/*
 * Closes dialog 3, drops the activity's pending lookup, and opens dialog 2 with the item's title
 * and description and every other detail blank.
 */
package com.ixlevan.usarock;

final class Radio100046ShowTrackInfoRunnable implements Runnable {
    final Radio100046 radio;
    final AudioItem item;

    Radio100046ShowTrackInfoRunnable(Radio100046 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback with no lookup data: only title and description come from the item.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // These are cleared before the dialog opens, so no lookup is still recorded as pending
        // while dialog 2 shows.
        radio.pendingLoader = null;
        radio.pendingTrack = null;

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
