/*
 * Failure path of a track-info lookup on Radio100069. It closes dialog 3, then shows a long toast
 * that track info is unavailable.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100069TrackInfoErrorRunnable implements Runnable {
    final Radio100069 radio;

    Radio100069TrackInfoErrorRunnable(Radio100069 paramRadio) {
        radio = paramRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio,R.string.unable_to_get_track_info,1).show();
    }
}
