/*
 * Passes a stream status result for one captured item to the activity's showTrackInfo; on error
 * code -3 or -1 the received string is kept in lastBadHtml, and other codes do nothing.
 */
package com.ixlevan.usarock;

final class Radio100058StreamStatusListener
	implements RemoteTrackInfoTask.ResultListener
{
	final Radio100058 radio;
	final AudioItem item;

	Radio100058StreamStatusListener(Radio100058 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
