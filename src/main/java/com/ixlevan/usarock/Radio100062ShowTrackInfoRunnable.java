/*
 * Shows Radio100062's track-info dialog for an item with no fetched metadata: title and
 * description come from the item, and the other fields are blank.
 */
package com.ixlevan.usarock;

final class Radio100062ShowTrackInfoRunnable implements Runnable
{
final Radio100062 radio;
final AudioItem item;
Radio100062ShowTrackInfoRunnable(Radio100062 radio, AudioItem audioitem)
{
this.radio = radio;
item = audioitem;
}

@Override
public final void run()
{
    radio.removeDialog(3);
    radio.pendingTask = null; radio.pendingItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Resets the stored scroll offset to 0 before the dialog is shown.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
}
}
