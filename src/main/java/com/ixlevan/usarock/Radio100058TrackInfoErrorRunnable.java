/*
 * Removes dialog 3 and shows a toast that track info is unavailable; the duration value 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100058TrackInfoErrorRunnable
	implements Runnable
{
	final Radio100058 radio;

	Radio100058TrackInfoErrorRunnable(Radio100058 activity)
	{
		radio = activity;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
