/*
 * Shows track info for one audio item without any track details: it closes dialog 3, takes only
 * the title and description from the item and blanks the other fields.
 */
package com.belmeno.new12;

final class Audio193862$18 implements Runnable {
	
	Audio193862$18 (Audio193862 thisObj, AudioItem item) {
		mThisaudio193862 = thisObj;
		currAudioItem = item;
	}
	
	final Audio193862 mThisaudio193862;
	final AudioItem currAudioItem;
	
	// Display track info
	@Override
	public void run() {
		mThisaudio193862.removeDialog(3);
		Audio193862.resetTrackInfo(mThisaudio193862);
		mThisaudio193862.trackInfoTitle = currAudioItem.title;
		// These are the same steps the TrackInfo listener takes for a null track.
		mThisaudio193862.trackInfoArtist = "";
		mThisaudio193862.trackInfoAlbum = "";
		mThisaudio193862.trackInfoYear = "";
		mThisaudio193862.trackInfoShoutcast = "";
		mThisaudio193862.trackInfoDescription = currAudioItem.description;
		Audio193862.refreshTrackInfoViews(mThisaudio193862);
		mThisaudio193862.showingTrackInfo = true;
		// State is saved once this item's fields are set.
		Audio193862.saveTrackInfoState(mThisaudio193862);
		mThisaudio193862.showDialog(2);
	}
}
