package com.ixlevan.usarock;

// shows the track info taken from the audio item alone
final class Radio100071InfoRunnable implements Runnable {
    final AudioItem item;
    final Radio100071 radio;

    Radio100071InfoRunnable(Radio100071 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback with no info found.
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingTrackItem = null;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
