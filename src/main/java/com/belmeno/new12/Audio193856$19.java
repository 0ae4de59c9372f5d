/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track
 * information could not be fetched.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193856$19 implements Runnable {
  final Audio193856 audio;

  Audio193856$19(Audio193856 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
