/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched. The duration value 1
 * is Toast.LENGTH_LONG.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100054TrackInfoErrorRunnable implements Runnable {

final Radio100054 radio;

@Override
public final void run() {

radio.removeDialog(0x3);
Toast.makeText(radio, R.string.unable_to_get_track_info, 0x1).show();

}

Radio100054TrackInfoErrorRunnable(Radio100054 radio) {
	super();
	this.radio = radio;
}
}
