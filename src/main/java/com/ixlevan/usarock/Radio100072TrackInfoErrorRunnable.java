/*
 * Removes dialog 3 of a Radio100072 activity, then shows a toast with the unable_to_get_track_info
 * message, using the activity as context.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100072TrackInfoErrorRunnable implements Runnable
{
	final Radio100072 NetStation100072;

	Radio100072TrackInfoErrorRunnable(Radio100072 netstation100072)
	{
		super();
		NetStation100072 = netstation100072;
	}

	@Override
	public void run()
	{
		NetStation100072.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. The activity serves as the context.
		Toast.makeText(NetStation100072, R.string.unable_to_get_track_info, 1).show();
	}
}
