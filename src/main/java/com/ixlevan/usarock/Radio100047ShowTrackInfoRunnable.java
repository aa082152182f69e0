/*
 * Clears the activity's pending task and item, then opens dialog 2 showing only the item's own
 * details.
 */
package com.ixlevan.usarock;

final class Radio100047ShowTrackInfoRunnable implements Runnable {
	final Radio100047 outer;
	final AudioItem item;

	Radio100047ShowTrackInfoRunnable(Radio100047 activity_param, AudioItem item) {
		outer = activity_param;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        // Both references are dropped together, so neither a task nor an item is left pending.
        outer.trackInfoTask = null; outer.trackInfoItem = null;

        // Shows only the item's own title and description, with all looked-up fields left blank.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Starts the details at the top instead of at an earlier track's scroll offset.
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
