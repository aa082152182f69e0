/*
 * Shows Radio100051's track-info dialog for an AudioItem without fetched details, using only the
 * item's title and description.
 */
package com.ixlevan.usarock;

final class Radio100051ShowTrackInfoRunnable
        implements Runnable {
    final Radio100051 activity;
    final AudioItem item;

    Radio100051ShowTrackInfoRunnable(Radio100051 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
    	// Dialog 3 shows the download progress, dialog 2 the track info
    	activity.removeDialog(3);
    	// infoTask and pendingTrackItem are nulled together, leaving no lookup recorded as
    	// pending.
    	activity.infoTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings rather than keeping values from
        // an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
