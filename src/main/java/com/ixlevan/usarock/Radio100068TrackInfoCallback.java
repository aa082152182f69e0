/*
 * Fills Radio100068's track-info fields from a finished lookup and opens dialog 2 after removing
 * dialog 3; title and description come from the captured item, the rest from the result.
 */
package com.ixlevan.usarock;

final class Radio100068TrackInfoCallback implements TrackInfoCallback {
	final Radio100068 this$0;
	final AudioItem val$playingItem;

	Radio100068TrackInfoCallback(Radio100068 activity, AudioItem playingItem) {
		this.this$0 = activity;
		this.val$playingItem = playingItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$playingItem.title;
		// A null result blanks artist, album and year, and the shoutcast text is cleared in both
		// cases, so nothing from an earlier track remains.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$playingItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
