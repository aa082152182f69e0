package com.ixlevan.usarock;

final class Radio100054ShowTrackInfoRunnable implements Runnable {

final Radio100054 radio;
final AudioItem item;

@Override
public final void run() {

// Same display as the no-info case in Radio100054TrackInfoCallback, but the request is finished before the
// fields are set.
radio.removeDialog(0x3);
radio.resetInfoRequest();
radio.finishInfoRequest();
radio.infoTitle = item.title;
radio.infoArtist = "";
radio.infoAlbum = "";
radio.infoYear = "";
radio.infoShoutcast = "";
radio.infoDescription = item.description;
radio.updateInfoViews();
radio.infoShowing = true;
radio.showDialog(0x2);

}

Radio100054ShowTrackInfoRunnable(Radio100054 radio, AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
}
}
