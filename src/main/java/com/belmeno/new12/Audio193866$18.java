/*
 * Shows track info for one audio item without any track details: it closes dialog 3, takes only
 * the title and description from the item and blanks the other fields.
 */
package com.belmeno.new12;

final class Audio193866$18 implements Runnable {
	
	Audio193866$18 (Audio193866 thisObj, AudioItem item) {
		mThisaudio193866 = thisObj;
		currAudioItem = item;
	}
	
	final Audio193866 mThisaudio193866;
	final AudioItem currAudioItem;
	
	// Display track info
	@Override
	public void run() {
		mThisaudio193866.removeDialog(3);
		Audio193866.resetTrackInfo(mThisaudio193866);
		mThisaudio193866.trackInfoTitle = currAudioItem.title;
		// These are the same steps the TrackInfo listener takes for a null track.
		mThisaudio193866.trackInfoArtist = "";
		mThisaudio193866.trackInfoAlbum = "";
		mThisaudio193866.trackInfoYear = "";
		mThisaudio193866.trackInfoShoutcast = "";
		mThisaudio193866.trackInfoDescription = currAudioItem.description;
		Audio193866.refreshTrackInfoViews(mThisaudio193866);
		mThisaudio193866.showingTrackInfo = true;
		// State is saved once this item's fields are set.
		Audio193866.saveTrackInfoState(mThisaudio193866);
		mThisaudio193866.showDialog(2);
	}
}
