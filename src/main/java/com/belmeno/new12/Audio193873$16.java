/*
 * Adapter that routes a stream-metadata fetch for one captured AudioItem back to its outer
 * Audio193873: a fetched TrackMetadata goes with that item to access$3000, while an error may only
 * record the returned text in lastBadHtml.
 */
package com.belmeno.new12;

final class Audio193873$16
 implements StreamMetadataTask.FetchListener
{
	final Audio193873 outer;
	final AudioItem item;

	Audio193873$16(Audio193873 paramAudio193873, AudioItem paramAudioItem)
	{
		this.outer = paramAudio193873;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata paramTrackMetadata)
	{
		Audio193873.access$3000(this.outer, this.item, paramTrackMetadata);
	}

	@Override
	public final void onFetchError(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 keep the returned text
		switch (paramInt)
		{
		default:
			return;
		case -3:
		case -1:
		}
		// Other codes leave through the default return first, so lastBadHtml keeps its earlier
		// value for them.
		this.outer.lastBadHtml = paramString;
	}
}
