/*
 * Completes a Radio100079 track-info request: it clears the pending task and item, copies the
 * item's title and description plus the TrackInfo's artist, album and year, then opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100079TrackInfoCallback implements TrackInfoCallback {
	final Radio100079 activity;
	final AudioItem item;

	// Constructors
	Radio100079TrackInfoCallback(Radio100079 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Methods
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year instead of keeping earlier values, and
		// the dialog opens either way.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
