/*
 * Runnable that shows track info for the captured AudioItem using only its title and description;
 * it closes dialog 3 and opens dialog 2 in the same steps as the metadata callback.
 */
package com.belmeno.new12;

final class Audio193857$18 implements Runnable {

   final Audio193857 this$0;
   final AudioItem audioItem;


   Audio193857$18(Audio193857 audio, AudioItem item) {
      this.this$0 = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio193857.access$5000(this.this$0);
      this.this$0.trackInfoTitle = this.audioItem.title;
      // The artist, album, year and shoutcast fields are blanked so that values from an earlier
      // track do not appear.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.audioItem.description;
      Audio193857.access$4800(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio193857.access$5200(this.this$0);
      this.this$0.showDialog(2);
   }
}
