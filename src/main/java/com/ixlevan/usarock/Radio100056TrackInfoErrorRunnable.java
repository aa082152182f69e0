/*
 * Closes dialog 3 of Radio100056 and shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100056TrackInfoErrorRunnable implements Runnable {

    final Radio100056 radio;

    Radio100056TrackInfoErrorRunnable(Radio100056 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
