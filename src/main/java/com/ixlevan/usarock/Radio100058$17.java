package com.ixlevan.usarock;

/**
 * Shows only the item's own title and description, with every other field cleared.
 */
final class Radio100058$17
	implements Runnable
{
	final Radio100058 radio;
	final AudioItem item;

	Radio100058$17(Radio100058 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Runs the same steps as Radio100058$16 with no track data, except that access$5400 is
		// called earlier.
		radio.removeDialog(3);
		Radio100058.access$5200(radio);
		Radio100058.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio100058.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
