/*
 * When run, removes dialog 3 of a Radio100074 activity and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100074TrackInfoErrorRunnable implements Runnable {
    final Radio100074 this$0;
    
    Radio100074TrackInfoErrorRunnable(Radio100074 radio100074) {
        this$0 = radio100074;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
