/*
 * Tells the user that Radio100051 could not get track info: it removes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100051TrackInfoErrorRunnable
        implements Runnable {
    final Radio100051 activity;

    Radio100051TrackInfoErrorRunnable(Radio100051 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
    	// Dialog 3 shows the download progress
    	activity.removeDialog(3);
        Toast.makeText(activity,
        		R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
