/*
 * Hands a remote lookup's StreamStatus for the captured item to Radio100079.showTrackInfo, and
 * keeps the text from certain errors.
 */
package com.ixlevan.usarock;

final class Radio100079StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100079 activity;
	final AudioItem item;

	// Constructors
	Radio100079StreamStatusListener(Radio100079 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Methods
	@Override
	public final void onResult(StreamStatus result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Any code other than -3 or -1 returns early, leaving lastBadHtml untouched.
		if (code != -3 && code != -1) {
			return;
		}

		this.activity.lastBadHtml = html;
	}
}
