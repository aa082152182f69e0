/*
 * Receives one item's track-info lookup result and hands it to the Radio100044 screen, first
 * clearing the screen's record of the pending lookup, then setting every dialog field before
 * showing the dialog.
 */
package com.ixlevan.usarock;

/**
 * Fills the screen's track-info fields with one item's tags and shows dialog 2. A null trackInfo
 * blanks artist, album and year.
 */
final class Radio100044TrackInfoCallback implements TrackInfoCallback {
    final Radio100044 radio;
    final AudioItem item;

    Radio100044TrackInfoCallback(Radio100044 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Both are cleared before anything else, so the screen no longer holds this finished
        // lookup.
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Tags carry no shoutcast value, so it is blanked to hide an earlier one.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
