/*
 * Stream metadata callback bound to one audio item. Metadata is forwarded to audio.onTrackMetadata
 * together with that item. For error codes -3 and -1 only, the returned string is kept in
 * audio.lastErrorHtml; all other codes are ignored.
 */
package com.belmeno.new12;

// Receives stream metadata for the given audio item
final class Audio193853$16 implements StreamMetadataTask.FetchListener {
	final Audio193853 audio;
    final AudioItem item;

	Audio193853$16(final Audio193853 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
        audio.onTrackMetadata(item, metadata);
	}

	@Override
	public final void onError(String streamUrlOrHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
            audio.lastErrorHtml = streamUrlOrHtml;
			break;
		default:
			break;
		}
	}
}
