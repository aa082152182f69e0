package com.ixlevan.usarock;

final class Radio100061ShowTrackInfoRunnable implements Runnable {
	final Radio100061 outer;
	final AudioItem item;

	Radio100061ShowTrackInfoRunnable(Radio100061 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the null-info path of Radio100061TrackInfoCallback, except prepareTrackInfoDialog runs before
		// the fields are filled.
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = 
			outer.trackInfoAlbum =
			outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
