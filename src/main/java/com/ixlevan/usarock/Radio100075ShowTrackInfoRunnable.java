/*
 * Runnable bound to one Radio100075 and one AudioItem: run removes dialog 3, ends the loading
 * state and refreshes the now-playing UI, then rewrites the six trackInfo fields, sets
 * showingTrackInfo and calls showDialog(2).
 */
package com.ixlevan.usarock;

final class Radio100075ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */ Radio100075 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio100075ShowTrackInfoRunnable(Radio100075 radio100075, AudioItem audioItem) {
        this.this$0 = radio100075;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other field blank, then opens
        // dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoLoading();
        this.this$0.updateNowPlayingUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Called only after all six fields are assigned, so it gets this item's values.
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
