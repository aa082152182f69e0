/*
 * Relays a stream-status lookup for one AudioItem to Radio100061: results go to showTrackInfo, and
 * two error codes keep their text.
 */
package com.ixlevan.usarock;

final class Radio100061StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100061 outer;
	final AudioItem item;

	Radio100061StreamStatusListener(Radio100061 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code leaves lastBad7Html unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBad7Html = html;
				break;
		}
	}
}
