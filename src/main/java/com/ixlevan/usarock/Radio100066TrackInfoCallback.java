/*
 * Completes a track-info lookup for one AudioItem on Radio100066. It copies the item and the
 * result into the activity's track-info fields and then opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100066TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$item;
    Radio100066TrackInfoCallback(Radio100066 radio100066, AudioItem item) {
        this.this$0 = radio100066;
        this.val$item = item;
    }

    /**
     * A null trackInfo blanks the artist, album and year. The title and description always come
     * from val$item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        // Both pending fields are cleared before any track field is written.
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is blanked whether or not trackInfo arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Scroll offset goes back to 0 for each show.
        this.this$0.trackInfoScrollY = 0;
        // showingTrackInfo is already true when showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Radio100066 this$0;
}
