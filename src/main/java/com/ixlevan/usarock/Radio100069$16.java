package com.ixlevan.usarock;

final class Radio100069$16 implements TrackInfoCallback {
    final Radio100069 radio;
    final AudioItem item;

    Radio100069$16(Radio100069 paramRadio,AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        radio.removeDialog(3);
        Radio100069.access$5200(radio);
        radio.trackTitle = item.title;
        // Without track info, artist, album and label are blanked so that no previous track's
        // values remain.
        if (paramTrackInfo != null) {
            radio.trackArtist = paramTrackInfo.artist;
            radio.trackAlbum = paramTrackInfo.album;
            radio.trackLabel = paramTrackInfo.label;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackLabel = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        radio.trackComment = "";
        radio.trackUrl =item.url;
        Radio100069.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio100069.access$5400(radio);
        // All track fields are set before this call, so anything it reads from radio already holds
        // this item's values.
        radio.showDialog(2);
    }
}
