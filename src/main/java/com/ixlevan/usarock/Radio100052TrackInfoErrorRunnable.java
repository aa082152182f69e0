/*
 * Handles a failed track-info lookup on Radio100052: dialog 3 is removed, then a long toast shows
 * the unable_to_get_track_info string.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100052TrackInfoErrorRunnable implements Runnable {
	final Radio100052 radio;
	
	Radio100052TrackInfoErrorRunnable(Radio100052 paramUsaRock1) {
		radio = paramUsaRock1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info,
    		Toast.LENGTH_LONG).show();
	}
};
