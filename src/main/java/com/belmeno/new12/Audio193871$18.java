/*
 * Shows track info for one item without any metadata. It removes dialog 3, takes title and
 * description from the item, clears artist, album, year and shoutcast, and shows dialog 2.
 */
package com.belmeno.new12;

final class Audio193871$18 implements Runnable {
	final Audio193871 audio;
	final AudioItem item;

	Audio193871$18(Audio193871 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
			audio.removeDialog(3);
			Audio193871.access$5000(audio);
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			Audio193871.access$4800(audio);
			audio.showingTrackInfo = true;
			Audio193871.access$5200(audio);
			audio.showDialog(2);
		}
}
