/*
 * Runnable that dismisses the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.belmeno.new12;

import android.widget.Toast;

final class Audio193860_ErrorRunnable
implements Runnable
{
    final Audio193860 owner;

    Audio193860_ErrorRunnable(Audio193860 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
