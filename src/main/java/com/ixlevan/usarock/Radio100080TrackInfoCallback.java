/*
 * On a TrackInfo result, clears Radio100080's pendingTask and pendingTrack, fills the track-info
 * fields from the captured item and the result, resets scroll and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100080TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio100080 radio;
	
	Radio100080TrackInfoCallback(Radio100080 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year become empty strings, while title,
		// description and the dialog still come from the item.
		if (trackInfo != null) {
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
