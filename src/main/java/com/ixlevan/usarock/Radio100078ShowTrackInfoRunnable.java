/*
 * Opens Radio100078's track-info dialog for the captured item from its title and description,
 * blanking the other fields.
 */
package com.ixlevan.usarock;

final class Radio100078ShowTrackInfoRunnable implements Runnable {
	final Radio100078 owner;
	final AudioItem item;
	Radio100078ShowTrackInfoRunnable(Radio100078 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Here the list position is saved and restored together before fields change, while
		// Radio100078TrackInfoCallback restores it only after updateNowPlayingUi.
		owner.saveListPosition();
		owner.restoreListPosition();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast =  "";
		owner.trackInfoDescription = item.description;
		owner.updateNowPlayingUi();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
