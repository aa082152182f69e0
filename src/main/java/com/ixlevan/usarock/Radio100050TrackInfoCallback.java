/*
 * Completes a TrackInfo lookup for one AudioItem on Radio100050: it clears the pending lookup,
 * copies the details into the activity's track-info fields and opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100050TrackInfoCallback implements TrackInfoCallback {
    final Radio100050 activity;
    final AudioItem item;

    Radio100050TrackInfoCallback(Radio100050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // close the progress dialog, then show the track info dialog
        this.activity.removeDialog(3);
        // Both pending references are nulled together once the lookup has answered.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset to 0 so no scroll position from an earlier track is kept.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
