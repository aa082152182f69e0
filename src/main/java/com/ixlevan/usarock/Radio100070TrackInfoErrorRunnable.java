/*
 * Failure path of a track-info lookup on Radio100070, run as a Runnable. Dialog 3 is closed and a
 * toast says track info could not be fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100070TrackInfoErrorRunnable implements Runnable {
    final Radio100070 radio;

    Radio100070TrackInfoErrorRunnable(Radio100070 radio100070) {
        this.radio = radio100070;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
