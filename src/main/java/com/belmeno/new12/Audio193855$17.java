/*
 * Fills the Audio193855 track-info fields from returned metadata, then opens dialog 2. Title and
 * description come from the item captured at construction, and all fields are set before
 * refreshList and showDialog run.
 */
package com.belmeno.new12;

final class Audio193855$17 implements InfoCallback {
  final Audio193855 audio;
  final AudioItem item;

  Audio193855$17(Audio193855 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackMetadata metadata) {
    this.audio.removeDialog(3);
    this.audio.savePlaybackPosition();
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshList();
    this.audio.showingTrackInfo = true;
    this.audio.updateSeekBar();
    this.audio.showDialog(2);
  }
}
