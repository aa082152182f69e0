/*
 * Sends a remote lookup's StreamStatus for the captured item to Radio100082.showTrackInfo and
 * keeps some error text in lastFetchedHtml.
 */
package com.ixlevan.usarock;

final class Radio100082StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
	final Radio100082 radio;
	final AudioItem item;

	Radio100082StreamStatusListener(Radio100082 radio2, AudioItem item1) {
		radio = radio2;
		item = item1;
	}

	@Override
	public final void onResult(StreamStatus downloadresult) {
        radio.showTrackInfo(item, downloadresult);
	}
	
    @Override
    public final void onError(String s, int i)
    {
        // Only -3 and -1 store s; other codes are dropped.
        if (i == -3 || i == -1)
        {
            radio.lastFetchedHtml = s;
        }
    }
}
