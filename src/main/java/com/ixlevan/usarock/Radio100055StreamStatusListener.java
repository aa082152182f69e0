/*
 * Forwards a stream-status result for one item to Radio100055.showTrackInfo. On error, only types
 * -3 and -1 store the message in lastHtml.
 */
package com.ixlevan.usarock;

final class Radio100055StreamStatusListener implements RemoteTrackInfoTask.ResultListener
{

	final Radio100055 radio;

	final AudioItem item;

	Radio100055StreamStatusListener(Radio100055 radio100055, AudioItem audioitem)
	{
		radio = radio100055;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamStatus trackinfo)
	{
		radio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			radio.lastHtml = s;
		}
	}
}
