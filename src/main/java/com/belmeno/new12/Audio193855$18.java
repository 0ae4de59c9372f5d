/*
 * Opens dialog 2 for an item without fetched metadata. It closes dialog 3 and saves the playback
 * position, then blanks artist, album, year and shoutcast while keeping the item's title and
 * description.
 */
package com.belmeno.new12;

final class Audio193855$18 implements Runnable {
  final Audio193855 audio;
  final AudioItem item;

  Audio193855$18(Audio193855 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.savePlaybackPosition();
    this.audio.updateSeekBar();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
