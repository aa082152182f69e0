/*
 * When run, it closes dialog 3 and shows the unable_to_get_track_info message. The activity's
 * stored track fields and pending references are left untouched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

/**
 * Dismisses dialog 3 before reporting the failure. 1 is Toast.LENGTH_LONG.
 */
final class Radio100048TrackInfoErrorRunnable implements Runnable {
    final Radio100048 radio;

    Radio100048TrackInfoErrorRunnable(Radio100048 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
