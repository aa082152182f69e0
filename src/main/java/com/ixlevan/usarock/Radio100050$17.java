package com.ixlevan.usarock;

final class Radio100050$17 implements Runnable {
    final Radio100050 activity;
    final AudioItem item;

    Radio100050$17(Radio100050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // close the progress dialog, then show the track info dialog
        // with only the item's own title and description
        this.activity.removeDialog(3);
        Radio100050.access$5200(this.activity);
        // Unlike Radio100050$16, access$5400 runs here before the fields are filled. The outcome
        // is otherwise the same as a null trackInfo there.
        Radio100050.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio100050.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
