/*
 * Removes dialog 3 and clears the activity's pending track-info task and item. It then fills the
 * track fields from the audio item's title and description alone, empties the other fields, resets
 * the scroll value and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100077_FallbackInfoRunnable implements Runnable {
	final Radio100077 radio;
	final AudioItem item;

	Radio100077_FallbackInfoRunnable(Radio100077 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// Artist, album and year are always cleared here.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
