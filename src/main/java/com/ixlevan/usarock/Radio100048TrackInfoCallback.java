/*
 * Copies a finished TrackInfo lookup for one item into the track-info fields of Radio100048. It
 * clears pendingTask and pendingItem, removes dialog 3 and shows dialog 2 with the scroll position
 * reset to zero.
 */
package com.ixlevan.usarock;

final class Radio100048TrackInfoCallback implements TrackInfoCallback {
    final Radio100048 radio;
    final AudioItem item;

    Radio100048TrackInfoCallback(Radio100048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo localTrackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null; this.radio.pendingItem = null;
        Radio100048 radio = this.radio;
        radio.trackInfoTitle = this.item.title;
        // A null lookup gives empty artist, album and year. The title and description still come
        // from the item, so the dialog always has at least those.
        if (localTrackInfo != null) {
            this.radio.trackInfoArtist = localTrackInfo.artist;
            this.radio.trackInfoAlbum = localTrackInfo.album;
            this.radio.trackInfoYear = localTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        radio = this.radio;
        radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
