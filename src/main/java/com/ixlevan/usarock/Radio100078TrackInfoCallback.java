/*
 * Fills Radio100078's track-info fields for the captured item from a TrackInfo, or blanks them
 * when it is null, refreshes the now-playing UI and opens dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100078TrackInfoCallback implements TrackInfoCallback {
	final Radio100078 owner;
	final AudioItem item;
	Radio100078TrackInfoCallback(Radio100078 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		// The list position is saved before updateNowPlayingUi and restored after it, just before
		// showDialog(2).
		owner.saveListPosition();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateNowPlayingUi();
		owner.showingTrackInfo = true;
		owner.restoreListPosition();
		owner.showDialog(2);
	}
}
