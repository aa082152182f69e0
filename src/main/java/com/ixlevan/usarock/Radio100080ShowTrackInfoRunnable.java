/*
 * Closes dialog 3, clears the radio's pending task and track, fills its track-info fields from the
 * item's title and description with the rest blanked, resets the scroll position and opens dialog
 * 2.
 */
package com.ixlevan.usarock;

final class Radio100080ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio100080 radio;
	
	Radio100080ShowTrackInfoRunnable(Radio100080 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.pendingTask = null; radio.pendingTrack = null;
        
        radio.trackInfoTitle = item.title;
        // Blanking overwrites values left from an earlier track that the item cannot supply.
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
