/*
 * Passes track-info loader callbacks to the Audio193856 screen: a finished TrackInfo goes to
 * showTrackInfo with the item captured at construction, and progress messages with code -1 or -3
 * are stored.
 */
package com.belmeno.new12;

final class Audio193856$16 implements TrackInfoLoader.ProgressListener {
  final Audio193856 audio;
  final AudioItem item;

  Audio193856$16(Audio193856 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onProgress(String message, int code) {
    // Codes -1 and -3 carry the page content that could not be parsed
    switch (code) {
    case -3:
    case -1:
      this.audio.lastBadHtml = message;
      break;
    // Any other progress code is ignored, so lastBadHtml keeps the last value stored.
    default:
      break;
    }
  }
}
