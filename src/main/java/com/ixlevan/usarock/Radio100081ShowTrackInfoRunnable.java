/*
 * Resets Radio100081's pending lookup references, copies the item's title and description, blanks
 * the other track fields, resets scroll to 0 and opens dialog 2.
 */
package com.ixlevan.usarock;

// Shows the track info dialog without further track details
final class Radio100081ShowTrackInfoRunnable implements Runnable {
	Radio100081ShowTrackInfoRunnable(final Radio100081 context, final AudioItem item) {
		radio = context; this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrack = null;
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
	
	/**
	 * Both fields are set once by the constructor and read only by run.
	 */
	final Radio100081 radio;
	final AudioItem item;
}
