/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193874$19
 implements Runnable
{
	final Audio193874 outer;

	Audio193874$19(Audio193874 paramAudio193874)
	{
		this.outer = paramAudio193874;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
