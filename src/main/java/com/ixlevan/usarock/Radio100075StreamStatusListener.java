/*
 * Routes a remote track-info lookup's outcome to the Radio100075 activity for the captured item:
 * results go to showTrackInfo, and some errors are kept.
 */
package com.ixlevan.usarock;

final class Radio100075StreamStatusListener
implements RemoteTrackInfoTask.ResultListener {
    final /* synthetic */ Radio100075 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio100075StreamStatusListener(Radio100075 radio100075, AudioItem audioItem) {
        this.this$0 = radio100075;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Codes -3 and -1 store the text in lastInfoHtml; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastInfoHtml = string;
        }
    }
}
