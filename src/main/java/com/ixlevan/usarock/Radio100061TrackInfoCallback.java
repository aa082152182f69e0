/*
 * Fills Radio100061's track-info fields from the item and an optional TrackInfo, then shows dialog
 * 2 after removing dialog 3.
 */
package com.ixlevan.usarock;

final class Radio100061TrackInfoCallback implements TrackInfoCallback {
	final Radio100061 outer;
	final AudioItem item;

	Radio100061TrackInfoCallback(Radio100061 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// A null TrackInfo blanks artist, album and year through one chained assignment, so
			// all three hold the same empty string.
			outer.trackInfoArtist = 
				outer.trackInfoAlbum =
				outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
