/*
 * Passes a stream-status lookup for one AudioItem to Radio100062.showTrackInfo, and keeps the text
 * for error codes -3 and -1 in lastHtml.
 */
package com.ixlevan.usarock;

final class Radio100062StreamStatusListener implements RemoteTrackInfoTask.ResultListener {
  final Radio100062 radio;
  final AudioItem item;
  Radio100062StreamStatusListener(Radio100062 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onResult(StreamStatus trackinfo2)
  {
    radio.showTrackInfo(item, trackinfo2);
  }

  @Override
  public final void onError(String html, int errorStatus)
  {
    // Other codes are dropped.
    if(errorStatus == -3 || errorStatus == -1)
      radio.lastHtml = html;
  }
}
