package com.ixlevan.usarock;

final class Radio100046$16 implements TrackInfoCallback {
    final Radio100046 radio;
    final AudioItem item;

    Radio100046$16(Radio100046 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track info, with artist, album and year empty when trackInfo
     * is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio100046.clearTrackInfo(radio);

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

        // Always cleared, whatever the lookup returned.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        Radio100046.updateNowPlaying(radio);
        radio.showingTrackInfo = true;
        Radio100046.refreshTrackInfoView(radio);
        // The view is refreshed with the new fields before dialog 2 is shown.
        radio.showDialog(2);
    }
}
