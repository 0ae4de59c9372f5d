/*
 * Fills the owner's track info fields from a TrackInfo lookup for one audio item after closing
 * dialog 3, then refreshes the views, saves the state and shows dialog 2.
 */
package com.belmeno.new12;

final class Audio193866$17 implements TrackInfoListener {
	
	Audio193866$17 (Audio193866 thisObj, AudioItem item) {
		mThisaudio193866 = thisObj;
		currAudioItem = item;
	}
	
	final Audio193866 mThisaudio193866;
	final AudioItem currAudioItem;
	
	@Override
	public void onTrackInfo(TrackInfo track) {
		mThisaudio193866.removeDialog(3);
		Audio193866.resetTrackInfo(mThisaudio193866);
		mThisaudio193866.trackInfoTitle = currAudioItem.title;
		
		// A null track leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item.
		if (track != null) {
			mThisaudio193866.trackInfoArtist = track.artist;
			mThisaudio193866.trackInfoAlbum = track.album;
			mThisaudio193866.trackInfoYear = track.year;
		} else {
			mThisaudio193866.trackInfoArtist = "";
			mThisaudio193866.trackInfoAlbum = "";
			mThisaudio193866.trackInfoYear = "";
		}
		
		mThisaudio193866.trackInfoShoutcast = "";
		mThisaudio193866.trackInfoDescription = currAudioItem.description;
		Audio193866.refreshTrackInfoViews(mThisaudio193866);
		mThisaudio193866.showingTrackInfo = true;
		// Saving comes after this item's fields are set.
		Audio193866.saveTrackInfoState(mThisaudio193866);
		mThisaudio193866.showDialog(2);
	}
}
