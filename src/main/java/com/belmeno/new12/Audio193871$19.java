/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193871$19 implements Runnable {
	final Audio193871 audio;

	Audio193871$19(Audio193871 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
