/*
 * Closes dialog 3 on Radio100076 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100076TrackInfoErrorRunnable implements Runnable {
    final Radio100076 val$radio;

    Radio100076TrackInfoErrorRunnable(Radio100076 radio) {
        this.val$radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.val$radio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.val$radio, R.string.unable_to_get_track_info, 1).show();
    }
}
