/*
 * Opens dialog 2 on Radio100068 for an item without readable track data: dialog 3 goes, the
 * pending lookup is cleared, and title and description come from the item.
 */
package com.ixlevan.usarock;

final class Radio100068ShowTrackInfoRunnable implements Runnable {
	final Radio100068 this$0;
	final AudioItem val$playingItem;

	Radio100068ShowTrackInfoRunnable(Radio100068 activity, AudioItem playingItem) {
		this.this$0 = activity;
		this.val$playingItem = playingItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$playingItem.title;
		// Artist, album, year and shoutcast are blanked so no earlier track's text shows.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$playingItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
