/*
 * Opens Radio100063's track-info dialog from an item alone: dialog 3 is removed, metadataTask and
 * pendingTrackItem are cleared, and only title and description are filled.
 */
package com.ixlevan.usarock;

final class Radio100063ShowTrackInfoRunnable implements Runnable
{
    final Radio100063 owner;
    final AudioItem item;
    
    Radio100063ShowTrackInfoRunnable(Radio100063 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        owner.metadataTask = null; owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The scroll offset resets to 0 and showingTrackInfo is set before showDialog(2).
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
