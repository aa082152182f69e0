/*
 * Runnable that closes dialog 3 on Radio100062 and tells the user, with a toast, that track info
 * could not be fetched.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100062TrackInfoErrorRunnable implements Runnable
{
    /**
     * Activity whose dialog is closed and which serves as the toast's Context.
     */
    final Radio100062 radio;

    Radio100062TrackInfoErrorRunnable(Radio100062 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
