/*
 * Routes a stream-status lookup back to Radio100068: a result goes to showTrackInfo with the
 * captured item, and only error codes -3 and -1 store their message in lastHtml.
 */
package com.ixlevan.usarock;

final class Radio100068StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100068 this$0;
	final AudioItem val$playingItem;

	Radio100068StreamStatusListener(Radio100068 activity, AudioItem playingItem) {
		this.this$0 = activity;
		this.val$playingItem = playingItem;
	}

	@Override
	public final void onResult(StreamStatus downloadResult) {
		this.this$0.showTrackInfo(this.val$playingItem, downloadResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.lastHtml = message;
		}
	}
}
