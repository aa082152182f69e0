/*
 * Opens dialog 2 on Radio100070 for one AudioItem when no lookup result is used. It closes dialog
 * 3, clears the pending task and item, and fills the fields from the item alone.
 */
package com.ixlevan.usarock;

final class Radio100070ShowTrackInfoRunnable implements Runnable {
    final Radio100070 radio;
    final AudioItem item;

    Radio100070ShowTrackInfoRunnable(Radio100070 radio100070, AudioItem audioItem) {
        this.radio = radio100070;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null; this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Looked-up fields are blanked, as for a null lookup result.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
