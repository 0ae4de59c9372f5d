/*
 * Drives PlaylistAdapter inside a real RecyclerView with the Audio193855 playlist, cursor 1 and a
 * paused state. Checks the rows' titles, which row is activated, state icon visibility and the
 * position passed to the click callback. The test class serves as both listeners, recording taps
 * in a field.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onTrackClick reports a tapped position.
     */
    private int clicked = -1;

    @Test
    public void rowsShowTracksAndHandTheirPositionOnTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity, R.array.Audio193855_track_files,
                R.array.Audio193855_track_titles, R.array.Audio193855_track_descriptions, R.array.Audio193855_track_types).build();
        // Cursor on row 1 with a Paused state, so that row should show as current.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(activity, this, this, null, R.layout.audio_list_row_audio193855);
        // Before a playlist is set the adapter reports no items, and getItem(0) returns null
        // instead of throwing.
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        activity.setContentView(list);
        // A 0 spec is UNSPECIFIED with size 0; the explicit 480 x 800 layout makes the list bind
        // and attach rows, so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals("Second Tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // Only the row at the cursor is activated.
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        // Rows off the cursor hide the state icon as INVISIBLE, so they keep its space in the
        // layout.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        list.getChildAt(2).performClick();
        // Tapping the third row passes its adapter position, 2, to onTrackClick.
        assertEquals(2, clicked);
    }

    @Override
    public void onTrackClick(int position) {
        clicked = position;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    }
}
