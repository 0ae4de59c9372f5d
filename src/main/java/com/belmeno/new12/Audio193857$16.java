/*
 * Progress listener for a track info fetch that passes the finished TrackInfo, with the AudioItem
 * captured at construction, to Audio193857.access$3000.
 */
package com.belmeno.new12;

final class Audio193857$16 implements TrackInfoFetcher.ProgressListener {

   final Audio193857 this$0;
   final AudioItem audioItem;


   Audio193857$16(Audio193857 audio, AudioItem item) {
      this.this$0 = audio;
      this.audioItem = item;
   }

   @Override
   public final void onComplete(TrackInfo trackInfo) {
      Audio193857.access$3000(this.this$0, this.audioItem, trackInfo);
   }

   @Override
   public final void onProgress(String text, int code) {
      // Codes -3 and -1 store the text in lastBadHtml on the Audio193857; all other codes are
      // ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = text;
         return;
      default:
      }
   }
}
