/*
 * Finishes a track-info lookup for one AudioItem on Radio100063. It closes dialog 3, clears the
 * pending lookup, takes title and description from the item and artist, album and year from the
 * result, then opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100063TrackInfoCallback implements TrackInfoCallback
{
    final Radio100063 owner;
    final AudioItem item;
    
    Radio100063TrackInfoCallback(Radio100063 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Both pending fields are nulled before any track field is written.
        owner.metadataTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Scroll offset goes back to 0 for each show.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }    
}
