/*
 * Opens dialog 2 on Radio100073 for an item without readable track data: dialog 3 is removed, the
 * pending lookup is cleared, and title and description come from the item.
 */
package com.ixlevan.usarock;

final class Radio100073ShowTrackInfoRunnable implements Runnable
{
    final Radio100073 radio;
    final AudioItem item;

    Radio100073ShowTrackInfoRunnable( Radio100073 outer, AudioItem audioItem )
    {
        super();
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        radio.trackInfoTask = null; radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so no earlier track's text shows.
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
