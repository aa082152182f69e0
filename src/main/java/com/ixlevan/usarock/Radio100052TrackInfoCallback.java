/*
 * Finishes a track-info lookup on Radio100052: it removes dialog 3, clears infoTask and
 * trackInfoItem, copies artist, album and year from the TrackInfo into the activity, and shows
 * dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100052TrackInfoCallback implements TrackInfoCallback {
	final Radio100052 radio;
	final AudioItem item;
	
	Radio100052TrackInfoCallback(Radio100052 paramUsaRock1,
		AudioItem paramAudioItem) {
		radio = paramUsaRock1;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
        radio.infoTask = null; radio.trackInfoItem = null;
    	radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks those three fields instead of skipping the dialog.
		if (null != trackInfo) {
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
};
