/*
 * Removes dialog 3 on Radio100068 and shows a toast that track info is unavailable; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100068TrackInfoErrorRunnable implements Runnable {
	final Radio100068 this$0;

	Radio100068TrackInfoErrorRunnable(Radio100068 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
