/*
 * Applies a finished TrackInfo lookup to Radio100053. It removes dialog 3, clears the pending task
 * and item, and copies artist, album and year, using empty strings when trackInfo is null. Title
 * and description come from the item. It then resets the scroll and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100053TrackInfoCallback implements com.ixlevan.usarock.TrackInfoCallback {
	final Radio100053 radio;
	final com.ixlevan.usarock.AudioItem item;

	Radio100053TrackInfoCallback(final Radio100053 radio, final com.ixlevan.usarock.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.ixlevan.usarock.TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingItem = null;
		radio.infoTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}

		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.infoShowing = true;
		radio.showDialog(2);
		return;
	}
}
