package com.ixlevan.usarock;

final class Radio100055$17
	implements Runnable
{

	final Radio100055 radio;



	Radio100055$17(Radio100055 radio100055, AudioItem audioitem)
	{
		radio = radio100055;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run()
	{
		// Same dialog switch as the track info callback, but artist, album and year are always
		// empty here.
		radio.removeDialog(3);
		Radio100055.access$5200(radio);
		Radio100055.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		// Only title and description come from the item.
		radio.trackInfoDescription = item.description;
		Radio100055.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
