/*
 * Fills Radio100074's track-info fields when a lookup ends and opens dialog 2 after removing
 * dialog 3; title and description come from the captured item, artist, album and year from the
 * result.
 */
package com.ixlevan.usarock;

final class Radio100074TrackInfoCallback implements TrackInfoCallback {
    final Radio100074 this$0;
    final AudioItem val$audioItem;
    
    Radio100074TrackInfoCallback(Radio100074 radio100074, AudioItem audioitem) {
        this$0 = radio100074;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result blanks artist, album and year, and shoutcast is cleared in every case, so
        // no earlier track's values remain.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
