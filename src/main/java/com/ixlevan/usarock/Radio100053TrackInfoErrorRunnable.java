/*
 * Reports a failed track-info request on Radio100053: removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100053TrackInfoErrorRunnable implements Runnable {
	final Radio100053 radio;

	Radio100053TrackInfoErrorRunnable(final Radio100053 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
