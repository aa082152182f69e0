/*
 * Closes progress dialog 3 on the given activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100050TrackInfoErrorRunnable implements Runnable {
    /**
     * Used both to remove the dialog and as the toast's context.
     */
    final Radio100050 activity;

    Radio100050TrackInfoErrorRunnable(Radio100050 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // close the progress dialog
        this.activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
