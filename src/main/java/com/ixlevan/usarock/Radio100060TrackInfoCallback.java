/*
 * Takes track metadata for the captured item and nulls trackInfoTask and pendingTrack, so no
 * lookup is left pending. It fills the activity's track-info fields and shows dialog 2 after
 * removing dialog 3.
 */
package com.ixlevan.usarock;

final class Radio100060TrackInfoCallback implements TrackInfoCallback {

    final Radio100060 this$0;
    final AudioItem val$a;

    Radio100060TrackInfoCallback(Radio100060 r, AudioItem audioitem) {
        super();
        this$0 = r;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$a.title;
        // With a null trackinfo, artist, album and year become empty strings rather than null.
        // Shoutcast text is always empty on this path.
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
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
