package com.ixlevan.usarock;

final class Radio100069TrackInfoCallback implements TrackInfoCallback {
    final Radio100069 radio;
    final AudioItem item;

    Radio100069TrackInfoCallback(Radio100069 paramRadio,AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so that no previous track's
        // values remain.
        if (paramTrackInfo != null) {
            radio.trackInfoArtist = paramTrackInfo.artist;
            radio.trackInfoAlbum = paramTrackInfo.album;
            radio.trackInfoYear = paramTrackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, whether or not track info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription =item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // All track fields are set before this call, so anything it reads from radio already holds
        // this item's values.
        radio.showDialog(2);
    }
}
