/*
 * Reports a failed track-info lookup on the given Radio100055 by removing its dialog 3 and showing
 * the unable_to_get_track_info toast, leaving every track-info field untouched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100055TrackInfoErrorRunnable
	implements Runnable
{

	/**
	 * Also serves as the Context for the toast.
	 */
	final Radio100055 radio;

	Radio100055TrackInfoErrorRunnable(Radio100055 radio100055)
	{
		radio = radio100055;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
