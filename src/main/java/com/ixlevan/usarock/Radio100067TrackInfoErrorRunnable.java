/*
 * Ends a failed track-info lookup on Radio100067: dialog 3 is removed first, then a long toast
 * says the track info could not be got.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100067TrackInfoErrorRunnable implements Runnable
{
	final com.ixlevan.usarock.Radio100067 radio;

	Radio100067TrackInfoErrorRunnable(com.ixlevan.usarock.Radio100067 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Sorry, couldn't get info on track
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
