/*
 * Routes a stream-status lookup back to Radio100074: a result goes to showTrackInfo with the
 * captured item, and only error codes -3 and -1 store their text in lastInfoHtml.
 */
package com.ixlevan.usarock;

final class Radio100074StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100074 this$0;
    final AudioItem val$audioItem;
    
    Radio100074StreamStatusListener(Radio100074 radio100074, AudioItem audioitem)
    {
        this$0 = radio100074;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(StreamStatus trackinfo2)
    {
        this$0.showTrackInfo(val$audioItem, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1) {
            this$0.lastInfoHtml = s;
        }
    }
}
