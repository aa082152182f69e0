/*
 * Routes a stream-status lookup back to Radio100073: a result goes to showTrackInfo with the
 * captured item, and only status codes -3 and -1 store their html in lastBadHtml.
 */
package com.ixlevan.usarock;

final class Radio100073StreamStatusListener implements com.ixlevan.usarock.RemoteTrackInfoTask.ResultListener
{
    final Radio100073 radio;
    final AudioItem item;

    Radio100073StreamStatusListener(Radio100073 outer, AudioItem audioItem)
    {
        super();
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        if (statusCode == -3 || statusCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
