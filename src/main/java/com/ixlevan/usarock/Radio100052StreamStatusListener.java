/*
 * Passes a RemoteTrackInfoTask's StreamStatus for one AudioItem to Radio100052.showTrackInfo; on
 * failure it may keep the HTML.
 */
package com.ixlevan.usarock;

final class Radio100052StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100052 radio;
	final AudioItem item;

	Radio100052StreamStatusListener(Radio100052 paramUsaRock1,
		AudioItem paramAudioItem) {
		radio = paramUsaRock1;
		item = paramAudioItem;
	}

    @Override
	public final void onResult(StreamStatus trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

    @Override
	public final void onError(String html,
		int updateResult
	) {
    	// Codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
    	if ((updateResult == -3) ||
    		(updateResult == -1)) {
    		radio.lastBadHtml = html;
    	}
	}
};
