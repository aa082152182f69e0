package com.ixlevan.usarock;

// callback from the remote track info lookup task
final class Radio100071TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio100071 radio;

    Radio100071TrackInfoCallback(Radio100071 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingTrackItem = null;
        radio.infoTitle = item.title;
        // A null track info clears artist, album and year to empty strings instead of keeping
        // earlier values.
        if (ti != null) {
            radio.infoArtist = ti.artist;
            radio.infoAlbum = ti.album;
            radio.infoYear = ti.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown, so it opens with the new info.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
