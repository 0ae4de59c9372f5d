/*
 * Track-info listener bound to one Audio193871 and AudioItem. Track info is passed to
 * Audio193871.access$3000; for error codes -3 and -1 the html is kept in lastBadHtml, and other
 * codes are ignored.
 */
package com.belmeno.new12;

final class Audio193871$16 implements TrackInfoLoader.ProgressListener {
final Audio193871 audio;
final AudioItem item;

Audio193871$16(Audio193871 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
									Audio193871.access$3000(audio, item, info);
								}

@Override
public final void onError(String html, int errorCode) {
									switch (errorCode) {
									case -3:
									case -1:
										audio.lastBadHtml = html;
										break;
									}
								}
}
