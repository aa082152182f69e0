/*
 * Runnable for one AudioItem that removes dialog 3, drops trackInfoTask and pendingTrackInfoItem,
 * fills the track-info fields from the item alone and opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100082ShowTrackInfoRunnable implements Runnable
{
	final Radio100082 radio;
	final AudioItem item;

	Radio100082ShowTrackInfoRunnable(Radio100082 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

    @Override
    public final void run()
    {
        // Only the title and description are kept. Here access$5400 runs before the fields are
        // set.
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 along with the text fields rather than kept from the
        // previous item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
