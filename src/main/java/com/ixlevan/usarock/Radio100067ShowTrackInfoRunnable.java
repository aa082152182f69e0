/*
 * Runs the no-result path of a track lookup on Radio100067. After dialog 3 is closed and the
 * pending fields are cleared, dialog 2 opens for this item.
 */
package com.ixlevan.usarock;

/**
 * Shows dialog 2 with only the item's title and description, with the other fields blank.
 */
final class Radio100067ShowTrackInfoRunnable implements Runnable
{
	final com.ixlevan.usarock.Radio100067 radio;
	final com.ixlevan.usarock.AudioItem item;

	Radio100067ShowTrackInfoRunnable(com.ixlevan.usarock.Radio100067 radio, com.ixlevan.usarock.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Cleared before the fields are filled, as on the lookup path.
		radio.trackInfoTask = null; radio.pendingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll offset is reset to 0.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
