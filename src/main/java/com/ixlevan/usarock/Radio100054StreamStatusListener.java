/*
 * Passes a finished stream-status lookup for one item on to Radio100054.handleTrackResult. On
 * error it stores the message in infoErrorMessage only for error types -3 and -1 and ignores every
 * other type.
 */
package com.ixlevan.usarock;

final class Radio100054StreamStatusListener implements RemoteTrackInfoTask.ResultListener {

final Radio100054 radio;
final AudioItem item;

@Override
public final void onResult(StreamStatus result) {
radio.handleTrackResult(item, result);
}

@Override
public final void onError(String message, int type) {
if (type == -3 || type == -1) {
radio.infoErrorMessage = message;
}
}

Radio100054StreamStatusListener(Radio100054 radio, AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
}
}
