/*
 * Fills the track-info fields of a Radio100046 activity from a TrackInfo lookup for one item, then
 * clears the pending lookup and shows dialog 2 scrolled to the top.
 */
package com.ixlevan.usarock;

final class Radio100046TrackInfoCallback implements TrackInfoCallback {
    final Radio100046 radio;
    final AudioItem item;

    Radio100046TrackInfoCallback(Radio100046 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingLoader = null;
        radio.pendingTrack = null;

        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of values left from an earlier item.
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
