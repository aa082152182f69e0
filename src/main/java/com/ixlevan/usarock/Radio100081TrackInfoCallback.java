/*
 * Finishes a Radio100081 lookup when a TrackInfo, possibly null, arrives: it clears the pending
 * references, fills the track-info fields and opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100081TrackInfoCallback implements TrackInfoCallback {

	Radio100081TrackInfoCallback(final Radio100081 context, final AudioItem item) {
		radio = context; this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Fields are set before showDialog(2), which reads them.
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty, while title and description still come
		// from the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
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
	
	final Radio100081 radio;
	final AudioItem item;
}
