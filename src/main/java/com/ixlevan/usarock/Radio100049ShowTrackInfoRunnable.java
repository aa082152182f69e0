/*
 * Fills Radio100049's track-info fields for an AudioItem from its title and description alone,
 * then removes dialog 3 and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100049ShowTrackInfoRunnable implements Runnable {
    final Radio100049 radio;
    final AudioItem item;
    Radio100049ShowTrackInfoRunnable (
            Radio100049 wheelOfFragile,
            AudioItem audioItem) {
        radio = wheelOfFragile;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.deselectInfoButton();
        radio.setupInfoButtonText();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so values from an earlier
        // track are not carried over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoSpannables();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
