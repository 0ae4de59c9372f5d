package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.list;
import static com.belmeno.new12.ScreenTests.mediaStore;
import static com.belmeno.new12.ScreenTests.mountStorage;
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
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.belmeno.new12.ScreenTests.Device;
import com.belmeno.new12.ScreenTests.MediaStoreRows;

@RunWith(RobolectricTestRunner.class)
public class Audio193871Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio193871_PlaylistManager manager =
            Robolectric.buildService(Audio193871_PlaylistManager.class).create().get();
    private final Device device = new Device(manager::onHandleIntent);
    private AudioService service;

    @Before
    public void bindTheService() {
        service = device.bind();
    }

    @Test
    public void listShowsTheTracks() {
        Audio193871 screen = device.open(Audio193871.class).get();
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("First Tone", text(list(screen).getChildAt(0), R.id.row_title));
        assertEquals("The stream server's live tone.", text(list(screen).getChildAt(3), R.id.row_description));
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.tapRow(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", service.getNowPlayingText());
        assertEquals("Second Tone", text(screen, R.id.track_title));
        assertTrue(list(screen).getChildAt(1).isActivated());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.click(screen, R.id.play);
        assertEquals("First Tone", service.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        device.click(screen, R.id.next);
        assertEquals("Second Tone", service.getNowPlayingText());
        device.click(screen, R.id.prev);
        assertEquals("First Tone", service.getNowPlayingText());

        device.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        device.clickMenuItem(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void rowPauseAndStopActOnlyOnTheCurrentRow() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.tapRow(screen, 0);
        device.rowMenu(screen, 16, 1);
        device.rowMenu(screen, 17, 1);
        assertTrue(service.isPlaying());
        device.rowMenu(screen, 16, 0);
        assertTrue(service.isPaused());
        device.rowMenu(screen, 17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.run();
        assertEquals(2000, service.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ActivityController<Audio193871> controller = device.open(Audio193871.class);
        device.click(controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        device.clickMenuItem(controller.get(), R.id.repeat_mode_all);

        controller.recreate();
        device.run();
        Audio193871 screen = controller.get();
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        device.clickMenuItem(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        StreamServer server = serve();
        try (InputStream listening = new URL("http://localhost:" + StreamServer.PORT + "/live").openStream()) {
            listening.read(new byte[100]);
            Audio193871 screen = device.open(Audio193871.class).get();
            View info = device.trackInfoView(screen, 0);
            assertEquals("First Tone", text(info, R.id.title_text));
            assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            info = device.trackInfoView(screen, 2);
            assertEquals("Remote Tone", text(info, R.id.title_text));
            assertEquals("A tone downloaded from the stream server.", text(info, R.id.description_text));

            info = device.trackInfoView(screen, 3);
            assertEquals("Live Stream\n\nLive tone 440 Hz", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                    + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheToolbar() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.clickMenuItem(screen, R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        device.choose(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        device.tapRow(screen, 2);
        device.clickMenuItem(screen, R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193871/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheRingtoneTheNotificationAndTheAlarmSound() {
        MediaStoreRows store = mediaStore();
        mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio193871 screen = device.open(Audio193871.class).get();

        device.choose(screen, 0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        device.choose(screen, 1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Second Tone", store.last().getAsString(MediaStore.MediaColumns.TITLE));
        device.choose(screen, 0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("SetRingtoneService", "SetRingtoneService", "SetRingtoneService"),
                device.started.subList(device.started.size() - 3, device.started.size()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.clickMenuItem(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio193871 screen = device.open(Audio193871.class).get();
        device.tapRow(screen, 1);
        device.started.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        device.run();
        assertEquals(Arrays.asList("EXPAND"), device.started);
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio193871_PlaylistManager.getStatus(screen));
        assertTrue(list(screen).getChildAt(1).isActivated());
        assertFalse(list(screen).getChildAt(0).isActivated());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        ActivityController<Audio193871> controller = device.open(Audio193871.class);
        device.tapRow(controller.get(), 2);
        controller.pause().stop().destroy();
        device.run();

        // A new process: a new player, and no playlist left in the manager's slot.
        Audio193871_PlaylistManager.setCurrentPlaylist(null);
        bindTheService();
        device.started.clear();
        Audio193871 screen = device.open(Audio193871.class).get();
        assertTrue(device.started.contains("LOAD"));
        assertFalse(device.started.contains("EXPAND"));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertTrue(list(screen).getChildAt(2).isActivated());
    }
}
