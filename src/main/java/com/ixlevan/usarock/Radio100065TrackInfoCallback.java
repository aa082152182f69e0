/*
 * Copies a TrackInfo lookup into Radio100065's track-info fields, or blanks them when it is null,
 * and shows dialog 2.
 */
package com.ixlevan.usarock;

final class Radio100065TrackInfoCallback implements TrackInfoCallback {
   final Radio100065 radio;
   final AudioItem item;

   Radio100065TrackInfoCallback(final Radio100065 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
      radio.removeDialog(3);
      // The task and pending item are cleared on both paths before any field is set.
      radio.trackInfoTask = null; radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;
      if (info != null) {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      // Shoutcast is always blank here, and the scroll offset resets to 0 before the dialog opens.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
