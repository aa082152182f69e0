/*
 * Closes dialog 3 on Radio100078 and shows unable_to_get_track_info as a long toast.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100078TrackInfoErrorRunnable implements Runnable {
	final Radio100078 owner;
	Radio100078TrackInfoErrorRunnable(Radio100078 owner) { this.owner = owner; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
