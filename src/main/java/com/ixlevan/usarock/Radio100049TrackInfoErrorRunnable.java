/*
 * Handles a failed track-info lookup for Radio100049 by removing dialog 3 and showing the
 * unable_to_get_track_info string in a long toast.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100049TrackInfoErrorRunnable implements Runnable {
    final Radio100049 radio;
    Radio100049TrackInfoErrorRunnable (Radio100049 wheelOfFragile) {
        radio = wheelOfFragile;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
