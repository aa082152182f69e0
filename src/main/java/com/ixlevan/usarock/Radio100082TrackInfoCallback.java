/*
 * Callback for one captured AudioItem: it removes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, takes artist, album and year from the TrackInfo and title and description
 * from the item, then sets showingTrackInfo and opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100082TrackInfoCallback implements TrackInfoCallback
{
	final Radio100082 radio;
	final AudioItem item;

	Radio100082TrackInfoCallback(Radio100082 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown last.
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result leaves these as empty strings, never null.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
