package com.ixlevan.usarock;

final class TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100079 activity;
	final AudioItem item;

	// Constructors
	TrackInfoResultListener(Radio100079 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Methods
	@Override
	public final void onRemoteTrackInfo(DownloadResult result) {
		Radio100079.handleTrackInfoResult(this.activity, this.item, result);
	}

	@Override
	public final void onRemoteTrackInfoFailed(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. All other failure codes are ignored.
		if (code != -3 && code != -1) {
			return;
		}

		this.activity.lastBadHtml = html;
	}
}
