/*
 * Fills the radio's track-info fields from the item and the received TrackInfo, removes dialog 3,
 * clears the pending task and item, resets the scroll position to the top and shows dialog 2.
 */
package com.ixlevan.usarock;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio100064 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio100064 radio,
                            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens with the item's title and description.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
