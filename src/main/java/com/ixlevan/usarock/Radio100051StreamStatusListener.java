/*
 * Forwards a RemoteTrackInfoTask result for one AudioItem to Radio100051.showTrackInfo and keeps
 * the string passed with certain failures.
 */
package com.ixlevan.usarock;

final class Radio100051StreamStatusListener
        implements RemoteTrackInfoTask.ResultListener {
    final Radio100051 activity;
    final AudioItem item;

    Radio100051StreamStatusListener(Radio100051 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result)
    {
    	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String title, int what)
    {
    	// Only codes -3 and -1 save the string into lastHtml; other codes do nothing.
    	if (what == -3 || what == -1) {
    		activity.lastHtml = title;
    	}
    }
}
