/*
 * Fills the Radio100075 activity's track-info fields for the captured item once a TrackInfo
 * arrives, then refreshes the UI and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100075TrackInfoCallback
implements TrackInfoCallback {
    final /* synthetic */ Radio100075 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio100075TrackInfoCallback(Radio100075 radio100075, AudioItem audioItem) {
        this.this$0 = radio100075;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is discarded and dismissTrackInfoLoading is called before any field is set.
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo blanks artist, album and year rather than keeping a previous track's
        // values, and the dialog still opens.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateNowPlayingUi();
        this.this$0.showDialog(2);
    }
}
