/*
 * Opens Radio100076's track-info dialog for the captured item from its title and description
 * alone, blanking artist, album, year and shoutcast.
 */
package com.ixlevan.usarock;

final class Radio100076ShowTrackInfoRunnable implements Runnable {
    final Radio100076 val$radio;
    final AudioItem val$songData;

    Radio100076ShowTrackInfoRunnable(Radio100076 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$songData = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.val$radio.removeDialog(3);
        // Both references are nulled, as in Radio100076TrackInfoCallback, before the dialog is
        // shown.
        this.val$radio.trackInfoTask = null;
        this.val$radio.pendingTrackInfoItem = null;
        this.val$radio.trackInfoTitle = this.val$songData.title;
        this.val$radio.trackInfoArtist = "";
        this.val$radio.trackInfoAlbum = "";
        this.val$radio.trackInfoYear = "";
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$songData.description;
        // The scroll offset goes back to 0 so the last dialog's position does not carry over.
        this.val$radio.trackInfoScrollY = 0;
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
