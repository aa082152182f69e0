/*
 * Fills Radio100072's track-info fields when a lookup ends and opens dialog 2 after removing
 * dialog 3; title and description come from the captured item, artist, album and year from the
 * result.
 */
package com.ixlevan.usarock;

final class Radio100072TrackInfoCallback implements TrackInfoCallback
{
	final Radio100072 NetStation100072;
	private final AudioItem val$item;
	Radio100072TrackInfoCallback(Radio100072 netstation100072, AudioItem audioitem)
	{
		super();
		NetStation100072 = netstation100072;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		NetStation100072.removeDialog(3);
		// The pending request is cleared first.
		NetStation100072.trackInfoTask = null; NetStation100072.pendingTrackInfoItem = null;
		NetStation100072.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year so no earlier track's values stay on screen.
		if (trackinfo != null)
		{
			NetStation100072.trackInfoArtist = trackinfo.artist;
			NetStation100072.trackInfoAlbum = trackinfo.album;
			NetStation100072.trackInfoYear = trackinfo.year;
		} else
		{
			NetStation100072.trackInfoArtist = "";
			NetStation100072.trackInfoAlbum = "";
			NetStation100072.trackInfoYear = "";
		}
		// Shoutcast text is cleared whether or not a result came, and the scroll is reset so the
		// dialog opens at the top.
		NetStation100072.trackInfoShoutcast = "";
		NetStation100072.trackInfoDescription = val$item.description;
		NetStation100072.trackInfoScrollY = 0;
		NetStation100072.showingTrackInfo = true;
		NetStation100072.showDialog(2);
	}
}
