/*
 * Routes a stream-status lookup back to Radio100072: a result goes to showTrackInfo with the
 * captured item, and only error codes -3 and -1 keep their text in lastTrackHtml.
 */
package com.ixlevan.usarock;

final class Radio100072StreamStatusListener implements RemoteTrackInfoTask.ResultListener
{
	final Radio100072 NetStation100072;

	private final AudioItem val$item;
	Radio100072StreamStatusListener(Radio100072 netstation100072, AudioItem audioitem)
	{
		super();
		NetStation100072 = netstation100072;
		val$item = audioitem;
	}

	@Override
	public void onResult(StreamStatus downloadresult)
	{
		NetStation100072.showTrackInfo(val$item, downloadresult);
	}

	@Override
	public void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			NetStation100072.lastTrackHtml = s;
		}
	}
}
