/*
 * Passes a stream-status lookup for one item back to Radio100047: a result goes to showTrackInfo,
 * and some errors are kept in lastBadHtml.
 */
package com.ixlevan.usarock;

final class Radio100047StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100047 outer;
	final AudioItem item;

	Radio100047StreamStatusListener(Radio100047 activity_param, AudioItem item) {
		outer = activity_param;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus dr) {
		outer.showTrackInfo(item, dr);
	}

	@Override
	public final void onError(String strLastHtml, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastBadHtml = strLastHtml;
        	break;
		// Code -2, like any code other than -3 and -1, leaves lastBadHtml unchanged.
		case -2:
		default:
	        break;
		}
	}
}
