/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a Toast with
 * duration 1, Toast.LENGTH_LONG.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193857$19 implements Runnable {

   final Audio193857 this$0;


   Audio193857$19(Audio193857 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
