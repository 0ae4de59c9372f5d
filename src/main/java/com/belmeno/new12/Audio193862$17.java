/*
 * Fills the owner's track info fields from a TrackInfo lookup for one audio item after closing
 * dialog 3, then refreshes the views, saves the state and shows dialog 2.
 */
package com.belmeno.new12;

final class Audio193862$17 implements TrackInfoListener {
	
	Audio193862$17 (Audio193862 thisObj, AudioItem item) {
		mThisaudio193862 = thisObj;
		currAudioItem = item;
	}
	
	final Audio193862 mThisaudio193862;
	final AudioItem currAudioItem;
	
	@Override
	public void onTrackInfo(TrackInfo track) {
		mThisaudio193862.removeDialog(3);
		Audio193862.resetTrackInfo(mThisaudio193862);
		mThisaudio193862.trackInfoTitle = currAudioItem.title;
		
		// A null track leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item.
		if (track != null) {
			mThisaudio193862.trackInfoArtist = track.artist;
			mThisaudio193862.trackInfoAlbum = track.album;
			mThisaudio193862.trackInfoYear = track.year;
		} else {
			mThisaudio193862.trackInfoArtist = "";
			mThisaudio193862.trackInfoAlbum = "";
			mThisaudio193862.trackInfoYear = "";
		}
		
		mThisaudio193862.trackInfoShoutcast = "";
		mThisaudio193862.trackInfoDescription = currAudioItem.description;
		Audio193862.refreshTrackInfoViews(mThisaudio193862);
		mThisaudio193862.showingTrackInfo = true;
		// Saving comes after this item's fields are set.
		Audio193862.saveTrackInfoState(mThisaudio193862);
		mThisaudio193862.showDialog(2);
	}
}
