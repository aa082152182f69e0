package com.ixlevan.usarock;

final class Radio100066$15 implements StreamInfoTask.DownloadListener {
	final /* synthetic */ Radio100066 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Radio100066$15(Radio100066 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onSuccess(TrackInfo2 trackInfo) {
		Radio100066.access$3100(this.this$0, this.val$item, trackInfo);
	}
	
	@Override
	public final void onFailure(String badHtml, int errorCode) {
		// Only these error codes keep the response
		if(errorCode != -3 && errorCode != -1)
			return; 
		this.this$0.lastBadHtml = badHtml;
	}
}
