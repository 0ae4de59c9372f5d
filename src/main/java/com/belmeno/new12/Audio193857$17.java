/*
 * Callback for a track metadata lookup. It closes dialog 3, fills the Audio193857 track info
 * fields from the captured AudioItem and the metadata, sets showingTrackInfo, and opens dialog 2.
 */
package com.belmeno.new12;

final class Audio193857$17 implements InfoCallback {

   final Audio193857 this$0;
   final AudioItem audioItem;


   Audio193857$17(Audio193857 audio, AudioItem item) {
      this.this$0 = audio;
      this.audioItem = item;
   }

   @Override
   public final void onInfoAvailable(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      Audio193857.access$5000(this.this$0);
      this.this$0.trackInfoTitle = this.audioItem.title;
      // With null metadata the dialog still opens, but artist, album and year become empty
      // strings, which clears values from any track shown before.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.audioItem.description;
      Audio193857.access$4800(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio193857.access$5200(this.this$0);
      this.this$0.showDialog(2);
   }
}
