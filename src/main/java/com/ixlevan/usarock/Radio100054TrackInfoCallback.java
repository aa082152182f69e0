/*
 * Turns a TrackInfo result for one item into the Radio100054 track-info fields and then shows
 * dialog 2. A null result leaves artist, album and year empty, so the dialog still opens with the
 * item's own title and description.
 */
package com.ixlevan.usarock;

final class Radio100054TrackInfoCallback implements TrackInfoCallback {

final Radio100054 radio;
final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo) {

radio.removeDialog(0x3);
radio.resetInfoRequest();
radio.infoTitle = item.title;
if (trackInfo != null) {

radio.infoArtist = trackInfo.artist;
radio.infoAlbum = trackInfo.album;
radio.infoYear = trackInfo.year;

}

else {

radio.infoArtist = "";
radio.infoAlbum = "";
radio.infoYear = "";

}

radio.infoShoutcast = "";
radio.infoDescription = item.description;
radio.updateInfoViews();
radio.infoShowing = true;
// The request is finished only after every field is set and infoShowing is true.
radio.finishInfoRequest();
radio.showDialog(0x2);

}

Radio100054TrackInfoCallback(Radio100054 radio, AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
}
}
