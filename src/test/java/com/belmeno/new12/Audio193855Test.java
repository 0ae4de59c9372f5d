/*
 * Robolectric tests of the Audio193855 player screen. Every manager intent is handled by a newly
 * built and created Audio193855_PlaylistManager, and the requested actions are checked through
 * device.managerActions. Each test binds AudioService, opens the screen, and then acts through row
 * taps, button clicks, menu items and row context menus. The checks cover the service's player and
 * modes, the screen's views, toasts and dialogs, and the MediaStore rows behind the default
 * sounds. Tests call device.run before checking results that depend on queued work. The tap, share
 * and sound scenarios shared with other screens come from ScreenTests.Toolbar.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.mediaStore;
import static com.belmeno.new12.ScreenTests.mountStorage;
import static com.belmeno.new12.ScreenTests.row;
import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmeno.new12.ScreenTests.Device;
import com.belmeno.new12.ScreenTests.MediaStoreRows;

import java.io.File;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen as the launcher starts it, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio193855Test {
    /**
     * This is the remote track's URL: the share scenario expects it, and the unreadable-file test
     * makes the metadata retriever fail for it.
     */
    private static final String REMOTE = "http://localhost:8089/Audio193855/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The rows are kept so that assertSound can read back the record that SetRingtoneService
     * inserted.
     */
    private final MediaStoreRows media = mediaStore();
    /**
     * A fresh manager service is built for each intent, so no manager state lasts between requests
     * except what it stores.
     */
    private final Device device = new Device(intent -> Robolectric.buildService(Audio193855_PlaylistManager.class).create().get().onHandleIntent(intent));
    private AudioService service;
    private ActivityController<Audio193855> controller;
    private Audio193855 screen;

    /** A new AudioService, bound as the system binds it, and the screen as the launcher starts it. */
    @Before
    public void start() {
        service = device.bind();
        // start is called again by the relaunch test after the screen is destroyed, so it
        // reassigns the service, controller and screen fields.
        controller = device.open(Audio193855.class);
        screen = controller.get();
    }

    /**
     * Group 6 of the row's context menu asks for track info. The three views read are the dialog's
     * title, stream statistics and description.
     */
    private String trackInfo(int position) {
        return device.trackInfo(screen, position, R.id.title_text, R.id.shoutcast_text, R.id.description_text);
    }

    @Test
    public void listShowsTheTracks() {
        // The title and the four rows come from the loaded and expanded playlist. A plain launch
        // requests exactly LOAD and then EXPAND.
        assertEquals("Audio 193855", screen.getSupportActionBar().getTitle());
        String[] titles = {"First Tone", "Second Tone", "Remote Tone", "Live Stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText());
        }
        assertEquals(Arrays.asList("LOAD", "EXPAND"), device.managerActions);
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        ScreenTests.Toolbar.tappedTrackPlaysThroughTheService(device, screen);
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        // Tapping row 0 starts playback, so service.player exists before its shadow is taken.
        device.tap(row(screen, 0));
        ShadowMediaPlayer player = shadowOf(service.player);
        device.click(screen, R.id.pause);
        assertEquals(PAUSED, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        device.click(screen, R.id.play);
        assertEquals(STARTED, player.getState());

        device.click(screen, R.id.next);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        // Previous from the second track returns to the first, and the player is started again.
        device.click(screen, R.id.prev);
        assertEquals("First Tone", service.getCurrentItem().title);
        assertEquals(STARTED, shadowOf(service.player).getState());

        // Stopping releases the player, leaving it null, clears the track title and shows the play
        // button.
        device.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousOnlyMoveTheListWhileTheServicePlaysAnotherScreen() {
        // The service is given a different one-track playlist, so this screen's list is not the
        // one playing. Next and previous then only move the activated row and start no player.
        service.setPlaylist(new Playlist.PlaylistExpander("Other", "Other").expand(new String[]{"a.wav"},
                new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build());
        device.click(screen, R.id.next);
        device.click(screen, R.id.next);
        assertTrue(row(screen, 1).isActivated());
        device.click(screen, R.id.prev);
        assertTrue(row(screen, 0).isActivated());
        assertNull(service.player);
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndThePausedTimeBlinks() {
        device.tap(row(screen, 0));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The tone is 5 s long, so the bar's max is 5000 ms and TimeFormatter gives 5000 / 1000 =
        // 5 s, shown as 0:05.
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        // A user seek to 2000 ms is passed to the service. device.run lets it be handled before
        // the position is read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(2000, bar.getProgress());
        // Idling the main looper advances the clock, so the periodic update of the current time
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:03", text(screen, R.id.time_current));

        // While paused, the current time blinks every 500 ms: hidden right after the pause, shown
        // 500 ms later, then hidden again.
        device.click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Playing again ends the blinking, and the time is visible at the next 500 ms tick.
        device.click(screen, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptWhenRecreated() {
        // Each indicator click shows a toast with the new mode. One repeat click goes from OFF to
        // ONE_TRACK, and the menu then sets ALL_TRACKS directly.
        device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        device.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Recreating the activity must rebuild the checked menu items from the service without
        // changing its modes.
        controller.recreate();
        screen = controller.get();
        device.run();
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Shuffle is turned off from the menu, and one more indicator click moves repeat from
        // ALL_TRACKS to OFF.
        device.menu(screen, R.id.shuffle_mode_off);
        device.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // After tagAssets, the asset's artist, album and year appear in the info dialog.
        ScreenTests.tagAssets();
        assertEquals("Band|Tones|2017|", device.trackInfo(screen, 0, R.id.artist_text, R.id.album_text, R.id.year_text));
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        // The asset and the remote file show a title and a description but no stream statistics.
        assertEquals("First Tone|A short tone at 440 Hz.|", trackInfo(0));
        assertEquals("Remote Tone|A tone downloaded from the stream server.|", trackInfo(2));

        // The local stream server must be running for the live row's lookup. finally stops it even
        // when an assertion fails.
        StreamServer server = serve();
        try (InputStream listening = new URL("http://localhost:8089/live").openStream()) {
            // Reading from the live stream keeps one client connected, so the statistics report
            // one current and one unique listener.
            listening.read(new byte[100]);
            assertEquals("Live Stream\n\nLive tone 440 Hz|Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Max listeners: 32\nBitrate: 64 kbps|The stream server's live tone.|", trackInfo(3));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableFileShowsAnAlert() {
        // The retriever throws for the remote file, so track info on row 2 shows the not-found
        // alert instead of the info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        device.contextMenu(screen, 6, 2);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The track's file was not found", ((TextView) alert.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void shareSendsTheTrack() {
        ScreenTests.Toolbar.shareSendsTheTrack(device, screen, REMOTE);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws Exception {
        // The shared scenario sets a sound of each type from the rows, and each default is then
        // checked against its record.
        ScreenTests.Toolbar.setTheSounds(device, screen);
        assertSound(RingtoneManager.TYPE_RINGTONE, "First Tone", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Second Tone", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSound(RingtoneManager.TYPE_ALARM, "Remote Tone", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** The default sound of the type is the copied track, recorded as that kind of sound. */
    private void assertSound(int type, String title, String kind) {
        // The row is found through the default URI that RingtoneManager now holds for the type.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(kind));
        // The copied file must be on disk and longer than 44 bytes.
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 44);
    }

    @Test
    public void settingASoundAsksForBothPermissionsFirstAndRefusesTheLiveStream() {
        // External storage is mounted so the service can write to the public sound folders.
        mountStorage();
        // Both permission prompts are allowed first. After that, the notification sound is the
        // first track.
        ScreenTests.Toolbar.allowWritingSettingsThenStorage(device, screen);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "First Tone", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // Group 1 on row 3, the live stream, is refused with a toast, and no sound is set.
        device.contextMenu(screen, 1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has been played, so there is no current track to go to.
        device.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinner() {
        // While the list is expanding, the refresh item shows a progress spinner. After
        // device.run, one more EXPAND has been requested and the spinner is gone.
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        screen.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        device.run();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), device.managerActions);
        assertNull(refresh.getActionView());
        assertEquals("Live Stream", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        // Row 2 is played, and then the screen is destroyed. device.run handles the work this
        // queues before the log is cleared.
        device.tap(row(screen, 2));
        controller.pause().stop().destroy();
        device.run();
        device.managerActions.clear();

        start();
        // The relaunch requests LOAD and SAVE but no EXPAND. Row 2 comes back activated, so both
        // the list and the current track come from the saved playlist.
        assertEquals(Arrays.asList("LOAD", "SAVE"), device.managerActions);
        assertEquals("Remote Tone", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText());
        assertTrue(row(screen, 2).isActivated());
    }
}
