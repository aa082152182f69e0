/*
 * Opens Radio100053's info dialog for an AudioItem with no fetched details, using its title and
 * description and blanking artist, album, year and shoutcast.
 */
package com.ixlevan.usarock;

final class Radio100053ShowTrackInfoRunnable implements Runnable {
	final Radio100053 radio;
	final com.ixlevan.usarock.AudioItem item;

	Radio100053ShowTrackInfoRunnable(final Radio100053 radio, final com.ixlevan.usarock.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// pendingTask and pendingItem are cleared together, leaving no lookup pending.
		radio.pendingTask = null; radio.pendingItem = null;
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.infoShowing = true;
		radio.showDialog(2);
	}
}
