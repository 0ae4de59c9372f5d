/*
 * Handles a finished track-info lookup for the captured AudioItem by removing dialog 3, filling
 * the outer screen's trackInfo fields, setting showingTrackInfo and showing dialog 2.
 */
package com.belmeno.new12;

final class Audio193873$17
 implements TrackInfoListener
{
	final Audio193873 outer;
	final AudioItem item;

	Audio193873$17(Audio193873 paramAudio193873, AudioItem paramAudioItem)
	{
		this.outer = paramAudio193873;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.outer.removeDialog(3);
		Audio193873.access$5000(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the panel, with artist, album and year blanked so values from
		// an earlier track do not linger.
		if (paramTrackInfo != null)
		{
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Title and description always come from the AudioItem, and the shoutcast field is always
		// cleared, whatever the lookup returned.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio193873.access$4800(this.outer);
		this.outer.showingTrackInfo = true;
		Audio193873.access$5200(this.outer);
		this.outer.showDialog(2);
	}
}
