/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193873$19
 implements Runnable
{
	final Audio193873 outer;

	Audio193873$19(Audio193873 paramAudio193873)
	{
		this.outer = paramAudio193873;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
