package com.ixlevan.usarock;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio100079 activity;
	final AudioItem item;

	// Constructors
	ShowTrackInfoRunnable(Radio100079 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Methods
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Radio100079.clearTrackInfoRequest(this.activity);
		// The state is refreshed here while showingTrackInfo still holds its earlier value.
		Radio100079.refreshTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// No track info is available on this path, so only the item's title and description are
		// shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio100079.updateTrackInfoText(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
