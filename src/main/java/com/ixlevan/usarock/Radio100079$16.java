package com.ixlevan.usarock;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio100079 activity;
	final AudioItem item;

	// Constructors
	TrackInfoReadyCallback(Radio100079 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Methods
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// Dialog 3 is removed and the request cleared before any fields change. Dialog 2 is shown
		// last, once every field is filled.
		this.activity.removeDialog(3);
		Radio100079.clearTrackInfoRequest(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// With no track info, the fields are set to empty strings rather than null.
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
		// This is cleared on both paths.
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;
		Radio100079.updateTrackInfoText(this.activity);
		this.activity.showingTrackInfo = true;
		// The state is refreshed after showingTrackInfo is set to true, unlike
		// ShowTrackInfoRunnable, which refreshes before setting the flag.
		Radio100079.refreshTrackInfoState(this.activity);
		this.activity.showDialog(2);
	}
}
