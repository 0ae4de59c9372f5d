/*
 * When metadata arrives, it removes dialog 3, fills the activity's track-info fields from the item
 * and the metadata, and shows dialog 2. A null meta leaves artist, album and year empty, and the
 * shoutcast field is always cleared. showingTrackInfo is set before access$5200 and showDialog(2).
 */
package com.belmeno.new12;

final class Audio193871$17 implements InfoCallback {
	final Audio193871 audio;
	final AudioItem item;

	Audio193871$17(Audio193871 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata meta) {
										audio.removeDialog(3);
										Audio193871.access$5000(audio);
										audio.trackInfoTitle = item.title;
										if (meta != null) {
											audio.trackInfoArtist = meta.artist;
											audio.trackInfoAlbum = meta.album;
											audio.trackInfoYear = meta.year;
										} else {
											audio.trackInfoArtist = "";
											audio.trackInfoAlbum = "";
											audio.trackInfoYear = "";
										}
										audio.trackInfoShoutcast = "";
										audio.trackInfoDescription = item.description;
										Audio193871.access$4800(audio);
										audio.showingTrackInfo = true;
										Audio193871.access$5200(audio);
										audio.showDialog(2);
									}
}
