/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be got.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100057TrackInfoErrorRunnable implements Runnable {
    final Radio100057 radio;

    Radio100057TrackInfoErrorRunnable(Radio100057 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
