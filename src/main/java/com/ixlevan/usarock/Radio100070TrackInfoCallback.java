/*
 * Fills Radio100070's track-info fields when a lookup ends and opens dialog 2 after removing
 * dialog 3; title and description come from the captured item, artist, album and year from the
 * result.
 */
package com.ixlevan.usarock;

final class Radio100070TrackInfoCallback implements TrackInfoCallback {
    final Radio100070 radio;
    final AudioItem item;

    Radio100070TrackInfoCallback(Radio100070 radio100070, AudioItem audioItem) {
        this.radio = radio100070;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Clearing pendingTask and pendingTrackItem marks the lookup finished before the dialog
        // opens.
        this.radio.pendingTask = null; this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Without a result, artist, album and year are blanked so no earlier track's values show.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
