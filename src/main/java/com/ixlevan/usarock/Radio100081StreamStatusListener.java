/*
 * Forwards a StreamStatus for the captured item to Radio100081.showTrackInfo, and on failure may
 * record the reported string.
 */
package com.ixlevan.usarock;

// Handles when we get download results for the track info
final class Radio100081StreamStatusListener implements RemoteTrackInfoTask.ResultListener {

	Radio100081StreamStatusListener(final Radio100081 context, final AudioItem item) {
		radio = context; this.item = item;
	}

	@Override
	public final void onResult(final StreamStatus result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String theURL, final int errorCode) {
		// Cases -3 and -1 share one store into lastFailedUrl; any other code matches no case and
		// is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastFailedUrl = theURL;
			break;
		}			
	}
	
	final Radio100081 radio;
	final AudioItem item;
}
