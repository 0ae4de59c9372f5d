/*
 * Track info callback bound to one audio item. It closes dialog 3 and any track info dialog and
 * fills the audio's track info fields from the item and the result. It then refreshes the
 * notification, marks track info as showing, schedules the auto-close timer and opens dialog 2.
 */
package com.belmeno.new12;

final class Audio193853$17 implements TrackInfoListener {
final Audio193853 audio;
final AudioItem item;
  
Audio193853$17(final Audio193853 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
 }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.removeTrackInfoDialog();
    
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null) {
    	audio.trackInfoArtist = trackInfo.artist;
    	audio.trackInfoAlbum = trackInfo.album;
    	audio.trackInfoYear = trackInfo.year;
    } else {
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    audio.updateNotification();

    audio.showingTrackInfo = true;
    audio.scheduleTrackInfoAutoCloseTimer();
    audio.showDialog(2);
  }
}
