/*
 * Completes a Radio100076 track-info request when a TrackInfo, possibly null, arrives: it clears
 * the pending task and item, fills the activity's fields from the item and the result, and opens
 * dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100076TrackInfoCallback implements TrackInfoCallback {
    final Radio100076 val$radio;
    final AudioItem val$songData;

    Radio100076TrackInfoCallback(Radio100076 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$songData = audioItem;
    }

    @Override // com.ixlevan.usarock.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.val$radio.removeDialog(3);
        this.val$radio.trackInfoTask = null;
        this.val$radio.pendingTrackInfoItem = null;
        this.val$radio.trackInfoTitle = this.val$songData.title;
        // With a null info the dialog still opens, showing the item's title and description with
        // empty artist, album and year.
        if (info != null) {
            this.val$radio.trackInfoArtist = info.artist;
            this.val$radio.trackInfoAlbum = info.album;
            this.val$radio.trackInfoYear = info.year;
            this.val$radio.trackInfoShoutcast = "";
            this.val$radio.trackInfoDescription = this.val$songData.description;
        } else {
            this.val$radio.trackInfoArtist = "";
            this.val$radio.trackInfoAlbum = "";
            this.val$radio.trackInfoYear = "";
            this.val$radio.trackInfoShoutcast = "";
            this.val$radio.trackInfoDescription = this.val$songData.description;
        }
        // Scroll position resets to 0 on both paths, before showingTrackInfo is set and the dialog
        // is shown.
        this.val$radio.trackInfoScrollY = 0;
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
