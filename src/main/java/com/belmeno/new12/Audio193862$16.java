/*
 * Forwards a stream metadata fetch for one audio item to its Audio193862 owner, which shows the
 * track info when the fetch succeeds.
 */
package com.belmeno.new12;

final class Audio193862$16 implements StreamMetadataTask.FetchListener {
	
	Audio193862$16 (Audio193862 thisObj, AudioItem item) {
		mThisaudio193862 = thisObj;
		currAudioItem = item;
	}
	
	final Audio193862 mThisaudio193862;
	final AudioItem currAudioItem;
	
	@Override
	public void onFetched(TrackMetadata trackMd) {
		mThisaudio193862.showTrackInfo(currAudioItem,trackMd);
	}

	@Override
	public void onError(String html, int error) {
		// Only error codes -3 and -1 store the raw response; any other code is ignored.
		switch (error) {
			case -3:
			case -1:
				// Keep the response that could not be handled
				mThisaudio193862.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
