/*
 * Passes a track-info lookup result for one audio item to the activity's showTrackInfo, and on
 * error code -3 or -1 records the page URL in lastTrackInfoUrl.
 */
package com.ixlevan.usarock;

final class Radio100077_DownloadListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100077 radio;
	final AudioItem item;

	Radio100077_DownloadListener(Radio100077 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String pageUrl, int downloadErrorCode) {
		if ( (downloadErrorCode == -3) || (downloadErrorCode == -1) ) {
			radio.lastTrackInfoUrl = pageUrl;
		}
	}
}
