/*
 * Opens Radio100052's track-info dialog for an AudioItem whose details were not fetched, taking
 * only its title and description.
 */
package com.ixlevan.usarock;

final class Radio100052ShowTrackInfoRunnable implements Runnable {
	final Radio100052 radio;
	final AudioItem item;

	Radio100052ShowTrackInfoRunnable(Radio100052 paramUsaRock1,
		AudioItem paramAudioItem) {
		radio = paramUsaRock1;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
    	radio.removeDialog(3);
        // The task and the item are cleared together so no lookup stays recorded as pending.
        radio.infoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset to 0 so no scroll offset from an earlier track is kept.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
};
