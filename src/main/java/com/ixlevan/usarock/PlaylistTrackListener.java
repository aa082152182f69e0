/*
 * Relays a remote track-info lookup to the radio screen: a result shows info for the captured
 * item, while error codes -3 and -1 store the failing file name in lastBadUrl.
 */
package com.ixlevan.usarock;

final class PlaylistTrackListener implements RemoteTrackInfoTask.ResultListener {
	final AudioItem item;
	final Radio100080 radio;
	
	PlaylistTrackListener(Radio100080 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onResult(StreamStatus result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String fileName, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadUrl = fileName;
			break;
		}
	}
}
