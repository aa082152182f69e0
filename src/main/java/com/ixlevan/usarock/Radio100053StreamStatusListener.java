/*
 * Forwards one AudioItem's RemoteTrackInfoTask outcome to Radio100053. A result goes to
 * showTrackInfo together with the item. Error status -1 or -3 stores the URL in lastHtml, and
 * other errors are dropped.
 */
package com.ixlevan.usarock;

final class Radio100053StreamStatusListener implements com.ixlevan.usarock.RemoteTrackInfoTask.ResultListener {
	final Radio100053 radio;
	final com.ixlevan.usarock.AudioItem item;

	Radio100053StreamStatusListener(final Radio100053 radio, final com.ixlevan.usarock.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final com.ixlevan.usarock.StreamStatus result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int httpStatus) {
		if (httpStatus == -1 || httpStatus == -3) { radio.lastHtml = url; }
	}
}
