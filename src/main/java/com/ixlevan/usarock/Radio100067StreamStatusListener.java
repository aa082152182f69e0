/*
 * Forwards a stream-status result for one AudioItem to Radio100067.showTrackInfo; on error, only
 * codes -3 and -1 do anything.
 */
package com.ixlevan.usarock;

final class Radio100067StreamStatusListener implements com.ixlevan.usarock.RemoteTrackInfoTask.ResultListener
{
	final com.ixlevan.usarock.Radio100067 radio;
	final com.ixlevan.usarock.AudioItem item;

	Radio100067StreamStatusListener(com.ixlevan.usarock.Radio100067 radio, final com.ixlevan.usarock.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result)
	{
		this.radio.showTrackInfo(this.item, result);
	}

	/**
	 * The body goes into lastBadHtml, overwriting any earlier value; every other status code is
	 * ignored.
	 */
	@Override
	public final void onError(final String body, final int statusCode)
	{
		// Keep the response body for these error codes
		if ((statusCode == -3) || (statusCode == -1)) radio.lastBadHtml = body;
	}
}
