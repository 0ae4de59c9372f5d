/*
 * Robolectric tests of the Audio193857 player screen. Every manager intent goes to one
 * Audio193857_PlaylistManager built for the test, and its full action name is appended to handled,
 * so tests can check exactly which LOAD, EXPAND and SAVE requests were sent and in what order.
 * Each test binds AudioService, opens the screen through Device, and acts through clicks, row
 * taps, toolbar menu items and row context menus. The checks cover the service, views, dialogs,
 * toasts and default sounds. Later tests cover a rotation during a track-info fetch, binding
 * across stop and restart, and relaunching from the saved playlist.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.list;
import static com.belmeno.new12.ScreenTests.mediaStore;
import static com.belmeno.new12.ScreenTests.mountStorage;
import static com.belmeno.new12.ScreenTests.removeTrackInfo;
import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belmeno.new12.ScreenTests.Device;

@RunWith(RobolectricTestRunner.class)
public class Audio193857Test {

    /**
     * An action name is this prefix followed by LOAD, EXPAND or SAVE, and handled stores the full
     * names.
     */
    private static final String MANAGER = "com.belmeno.new12.Audio193857.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single manager instance serves every request in a test, so its state carries from one
     * request to the next.
     */
    private final Audio193857_PlaylistManager manager = Robolectric.buildService(Audio193857_PlaylistManager.class).create().get();
    private final List<String> handled = new ArrayList<>();
    private final Device device = new Device(intent -> {
        // The action is recorded before it is handled, so the order in handled is the order of the
        // requests.
        handled.add(intent.getAction());
        manager.onHandleIntent(intent);
    });
    private AudioService service;
    private ActivityController<Audio193857> controller;
    private Audio193857 screen;

    @Before
    public void launch() {
        service = device.bind();
        // start is kept separate so the relaunch test can open the screen again without binding a
        // new service.
        start();
    }

    /** Starts the screen as the launcher does, and runs what it asks of the services. */
    private void start() {
        controller = device.open(Audio193857.class);
        screen = controller.get();
    }

    private View row(int position) {
        // getChildAt indexes the list's current child views, so a position counts from the first
        // visible row.
        return list(screen).getChildAt(position);
    }

    private void choose(int id) {
        // The selection is sent straight to the activity, and device.run then lets the queued work
        // finish before the caller checks results.
        screen.onOptionsItemSelected(screen.toolbar.getMenu().findItem(id));
        device.run();
    }

    @Test
    public void listShowsTheTracks() {
        // A launch sends exactly LOAD and then EXPAND. The row titles match the track titles
        // array, in order.
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), handled);
        for (int i = 0; i < 4; i++) {
            assertEquals(app.getResources().getStringArray(R.array.Audio193857_track_titles)[i], text(row(i), R.id.row_title));
        }
        assertEquals("A short tone at 440 Hz.", text(row(0), R.id.row_description));
    }

    @Test
    public void aTappedTrackPlaysThroughAudioService() {
        device.tapRow(screen, 1);
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertTrue(row(1).isActivated());
        assertEquals("Second Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        // Play with no track chosen starts the first track.
        device.click(screen, R.id.play);
        assertEquals("First Tone", service.getCurrentItem().title);
        device.click(screen, R.id.next);
        assertEquals("Second Tone", service.getCurrentItem().title);
        device.click(screen, R.id.prev);
        assertEquals("First Tone", service.getCurrentItem().title);
        assertTrue(row(0).isActivated());

        // After a pause the play button is shown again, and play restarts the same player.
        device.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        device.click(screen, R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        choose(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void seekBarAndTimesFollowTheTrack() {
        device.tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The 5000 ms tone sets the bar's max and gives a total of 0:05.
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        // The seek reaches the service when the main looper runs, and 2000 ms shows as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
        // While it plays, the bar and the time move on each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(bar.getProgress() > 2000);
        // The shown time is the bar's progress passed through the same formatter.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        // The shuffle indicator turns shuffle on, and one repeat click gives ONE_TRACK. The menu
        // then sets ALL_TRACKS.
        device.click(screen, R.id.indicator_shuffle);
        device.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After recreation, the menu checks must match the service. The playlist's own mode field
        // is checked as well as the service getter.
        controller.recreate();
        screen = controller.get();
        device.run();
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoForAssetRemoteFileAndLiveStream() throws Exception {
        // An asset's info hides the stream statistics view entirely.
        Dialog asset = info(0);
        assertEquals("First Tone", text(asset, R.id.title_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Remote Tone", text(info(2), R.id.title_text));
        // With the server up, the live title has the song after a blank line. No client is reading
        // the stream, so the listener counts are 0.
        StreamServer server = serve();
        try {
            Dialog live = info(3);
            assertEquals("Live Stream\n\nLive tone 440 Hz", text(live, R.id.title_text));
            assertTrue(text(live, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
        }
        finally {
            server.stop();
        }
        // A failed lookup still closes the progress dialog, and the title shows alone.
        assertEquals("Live Stream", text(info(3), R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ScreenTests.tagAssets();
        // The tags set by tagAssets are read from the asset's info dialog.
        assertEquals("Band|Tones|2017", ScreenTests.tags(info(0)));
    }

    /** Asks for a row's track info: the progress dialog goes, and the info dialog shows the track. */
    private Dialog info(int position) {
        // Group 6 of the row's context menu asks for track info.
        device.rowMenu(screen, 6, position);
        // Dialog 3, the waiting dialog, is gone by now. Dialog 2, the info dialog, is showing with
        // the row's description from the resources.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(app.getResources().getStringArray(R.array.Audio193857_track_descriptions)[position], text(dialog, R.id.description_text));
        removeTrackInfo(screen);
        return dialog;
    }

    @Test
    public void trackInfoOfAnAssetWaitedForAcrossARotationShowsBeforeTheListIsBack() {
        // A bare item with group 6 and id 0 goes through onContextItemSelected, and the expected
        // result is the first track.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        // The screen turns while the waiting dialog is up, before the fetch's answer or the list come back.
        screen.onContextItemSelected(trackInfo);
        controller.recreate();
        screen = controller.get();
        // Android shows the saved waiting dialog again as it restores the screen; Robolectric does not.
        screen.showDialog(3);
        device.run();
        // Once the restored screen has run its queued work, the info dialog shows the first track.
        assertEquals("First Tone", text(shadowOf(screen).getDialogById(2), R.id.title_text));
    }

    @Test
    public void shareFromTheRowAndFromTheMenu() {
        // Group 4 on row 2 shares its title and URL. Sharing the playing second track from the
        // menu sends only its title.
        device.rowMenu(screen, 4, 2);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193857/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        device.tapRow(screen, 1);
        choose(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        // Storage is mounted with write permission, and the MediaStore rows are set up before the
        // three requests.
        mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaStore();
        device.rowMenu(screen, 1, 0);
        device.rowMenu(screen, 2, 1);
        device.rowMenu(screen, 3, 0);
        // The inserts get media ids 1, 2 and 3 in request order: the ringtone from row 0, the
        // notification from row 1 and the alarm from row 0.
        assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/2"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Uri.parse("content://media/external/audio/media/3"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Group 3 on the live stream row is refused with a toast.
        device.rowMenu(screen, 3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrack() {
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // handled is cleared first, so only the refresh's requests are seen: one EXPAND and no
        // LOAD. The action view is present while the refresh runs and cleared after it.
        handled.clear();
        screen.onOptionsItemSelected(screen.toolbar.getMenu().findItem(R.id.refresh));
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        device.run();
        assertEquals(Arrays.asList(MANAGER + "EXPAND"), handled);
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals("Live Stream", text(row(3), R.id.row_title));
    }

    @Test
    public void aScreenStoppedBeforeTheServiceAnswersLetsGoOfItAndBindsAgain() {
        // Started again, the screen binds, and stops before the service has answered.
        controller.pause().stop().restart();
        controller.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        // After a destroy, the relaunch sends SAVE, LOAD and SAVE, the stored status ends as
        // SAVED, and row 2 comes from the saved playlist.
        controller.pause().stop().destroy();
        handled.clear();
        start();
        assertEquals(Arrays.asList(MANAGER + "SAVE", MANAGER + "LOAD", MANAGER + "SAVE"), handled);
        assertEquals(PlaylistStatus.SAVED, Audio193857_PlaylistManager.getStatus(app));
        assertEquals("Remote Tone", text(row(2), R.id.row_title));
    }
}
