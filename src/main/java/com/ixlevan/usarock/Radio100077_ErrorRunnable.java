/*
 * When run, it removes dialog 3 on the activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100077_ErrorRunnable implements Runnable {
	final Radio100077 radio;

	Radio100077_ErrorRunnable(Radio100077 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
