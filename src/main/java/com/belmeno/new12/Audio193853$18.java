/*
 * Runnable that shows track info for one item using only its title and description, with the other
 * fields cleared. It closes dialog 3 and any track info dialog, refreshes the notification and
 * opens dialog 2 with the auto-close timer running.
 */
package com.belmeno.new12;

final class Audio193853$18 implements Runnable {
final Audio193853 audio;
final AudioItem item;

Audio193853$18(final Audio193853 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void run() {
    audio.removeDialog(3);
    audio.removeTrackInfoDialog();
    audio.scheduleTrackInfoAutoCloseTimer();

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

	audio.updateNotification();

    audio.showingTrackInfo = true;
    audio.showDialog(2);
}
}
