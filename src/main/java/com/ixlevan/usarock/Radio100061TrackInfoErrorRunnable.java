/*
 * On a failed track-info request, removes dialog 3 from Radio100061 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100061TrackInfoErrorRunnable implements Runnable {
	final Radio100061 outer;

	Radio100061TrackInfoErrorRunnable(Radio100061 this$0) {
		this.outer = this$0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
