/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193853$19 implements Runnable {
final Audio193853 audio;

Audio193853$19(final Audio193853 audio) {
    this.audio = audio;
}

@Override
public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
