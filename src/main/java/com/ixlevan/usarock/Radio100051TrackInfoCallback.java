/*
 * Completes a track-info lookup for Radio100051: it closes dialog 3, clears the pending task and
 * item, fills the track-info fields from the TrackInfo and item, and opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100051TrackInfoCallback
        implements TrackInfoCallback {
    final Radio100051 activity;
    final AudioItem item;

    Radio100051TrackInfoCallback(Radio100051 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 shows the download progress, dialog 2 the track info
        activity.removeDialog(3);
        activity.infoTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // With a null TrackInfo the dialog still opens, showing blank artist, album and year
        // beside the item's title and description.
        if (trackInfo != null) {
	        activity.trackInfoArtist = trackInfo.artist;
	        activity.trackInfoAlbum = trackInfo.album;
	        activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
