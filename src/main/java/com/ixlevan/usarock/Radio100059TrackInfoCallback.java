/*
 * Callback that, once track info arrives, closes dialog 3 and clears the pending lookup. It then
 * copies the item's title and description, plus artist, album and year, into the radio's fields
 * and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100059TrackInfoCallback implements TrackInfoCallback {

		final Radio100059			radio;
		final AudioItem 			item;

		Radio100059TrackInfoCallback(final Radio100059 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}		
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			radio.removeDialog(3);				
			radio.metadataTask = null; radio.pendingTrackItem = null;			
			radio.trackInfoTitle = item.title;
				// A null trackInfo still opens the dialog, with artist, album and year set to
				// empty strings rather than null.
				if (trackInfo != null) {
										radio.trackInfoArtist = trackInfo.artist;
									radio.trackInfoAlbum = trackInfo.album;
								 radio.trackInfoYear = trackInfo.year;
				}
				else {
										radio.trackInfoArtist = "";
									radio.trackInfoAlbum = "";
								 radio.trackInfoYear = "";
				}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;					
			radio.trackInfoScrollY = 0;			
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
}
