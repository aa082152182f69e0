/*
 * Removes dialog 3 and fills dialog 2 with only the item's title and description. Artist, album,
 * year and shoutcast are blanked, and the pending task and track are dropped.
 */
package com.ixlevan.usarock;

final class Radio100060ShowTrackInfoRunnable implements Runnable {

    final Radio100060 this$0;
    final AudioItem val$a;

    Radio100060ShowTrackInfoRunnable(Radio100060 r, AudioItem audioitem) {
        super();
        this$0 = r;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Shown last, after every field is set, so the dialog opens with this item's data.
        this$0.showDialog(2);
    }
}
