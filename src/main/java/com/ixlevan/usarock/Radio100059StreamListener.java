/*
 * Result listener for a RemoteTrackInfoTask that hands each stream status, with its AudioItem, to
 * radio.showTrackInfo.
 */
package com.ixlevan.usarock;

final class Radio100059StreamListener implements RemoteTrackInfoTask.ResultListener {

		final Radio100059			radio;
		final AudioItem 			item;

		Radio100059StreamListener(final Radio100059 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}		
		
		@Override
		public final void onResult(final StreamStatus result) {
			radio.showTrackInfo(item, result);			
		}

		@Override
		public final void onError(String html, final int errorId) {
			// Only error ids -3 and -1 store the html on the radio; any other error is ignored.
			if (errorId == -3 || errorId == -1) radio.lastBadHtml = html;	
		}
}
