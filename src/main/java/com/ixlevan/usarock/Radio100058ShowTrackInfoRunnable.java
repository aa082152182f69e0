/*
 * Fills the activity's track-info fields from the item's title and description, leaving every
 * other field empty. It clears pendingTask and pendingItem, removes dialog 3 and then shows dialog
 * 2.
 */
package com.ixlevan.usarock;

final class Radio100058ShowTrackInfoRunnable
	implements Runnable
{
	final Radio100058 radio;
	final AudioItem item;

	Radio100058ShowTrackInfoRunnable(Radio100058 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Runs the same steps as Radio100058TrackInfoCallback with no track data.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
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
