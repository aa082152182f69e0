/*
 * Opens Radio100079's track-info dialog for the captured item with only its title and description,
 * after clearing the pending task and item.
 */
package com.ixlevan.usarock;

final class Radio100079ShowTrackInfoRunnable implements Runnable {
	final Radio100079 activity;
	final AudioItem item;

	// Constructors
	Radio100079ShowTrackInfoRunnable(Radio100079 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Methods
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll offset goes back to 0 so a previous dialog's position does not carry over.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
