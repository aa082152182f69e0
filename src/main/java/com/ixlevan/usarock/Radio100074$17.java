package com.ixlevan.usarock;

/**
 * Shows dialog 2 with only the AudioItem's title and description, after removing dialog 3.
 */
final class Radio100074$17 implements Runnable {
    final Radio100074 this$0;

    final AudioItem val$audioItem;
    
    Radio100074$17(Radio100074 radio100074, AudioItem audioitem) {
        this$0 = radio100074;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio100074.access$5200(this$0);
        // Unlike Radio100074$16, access$5400 runs before the fields are set.
        Radio100074.access$5400(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Radio100074.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
