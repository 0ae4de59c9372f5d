/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193862$19 implements Runnable {
	
	Audio193862$19 (Audio193862 thisObj) {
		mThisaudio193862 = thisObj;
	}
	
	final Audio193862 mThisaudio193862;
	
	@Override
	public void run() {
		mThisaudio193862.removeDialog(3);
		Toast.makeText(mThisaudio193862, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
