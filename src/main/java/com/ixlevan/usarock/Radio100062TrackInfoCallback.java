/*
 * Fills Radio100062's track-info fields once a TrackInfo lookup ends, then shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100062TrackInfoCallback implements TrackInfoCallback
{
    final Radio100062 radio;
    final AudioItem item;

    Radio100062TrackInfoCallback(Radio100062 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // Clears pendingTask and pendingItem before filling the fields, on both the null and
        // non-null paths.
        radio.pendingTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank and only the
        // item's title and description set.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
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
        radio.showDialog(2);
    }
}
