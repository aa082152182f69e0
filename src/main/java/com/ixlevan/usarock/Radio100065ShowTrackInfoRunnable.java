/*
 * Shows Radio100065's track-info dialog with only the item's title and description, after removing
 * dialog 3 and clearing trackInfoTask and pendingTrackItem.
 */
package com.ixlevan.usarock;

final class Radio100065ShowTrackInfoRunnable implements Runnable {
   final Radio100065 radio;
   final AudioItem item;

   Radio100065ShowTrackInfoRunnable(final Radio100065 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.trackInfoTask = null; radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;
      // Artist, album, year and Shoutcast fields are blanked so values from an earlier track do
      // not remain.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
