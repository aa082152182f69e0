/*
 * Fills Radio100067's track-info fields when a TrackInfo lookup ends and shows dialog 2, after
 * removing dialog 3.
 */
package com.ixlevan.usarock;

final class Radio100067TrackInfoCallback implements com.ixlevan.usarock.TrackInfoCallback
{
	final com.ixlevan.usarock.Radio100067 radio;
	final com.ixlevan.usarock.AudioItem item;

	Radio100067TrackInfoCallback(com.ixlevan.usarock.Radio100067 radio, com.ixlevan.usarock.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.ixlevan.usarock.TrackInfo info)
	{
		this.radio.removeDialog(3);
		// trackInfoTask and pendingTrackInfo are nulled on every call, including a null result.
		this.radio.trackInfoTask = null; this.radio.pendingTrackInfo = null;
		this.radio.trackInfoTitle = this.item.title;
		// With a null TrackInfo, artist, album and year become empty strings, while title and
		// description still come from the item.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
