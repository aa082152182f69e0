/*
 * Error path of a track-info lookup on Radio100066. It closes dialog 3 and shows a long toast that
 * the track info could not be fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100066TrackInfoErrorRunnable implements Runnable {
final /* synthetic */ Radio100066 this$0;
    
    Radio100066TrackInfoErrorRunnable(Radio100066 radio) {
        this.this$0 = radio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
