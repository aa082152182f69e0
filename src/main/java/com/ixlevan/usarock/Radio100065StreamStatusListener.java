/*
 * Sends a stream-status result for one AudioItem to Radio100065.showTrackInfo, and on error codes
 * -1 or -3 stores the first argument in lastUrl.
 */
package com.ixlevan.usarock;

final class Radio100065StreamStatusListener implements RemoteTrackInfoTask.ResultListener
{
	final Radio100065	radio;
	final AudioItem					item;

	Radio100065StreamStatusListener(final Radio100065 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamStatus result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Other codes are ignored.
		switch (responseCode) {
			case -1:
			case -3: {
				radio.lastUrl = url;
			}
		}
	}
}
