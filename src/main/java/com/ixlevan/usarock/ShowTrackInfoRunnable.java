/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast fields blank, after removing dialog 3 and clearing the radio's pending task
 * and item.
 */
package com.ixlevan.usarock;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio100064 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio100064 radio,
                          AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing both pending fields here matches TrackInfoLoadedCallback, so either path leaves
        // no pending track-info request behind.
        radio.pendingTask = null; radio.pendingItem = null;
        // No track info was retrieved: show only the item's own title and description.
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
