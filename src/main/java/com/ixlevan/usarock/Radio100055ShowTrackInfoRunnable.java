/*
 * Shows dialog 2 for an item whose metadata could not be read. It clears the pending task and
 * item, keeps only the title and description, blanks the other fields and resets the scroll
 * position to the top.
 */
package com.ixlevan.usarock;

final class Radio100055ShowTrackInfoRunnable
	implements Runnable
{

	final Radio100055 radio;



	Radio100055ShowTrackInfoRunnable(Radio100055 radio100055, AudioItem audioitem)
	{
		radio = radio100055;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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
