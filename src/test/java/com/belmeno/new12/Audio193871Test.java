/*
 * Robolectric tests for the Audio193871 screen. Here each test opens its own screen: the shared
 * ScreenTests.Fresh scenarios receive the screen class and open it themselves. Only the bind in
 * @Before is common to all tests, and the AudioService it returns is queried for the playing,
 * paused and stopped states and the position. Tests written directly in this class cover row pause
 * and stop and the seek bar, and they also check that the last three started services set the
 * ringtone sounds.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.belmeno.new12.ScreenTests.Device;

@RunWith(RobolectricTestRunner.class)
public class Audio193871Test {

    /**
     * Built by Robolectric and used only as the intent handler of the Device, so intents the
     * screen sends are handled inside the test thread.
     */
    private final Audio193871_PlaylistManager manager =
            Robolectric.buildService(Audio193871_PlaylistManager.class).create().get();
    private final Device device = new Device(manager::onHandleIntent);
    /**
     * Returned by bind before any screen opens, and used to check playback state after taps and
     * menu actions.
     */
    private AudioService service;

    @Before
    public void bindTheService() {
        service = device.bind();
    }

    @Test
    public void listShowsTheTracks() {
        ScreenTests.Fresh.listShowsTheTracks(device, Audio193871.class);
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        ScreenTests.Fresh.tappedTrackPlaysThroughTheService(device, Audio193871.class);
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        ScreenTests.Fresh.playPauseStopNextAndPrevious(device, Audio193871.class);
    }

    @Test
    public void rowPauseAndStopActOnlyOnTheCurrentRow() {
        Audio193871 screen = device.open(Audio193871.class).get();
        // Tapping row 0 starts the first track, so row 0 is the current row for the menu actions
        // that follow.
        device.tapRow(screen, 0);
        // Entries 16 and 17 on row 1, which is not playing, must leave the service playing; the
        // same entries on row 0 then pause and stop it.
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
        // The first track lasts 5000 ms, so the bar's maximum is in milliseconds and the total
        // reads 0:05.
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        // Calls the listener directly with fromUser true, as a drag to 2000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.run();
        // The position is asserted only after device.run(), so the seek is expected to reach the
        // service by then.
        assertEquals(2000, service.getCurrentPosition());
        // One second of main looper time lets the screen's updates move the bar past 2000 while
        // the track plays; the time label is checked after this advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ScreenTests.Fresh.shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation(device, Audio193871.class);
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        ScreenTests.Fresh.trackInfoOfTheAssetTheRemoteFileAndTheLiveStream(device, Audio193871.class);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ScreenTests.Fresh.trackInfoOfAnAssetShowsItsTags(device, Audio193871.class);
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheToolbar() {
        // The remote link is passed in because the scenario expects it in the shared text.
        ScreenTests.Fresh.shareSendsTheTrackFromTheMenuAndTheRow(device, Audio193871.class, "http://localhost:8089/Audio193871/remote.wav");
    }

    @Test
    public void setsTheRingtoneTheNotificationAndTheAlarmSound() {
        ScreenTests.Fresh.setsTheRingtoneTheNotificationAndTheAlarmSound(device, Audio193871.class);
        // Three entries, one for each sound the scenario sets, each name compared as a string.
        assertEquals(Arrays.asList("SetRingtoneService", "SetRingtoneService", "SetRingtoneService"),
                device.started.subList(device.started.size() - 3, device.started.size()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        ScreenTests.Fresh.goToCurrentTrackSaysThereIsNone(device, Audio193871.class);
    }

    @Test
    public void refreshExpandsTheListAgain() {
        ScreenTests.Fresh.refreshExpandsTheListAgain(device, Audio193871.class, Audio193871_PlaylistManager::getStatus);
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        // Clears the static playlist before the restart, so the list must be read back from what
        // was saved.
        ScreenTests.Fresh.listComesBackFromTheSavedPlaylistAfterARestart(device, Audio193871.class,
                () -> Audio193871_PlaylistManager.setCurrentPlaylist(null));
    }
}
