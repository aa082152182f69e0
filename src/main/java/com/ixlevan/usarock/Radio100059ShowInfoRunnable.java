/*
 * Runnable that fills the radio's track-info fields from an AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100059ShowInfoRunnable implements Runnable {

		final Radio100059 			radio;
		final AudioItem 			item;
		
		Radio100059ShowInfoRunnable(final Radio100059 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);	
			// Drops the radio's references to the metadata task and pending item, because the
			// lookup ends with this runnable.
			radio.metadataTask = null; radio.pendingTrackItem = null;
			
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
