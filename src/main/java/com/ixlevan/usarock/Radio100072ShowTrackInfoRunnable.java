/*
 * Runnable that opens dialog 2 on Radio100072 for a single AudioItem without any looked-up data.
 * It first closes dialog 3 and clears the pending lookup.
 */
package com.ixlevan.usarock;

final class Radio100072ShowTrackInfoRunnable implements Runnable
{
	final Radio100072 NetStation100072;
	private final AudioItem val$item;

	Radio100072ShowTrackInfoRunnable(Radio100072 netstation100072, AudioItem audioitem)
	{
		super();
		NetStation100072 = netstation100072;
		val$item = audioitem;
	}

	@Override
	public void run()
	{
		// Shows the dialog with only the item's title and description, and every looked-up field
		// blank.
		NetStation100072.removeDialog(3);
		// Both pending fields are cleared before dialog 2 opens, as in the lookup callback.
		NetStation100072.trackInfoTask = null; NetStation100072.pendingTrackInfoItem = null;
		NetStation100072.trackInfoTitle = val$item.title;
		NetStation100072.trackInfoArtist = "";
		NetStation100072.trackInfoAlbum = "";
		NetStation100072.trackInfoYear = "";
		NetStation100072.trackInfoShoutcast = "";
		NetStation100072.trackInfoDescription = val$item.description;
		// Scroll offset starts at 0 for each show.
		NetStation100072.trackInfoScrollY = 0;
		NetStation100072.showingTrackInfo = true;
		NetStation100072.showDialog(2);
	}
}
