/*
 * Removes dialog 3 from a Radio100079 activity and shows the unable_to_get_track_info toast,
 * without touching any track-info field or opening dialog 2.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100079TrackInfoErrorRunnable implements Runnable {
	final Radio100079 activity;

	// Constructors
	Radio100079TrackInfoErrorRunnable(Radio100079 activity) {
		this.activity = activity;
	}

	// Methods
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
