/*
 * Runnable bound to one Radio100074 and one AudioItem. Its run() clears the activity's pending
 * lookup and rewrites all its track-info fields before the dialog opens.
 */
package com.ixlevan.usarock;

/**
 * Shows dialog 2 with only the AudioItem's title and description, after removing dialog 3.
 */
final class Radio100074ShowTrackInfoRunnable implements Runnable {
    final Radio100074 this$0;

    final AudioItem val$audioItem;
    
    Radio100074ShowTrackInfoRunnable(Radio100074 radio100074, AudioItem audioitem) {
        this$0 = radio100074;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Both pending fields are cleared, so no lookup is left waiting for this item.
        this$0.pendingInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        // An offset of 0 opens the details scrolled to the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
