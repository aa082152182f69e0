/*
 * Removes dialog 3 from Radio100063 and shows a long toast with unable_to_get_track_info; it sets
 * none of the track-info fields.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100063TrackInfoErrorRunnable implements Runnable
{
    final Radio100063 owner;
    
    Radio100063TrackInfoErrorRunnable(Radio100063 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
