package com.ixlevan.usarock;

import android.widget.Toast;

 // Reports that the track info could not be retrieved
final class Radio100081TrackInfoErrorRunnable implements Runnable {
	Radio100081TrackInfoErrorRunnable(final Radio100081 context) {
		radio = context;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast instead of dialog 2.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
	final Radio100081 radio;
}
