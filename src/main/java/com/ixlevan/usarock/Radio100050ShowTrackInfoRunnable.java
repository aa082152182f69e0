/*
 * Handles a track info request that has no lookup result: it drops the pending task and item,
 * blanks the extra fields and resets the scroll position before showing dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100050ShowTrackInfoRunnable implements Runnable {
    final Radio100050 activity;
    final AudioItem item;

    Radio100050ShowTrackInfoRunnable(Radio100050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // close the progress dialog, then show the track info dialog
        // with only the item's own title and description
        this.activity.removeDialog(3);
        // Both references are cleared, so the activity no longer holds the finished task or its
        // item.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset to 0 so a previous track's trackInfoScrollY value does not carry over.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
