/*
 * Fills the activity's track info fields from the captured item and an optional TrackInfo lookup
 * result, then removes dialog 3 and shows dialog 2 with the rebuilt text.
 */
package com.ixlevan.usarock;

final class Radio100049TrackInfoCallback implements TrackInfoCallback {
    final Radio100049 radio;
    final AudioItem item;
    Radio100049TrackInfoCallback (Radio100049 wheelOfFragile, AudioItem audioItem) {
        radio = wheelOfFragile;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.deselectInfoButton();
        radio.trackInfoTitle = item.title;
        // Without TrackInfo, artist, album and year are blanked so a previous track's values don't
        // carry over. The shoutcast field is always blanked.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Spannables are built from the fields just assigned, so every field must be set before
        // this call.
        radio.setTrackInfoSpannables();
        radio.showingTrackInfo = true;
        // Button text is set here after showingTrackInfo becomes true, while the Runnable path for
        // a missing result sets it first.
        radio.setupInfoButtonText();
        radio.showDialog(2);
    }
}
