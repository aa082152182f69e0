/*
 * Passes a remote lookup's StreamStatus for the captured item to Radio100078.showTrackInfo and
 * keeps the text of some failures.
 */
package com.ixlevan.usarock;

final class Radio100078StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100078 owner;
	final AudioItem item;
	Radio100078StreamStatusListener(Radio100078 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	@Override
	public final void onResult(StreamStatus result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String downloadedContent, int responseCode) {
		// Only -3 and -1 set lastBadHtml; other codes do nothing.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = downloadedContent;
		}
	}
}
