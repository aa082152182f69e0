/*
 * Runnable that removes dialog 3 from the given Radio100071 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

// Error Runnable
final class Radio100071ErrorRunnable implements Runnable {
    final Radio100071 radio;

    Radio100071ErrorRunnable(Radio100071 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
