/*
 * Relays a remote lookup's outcome for one captured AudioItem to Radio100076: a StreamStatus
 * result goes with the item to showTrackInfoDialog, and some errors keep the returned text.
 */
package com.ixlevan.usarock;

final class Radio100076StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
    final Radio100076 val$radio;
    final AudioItem val$songData;

    Radio100076StreamStatusListener(Radio100076 radio, AudioItem audioItem) {
        this.val$radio = radio;
        this.val$songData = audioItem;
    }

    @Override // com.ixlevan.usarock.RemoteTrackInfoTask.ResultListener
    public final void onResult(StreamStatus trackInfo2) {
        this.val$radio.showTrackInfoDialog(this.val$songData, trackInfo2);
    }

    @Override // com.ixlevan.usarock.RemoteTrackInfoTask.ResultListener
    public final void onError(String html, int action) {
        // Only -3 and -1 save html into lastBadHtml; other codes leave it unchanged.
        if (action == -3 || action == -1) {
            this.val$radio.lastBadHtml = html;
        }
    }
}
