/*
 * Fills the Radio100055 track-info fields from a TrackInfo result and shows dialog 2, after
 * closing dialog 3 and clearing the pending task and item.
 */
package com.ixlevan.usarock;

final class Radio100055TrackInfoCallback
	implements TrackInfoCallback
{

	final Radio100055 radio;
	final AudioItem item;

	Radio100055TrackInfoCallback(Radio100055 radio100055, AudioItem audioitem)
	{
		radio = radio100055;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll position 0 opens the details at their top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
