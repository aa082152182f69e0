/*
 * Closes dialog 3 on the given screen, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100044TrackInfoErrorRunnable implements Runnable {
    final Radio100044 radio;

    Radio100044TrackInfoErrorRunnable(Radio100044 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
