/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193861$19 implements Runnable {
    final Audio193861 owner;

    Audio193861$19(Audio193861 p0) {
        this.owner = p0;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
