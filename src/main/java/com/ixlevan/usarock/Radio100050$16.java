package com.ixlevan.usarock;

final class Radio100050$16 implements TrackInfoCallback {
    final Radio100050 activity;
    final AudioItem item;

    Radio100050$16(Radio100050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // close the progress dialog, then show the track info dialog
        this.activity.removeDialog(3);
        Radio100050.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo yields empty strings rather than nulls, so the dialog shows blanks.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared for a track item, whichever branch ran above.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio100050.access$5000(this.activity);
        // Set before showDialog(2), so the state is in place when the dialog opens.
        this.activity.showingTrackInfo = true;
        Radio100050.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
