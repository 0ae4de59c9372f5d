/*
 * Robolectric tests for the Audio193873 screen, each opening a fresh screen after the device binds
 * the AudioService in @Before. Most tests call ScreenTests.Fresh scenarios with the screen class,
 * as for other screens. The tests written here cover three cases. The current time blinks while
 * paused and stays visible while playing. The current time updates straight after a seek. Every
 * failed lookup of one file closes its progress dialog. Status checks use the manager's static
 * readStatus.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.belmeno.new12.ScreenTests.Device;

@RunWith(RobolectricTestRunner.class)
public class Audio193873Test {

    private final Audio193873_PlaylistManager manager =
            Robolectric.buildService(Audio193873_PlaylistManager.class).create().get();
    /**
     * Intents the screen sends go to this manager's onHandleIntent through the Device.
     */
    private final Device device = new Device(manager::onHandleIntent);
    private AudioService service;

    @Before
    public void bindTheService() {
        service = device.bind();
    }

    @Test
    public void listShowsTheTracks() {
        ScreenTests.Fresh.listShowsTheTracks(device, Audio193873.class);
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        ScreenTests.Fresh.tappedTrackPlaysThroughTheService(device, Audio193873.class);
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        ScreenTests.Fresh.playPauseStopNextAndPrevious(device, Audio193873.class);
    }

    @Test
    public void pausedTimeBlinksAndPlayingTimeStaysSteady() {
        Audio193873 screen = device.open(Audio193873.class).get();
        // Starts row 0 so pause and play have a current track.
        device.tapRow(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        device.click(screen, R.id.pause);
        // Right after pausing the time is hidden, and 500 ms of main looper time brings it back,
        // so the label toggles while paused.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        device.click(screen, R.id.play);
        // After two seconds of playing the label must still be visible, so the toggling stops once
        // playback resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        Audio193873 screen = device.open(Audio193873.class).get();
        device.tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The first track is 5000 ms long, shown as 0:05.
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.run();
        assertEquals(2000, service.getCurrentPosition());
        // Here the current time must read 0:02 right after the seek, before the main looper
        // advances.
        assertEquals("0:02", text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second later the playing track has moved the bar past the seek point.
        assertTrue(bar.getProgress() > 2000);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ScreenTests.Fresh.shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation(device, Audio193873.class);
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        ScreenTests.Fresh.trackInfoOfTheAssetTheRemoteFileAndTheLiveStream(device, Audio193873.class);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ScreenTests.Fresh.trackInfoOfAnAssetShowsItsTags(device, Audio193873.class);
    }

    @Test
    public void failedLookupsOfOneFileEachCloseTheProgressDialog() {
        String remote = "http://localhost:8089/Audio193873/remote.wav";
        // The exception is keyed by the URI together with an empty header map, so only a retriever
        // call made with that URI and headers matches it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException());
        Audio193873 screen = device.open(Audio193873.class).get();
        // Two attempts, so a lookup of a file that has already failed must also close its progress
        // dialog.
        for (int attempt = 0; attempt < 2; attempt++) {
            device.choose(screen, 2, "Track info");
            // The latest dialog is still the progress dialog, yet the screen no longer manages
            // dialog id 3.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertNull(shadowOf(screen).getDialogById(3));
        }
        // The screen records the URI whose lookup failed in lastBadHtml.
        assertEquals(remote, screen.lastBadHtml);
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheRow() {
        ScreenTests.Fresh.shareSendsTheTrackFromTheMenuAndTheRow(device, Audio193873.class, "http://localhost:8089/Audio193873/remote.wav");
    }

    @Test
    public void setsTheRingtoneTheNotificationAndTheAlarmSound() {
        ScreenTests.Fresh.setsTheRingtoneTheNotificationAndTheAlarmSound(device, Audio193873.class);
        // The three entries last started are all SetRingtoneService, one for each sound the
        // scenario sets.
        assertEquals(Arrays.asList("SetRingtoneService", "SetRingtoneService", "SetRingtoneService"),
                device.started.subList(device.started.size() - 3, device.started.size()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        ScreenTests.Fresh.goToCurrentTrackSaysThereIsNone(device, Audio193873.class);
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // This manager exposes its status through readStatus, passed in for the scenario to check
        // after refresh.
        ScreenTests.Fresh.refreshExpandsTheListAgain(device, Audio193873.class, Audio193873_PlaylistManager::readStatus);
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        // Clears the static playlist before the restart, so the list has to come from the saved
        // playlist.
        ScreenTests.Fresh.listComesBackFromTheSavedPlaylistAfterARestart(device, Audio193873.class,
                () -> Audio193873_PlaylistManager.setCurrentPlaylist(null));
    }
}
