/*
 * Fallback that opens dialog 2 on Radio100066 for one AudioItem without a lookup result. Dialog 3
 * is closed and the pending lookup fields are cleared. Title and description come from the item,
 * and every other field is blanked.
 */
package com.ixlevan.usarock;

final class Radio100066ShowTrackInfoRunnable implements Runnable {
	final AudioItem val$item;
	Radio100066ShowTrackInfoRunnable(Radio100066 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Radio100066 this$0;
}
