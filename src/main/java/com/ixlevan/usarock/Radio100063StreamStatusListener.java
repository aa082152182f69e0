/*
 * Carries the outcome of a remote track-info lookup for one AudioItem back to Radio100063. A
 * result goes with the item to showTrackInfo, while an error may only store its text.
 */
package com.ixlevan.usarock;

final class Radio100063StreamStatusListener implements RemoteTrackInfoTask.ResultListener
{
    final Radio100063 owner;
    /**
     * Fixed at construction, so each result is paired with this item.
     */
    final AudioItem item;
    
    Radio100063StreamStatusListener(Radio100063 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String error, int errorCode)
    {
        // Only codes -3 and -1 keep the error text, in lastLoadedHtml. Any other code is ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastLoadedHtml = error;
                break;
        }
    }
}
