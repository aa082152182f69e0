/*
 * Closes dialog 3, then shows a long toast saying the track info is unavailable.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100060TrackInfoErrorRunnable implements Runnable {

    final Radio100060 this$0;

    Radio100060TrackInfoErrorRunnable(Radio100060 r) {
        super();
        this$0 = r;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
