/*
 * Tests the Audio193862 screen with one playlist manager per test, whose onHandleIntent receives
 * the intents the Device helper passes on. The manager's static current playlist is cleared before
 * and after each test, so a playlist left by one test cannot reach the next. setUp binds the
 * AudioService, creates the manager and then opens the screen through start(), which the restart
 * test calls again after a teardown. Assertions use the player's shadow, the list's row views,
 * menu items, toasts, dialogs, started activities, broadcast intents and a media store provider
 * defined here.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.list;
import static com.belmeno.new12.ScreenTests.mountStorage;
import static com.belmeno.new12.ScreenTests.removeTrackInfo;
import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import com.belmeno.new12.ScreenTests.Device;
import com.belmeno.new12.ScreenTests.MediaStoreRows;

@RunWith(RobolectricTestRunner.class)
public class Audio193862Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp; the Device's lambda reads this field when an intent arrives, not when the
     * Device is built, so it uses the manager created for the current test.
     */
    private Audio193862_PlaylistManager manager;
    private final Device device = new Device(intent -> manager.onHandleIntent(intent));
    private AudioService service;
    private ActivityController<Audio193862> controller;
    private Audio193862 screen;

    @Before
    public void setUp() {
        // Clearing the static slot first means the screen cannot pick up a playlist kept from an
        // earlier test.
        Audio193862_PlaylistManager.setCurrentPlaylist(null);
        service = device.bind();
        // Created before start(), because opening the screen already sends intents to the manager.
        manager = Robolectric.buildService(Audio193862_PlaylistManager.class).create().get();
        start();
    }

    @After
    public void tearDown() {
        Audio193862_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen as the launcher does, and runs the services it starts. */
    private void start() {
        controller = device.open(Audio193862.class);
        screen = controller.get();
    }

    private View row(int position) {
        // Picks a row by its child index in the list view.
        return list(screen).getChildAt(position);
    }

    private String playing() {
        // Fails unless the player is actually playing, then returns the service's now-playing
        // text.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        return service.getNowPlayingText();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("First Tone", text(row(0), R.id.row_title));
        assertEquals("The stream server's live tone.", text(row(3), R.id.row_description));
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        // Tapping row 2 plays it through the service, shows its title, marks the row activated and
        // shows the pause button.
        device.tapRow(screen, 2);
        assertEquals("Remote Tone", playing());
        assertEquals("Remote Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(2).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPlayPauseStopNextAndPrevious() {
        device.click(screen, R.id.play);
        assertEquals("First Tone", playing());
        device.click(screen, R.id.next);
        assertEquals("Second Tone", playing());
        device.click(screen, R.id.prev);
        assertEquals("First Tone", playing());
        // Pausing shows play and takes pause out of the layout with GONE.
        device.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Stopping releases the player, so service.player becomes null.
        device.select(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
    }

    @Test
    public void seekBarFollowsAndMovesThePlayer() {
        device.click(screen, R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The first track lasts 5000 ms, which the total label shows as 0:05.
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        // A user-made change to 2000 takes effect after device.run(); the player and the label
        // then both read two seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        device.run();
        assertEquals(2000, service.player.getCurrentPosition());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRecreation() {
        device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        device.select(screen, R.id.repeat_mode_all);

        controller.recreate();
        screen = controller.get();
        device.run();
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        device.select(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheLiveStream() throws Exception {
        assertEquals("First Tone", trackInfo(0, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", trackInfo(0, R.id.description_text));
        // The asset has no stream statistics, so that view is gone in the dialog, which is still
        // the latest one after dismissal.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone downloaded from the stream server.", trackInfo(2, R.id.description_text));

        StreamServer server = serve();
        // Reading from the live path keeps a listener connected during the lookup, which the
        // expected statistics count as one.
        try (InputStream listening = new URL("http://localhost:" + StreamServer.PORT + "/live").openStream()) {
            listening.read(new byte[100]);
            assertEquals("Live Stream\n\nLive tone 440 Hz", trackInfo(3, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                    trackInfo(3, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ScreenTests.tagAssets();
        assertEquals("Band|Tones|2017", ScreenTests.tags(device.trackInfoDialog(screen, 0)));
    }

    private String trackInfo(int position, int id) {
        // Row menu item 6 opens the info dialog; the text is read, then the dialog is dismissed
        // and removeTrackInfo runs on the screen before the next lookup.
        device.rowMenu(screen, 6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = text(dialog.getWindow().getDecorView(), id);
        dialog.dismiss();
        removeTrackInfo(screen);
        return text;
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheTappedRow() {
        // With nothing playing, the share names only the app; once row 2 plays, it names that
        // track and its URL.
        device.select(screen, R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        device.tapRow(screen, 2);
        device.select(screen, R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193862/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Item 4 of row 3's menu shares that row even while row 2 plays, sending ACTION_SEND with
        // the live stream's URL.
        device.rowMenu(screen, 4, 3);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Stream http://localhost:8089/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The device's media store, which numbers an alarm 3 and any other sound 1. */
    public static class MediaStoreProvider extends MediaStoreRows {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Gives id 3 for the alarm insert and id 1 for the ringtone and notification inserts,
            // matching the default URIs the test expects.
            return ContentUris.withAppendedId(uri, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) ? 3 : 1);
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // Registers the provider under the media store authority so the screen's inserts reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Items 1 and 2 set ringtone and notification from row 0, and item 3 sets the alarm from
        // row 1.
        device.rowMenu(screen, 1, 0);
        device.rowMenu(screen, 2, 0);
        device.rowMenu(screen, 3, 1);
        assertEquals("content://media/external/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals("content://media/external/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals("content://media/external/audio/media/3", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());

        device.rowMenu(screen, 1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        device.select(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainAndKeepsTheCurrentTrack() {
        device.tapRow(screen, 1);
        // Calls onOptionsItemSelected directly with a fake menu item; the toolbar's real refresh
        // item is what shows the pending action view.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        device.run();
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        // After the new expansion, the playing row 1 is still current and row 0 is not activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Second Tone", playing());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        // Stopping and restarting the same activity must load the playlist again; broadcasts are
        // cleared first so that only the new PLAYLIST_LOADED counts.
        device.tapRow(screen, 3);
        controller.pause().stop();
        device.run();
        shadowOf(app).clearBroadcastIntents();
        controller.restart().resume();
        device.run();
        assertTrue(loaded());

        // After the screen is destroyed and the static playlist is cleared, a fresh start also
        // loads it, with four rows and row 3 current.
        controller.pause().stop().destroy();
        device.run();
        Audio193862_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).clearBroadcastIntents();
        start();
        assertTrue(loaded());
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertTrue(row(3).isActivated());
    }

    private boolean loaded() {
        // True when any recorded broadcast action ends with PLAYLIST_LOADED, whatever its prefix.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().endsWith("PLAYLIST_LOADED"));
    }
}
