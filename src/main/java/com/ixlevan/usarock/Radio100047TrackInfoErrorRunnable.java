/*
 * Posted to close dialog 3 on a Radio100047 activity and tell the user, in a long toast, that no
 * track info could be obtained.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100047TrackInfoErrorRunnable implements Runnable {
	final Radio100047 outer;

	Radio100047TrackInfoErrorRunnable(Radio100047 activity_param) {
		outer = activity_param;
	}

	@Override
	public final void run() {
        int resource = R.string.unable_to_get_track_info;

		outer.removeDialog(3);
		Toast.makeText(outer, resource, Toast.LENGTH_LONG).show();
	}
}
