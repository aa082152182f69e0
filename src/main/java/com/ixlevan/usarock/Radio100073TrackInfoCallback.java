/*
 * Receives the result of a track-info lookup for one AudioItem and shows it in dialog 2 of
 * Radio100073 in place of dialog 3. The title and description always come from the item. Artist,
 * album and year come from the TrackInfo, or are blanked when it is null.
 */
package com.ixlevan.usarock;

final class Radio100073TrackInfoCallback implements com.ixlevan.usarock.TrackInfoCallback
{
    final Radio100073 radio;
    final AudioItem item;

    Radio100073TrackInfoCallback( Radio100073 outer, AudioItem audioItem )
    {
        super();
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog( 3 );
        // Clearing both fields leaves no lookup pending once a result arrives.
        radio.trackInfoTask = null; radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog( 2 );
    }
}
