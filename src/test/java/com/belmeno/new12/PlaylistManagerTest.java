/*
 * Drives Audio193855_PlaylistManager by passing action intents to onHandleIntent, then checks the
 * newest broadcast's action and the status that getStatus reports. The tests share the manager's
 * static current playlist and the JSON file in the app's files directory. loadsExpandsAndSaves
 * runs in order: a load with no file, an expand that saves, fresh and stale loads, then a save
 * under another name. Other tests cover a corrupt file and a cancel that comes before an expand.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix; the broadcast prefix checked in assertLast differs in its last segment.
     */
    private static final String ACTION = "com.belmeno.new12.Audio193855.PlaylistManager.action.";
    private static final String EXTRA = "com.belmeno.new12.PlaylistManager.extra.";
    private static final String FILE = "Audio193855_playlist.json";
    private static final String ID = "Audio193855/playlist_667374_657151_193855";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so each test gets a freshly created manager
     * service.
     */
    private final Audio193855_PlaylistManager manager = Robolectric.buildService(Audio193855_PlaylistManager.class).create().get();

    @Test
    public void loadsExpandsAndSaves() throws Exception {
        // 86400000 ms is one day; with no file written yet the load reports NOT_FOUND.
        load(86400000L);
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        expandShell();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast just before the final SAVED one carries the playlist id used for the
        // shell.
        assertEquals(ID, sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = Audio193855_PlaylistManager.getCurrentPlaylist();
        // The shell grows to the four tracks from the resource arrays, keeps the id as its folder,
        // and marks item 3 as a live stream.
        assertEquals(4, expanded.size());
        assertEquals(ID, expanded.folder);
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Clearing the static playlist makes the next load read the saved file.
        Audio193855_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("http://localhost:8089/Audio193855/remote.wav", Audio193855_PlaylistManager.getCurrentPlaylist().getUri(2));

        // Sleeping 5 ms makes the file older than 1 ms, so load(1) reports STALE and loads
        // nothing, while load(0) still loads it as FRESH.
        Thread.sleep(5);
        load(1L);
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        load(0L);
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);

        // SAVE with another file name writes the current playlist to copy.json.
        manager.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "copy.json").isFile());
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        // Mode 0 is MODE_PRIVATE; the file holds text that is not valid JSON.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{not json".getBytes());
        }
        load(0L);
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelBeforeAQueuedExpandReportsOneCancelledError() {
        // CANCEL goes through onStartCommand, not onHandleIntent, so it is handled before the
        // expand that follows.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        expandShell();

        // Exactly one ERROR broadcast must result, with status CANCELLED_EXPANDING.
        int errors = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("broadcast.ERROR")) errors++;
        }
        assertEquals(1, errors);
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    /** Expands a shell playlist from the Audio193855 arrays and saves it to FILE. */
    private void expandShell() {
        // The shell carries only the id; it is made current so EXPAND has a playlist to fill.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.playlistId = ID;
        Audio193855_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onHandleIntent(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio193855_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio193855_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio193855_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio193855_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(long maxAge) {
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Checks the newest broadcast's action and the stored status; only PLAYLIST_NOT_LOADED is
     * checked for a STATUS extra, which holds the enum constant's name.
     */
    private void assertLast(String broadcast, PlaylistStatus status) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.belmeno.new12.Audio193855.PlaylistManager.broadcast." + broadcast, last.getAction());
        assertEquals(status, Audio193855_PlaylistManager.getStatus(app));
        if (broadcast.equals("PLAYLIST_NOT_LOADED")) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
    }
}
