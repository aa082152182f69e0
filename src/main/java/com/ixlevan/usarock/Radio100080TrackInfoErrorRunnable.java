/*
 * Closes dialog 3 on the radio screen and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100080TrackInfoErrorRunnable implements Runnable {
	final Radio100080 radio;
	
	Radio100080TrackInfoErrorRunnable(Radio100080 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
