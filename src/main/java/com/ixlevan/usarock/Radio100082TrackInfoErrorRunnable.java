/*
 * Removes dialog 3 from a Radio100082 activity and shows the unable_to_get_track_info string as a
 * long toast; no track-info field changes.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100082TrackInfoErrorRunnable implements Runnable
{
	final Radio100082 radio;

	Radio100082TrackInfoErrorRunnable(Radio100082 radio1)
	{
		radio = radio1;
	}

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is dismissed first. The value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
