/*
 * Writes a finished TrackInfo lookup for one item into the track-info fields of Radio100047 and
 * opens dialog 2. Before that it clears trackInfoTask and trackInfoItem, so no lookup counts as
 * pending any more.
 */
package com.ixlevan.usarock;

final class Radio100047TrackInfoCallback implements TrackInfoCallback {
	final Radio100047 outer;
	final AudioItem item;

	Radio100047TrackInfoCallback(Radio100047 activity_param, AudioItem item) {
		outer = activity_param;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
        // Close progress
		outer.removeDialog(3);
        
        // Set track info and show it
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty, so nothing from an earlier item
        // is shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Reset so the dialog opens at the top instead of at a saved offset.
        outer.trackInfoScrollY = 0;
        
        // Show track info
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
