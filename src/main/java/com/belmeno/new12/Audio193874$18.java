/*
 * Runnable that opens the outer track-info view for the captured AudioItem without lookup data,
 * using only its title and description and blanking artist, album, year and shoutcast.
 */
package com.belmeno.new12;

final class Audio193874$18
 implements Runnable
{
	final Audio193874 outer;
	final AudioItem item;

	Audio193874$18(Audio193874 paramAudio193874, AudioItem paramAudioItem)
	{
		this.outer = paramAudio193874;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio193874.access$5000(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio193874.access$4800(this.outer);
		// The flag is set before access$5200 and showDialog(2), in the same order as the
		// TrackInfoListener path.
		this.outer.showingTrackInfo = true;
		Audio193874.access$5200(this.outer);
		this.outer.showDialog(2);
	}
}
