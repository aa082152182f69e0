/*
 * Removes dialog 3 from Radio100065 and shows a long toast with unable_to_get_track_info; no
 * track-info field is changed.
 */
package com.ixlevan.usarock;

import android.widget.Toast;

final class Radio100065TrackInfoErrorRunnable implements Runnable {
   final Radio100065 radio;

   Radio100065TrackInfoErrorRunnable(final Radio100065 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
