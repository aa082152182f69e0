/*
 * Error counterpart of the show-track-info runnable. It leaves the pending loader and the stored
 * track detail fields as they were and only closes the dialog and reports.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100046TrackInfoErrorRunnable implements Runnable {
    final Radio100046 radio;

    Radio100046TrackInfoErrorRunnable(Radio100046 radio) {
        this.radio = radio;
    }

    /**
     * On failure, closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
