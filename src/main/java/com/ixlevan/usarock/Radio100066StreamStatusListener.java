/*
 * Listener for a remote track-info lookup on one AudioItem. onResult passes the result, with the
 * item given at construction, to showTrackInfo.
 */
package com.ixlevan.usarock;

final class Radio100066StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final /* synthetic */ Radio100066 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Radio100066StreamStatusListener(Radio100066 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onResult(StreamStatus trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only these error codes keep the response
		if(errorCode != -3 && errorCode != -1)
			return; 
		// Any other code returns early and leaves lastBadHtml as it was.
		this.this$0.lastBadHtml = badHtml;
	}
}
