/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193866$19 implements Runnable {
	
	Audio193866$19 (Audio193866 thisObj) {
		mThisaudio193866 = thisObj;
	}
	
	final Audio193866 mThisaudio193866;
	
	@Override
	public void run() {
		mThisaudio193866.removeDialog(3);
		Toast.makeText(mThisaudio193866, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
