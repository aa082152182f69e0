/*
 * Takes track metadata for one captured item, copies it into the activity's track-info fields and
 * shows dialog 2, after removing dialog 3 and clearing the loading state.
 */
package com.ixlevan.usarock;

final class Radio100057TrackInfoCallback implements com.ixlevan.usarock.TrackInfoCallback {
    final Radio100057 radio;
    final AudioItem item;

    Radio100057TrackInfoCallback(Radio100057 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearLoadingState();
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null, which
        // gives the same fields as Radio100057ShowTrackInfoRunnable.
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
