/*
 * Receives a track-info lookup result for one audio item. It removes dialog 3, clears the
 * activity's pending task and item, fills the track fields and shows dialog 2 with the scroll
 * value reset.
 */
package com.ixlevan.usarock;

final class Radio100077_TrackInfoCallback implements TrackInfoCallback {
	final Radio100077 radio;
	final AudioItem item;

	Radio100077_TrackInfoCallback(Radio100077 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		
		// use the received track info if available
		if (trackInfo != null) {
			// Artist, album and year come only from the lookup, and a null result empties them;
			// the title and description always come from the item, and the Shoutcast field is
			// emptied either way.
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
}
