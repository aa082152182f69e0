/*
 * When run, removes dialog 3 of a Radio100073 activity and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100073TrackInfoErrorRunnable implements Runnable
{
    final Radio100073 radio;

    Radio100073TrackInfoErrorRunnable( Radio100073 outer )
    {
        super();
        radio = outer;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
    }
}
