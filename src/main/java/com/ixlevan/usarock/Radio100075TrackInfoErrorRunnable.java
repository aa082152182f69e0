/*
 * Removes dialog 3 from a Radio100075 activity and shows the unable_to_get_track_info string as a
 * long toast, changing no track-info field.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100075TrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */ Radio100075 this$0;

    Radio100075TrackInfoErrorRunnable(Radio100075 radio100075) {
        this.this$0 = radio100075;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
