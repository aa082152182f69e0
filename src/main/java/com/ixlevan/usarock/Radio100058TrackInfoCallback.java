/*
 * Copies track metadata for one captured item into the activity's track-info fields, with artist,
 * album and year empty when trackInfo is null. It clears pendingTask and pendingItem and shows
 * dialog 2 after removing dialog 3.
 */
package com.ixlevan.usarock;

final class Radio100058TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio100058 radio;
	final AudioItem item;

	Radio100058TrackInfoCallback(Radio100058 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Each result starts trackInfoScrollY again at 0.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
