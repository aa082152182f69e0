/*
 * Ends a Radio100056 track-info request with its TrackInfo result. Dialog 3 is closed, the pending
 * task and item are cleared, the fields are filled and dialog 2 is shown.
 */
package com.ixlevan.usarock;

final class Radio100056TrackInfoCallback implements TrackInfoCallback {

    final Radio100056 radio;
    final AudioItem item;

    Radio100056TrackInfoCallback(Radio100056 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // own title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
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
