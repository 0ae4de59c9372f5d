/*
 * Drives the Audio193858 screen under Robolectric against a bound AudioService and a single
 * playlist manager, whose onHandleIntent receives the intents that the Device helper passes on.
 * Several tests reuse shared checks in ScreenTests.Fresh. The others tap rows, click controls and
 * pick menu items, run the pending intents with device.run(), and then check the service, the
 * list, toasts, dialogs and started activities. device.started records the manager's action names,
 * so tests clear it first when only the actions caused by the step under test matter.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.list;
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
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belmeno.new12.ScreenTests.Device;

@RunWith(RobolectricTestRunner.class)
public class Audio193858Test {

    /**
     * The application whose shadow reports started services, used to prove that a refused request
     * starts none.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own manager
     * service; it is created but only handles what the Device passes to it.
     */
    private final Audio193858_PlaylistManager manager =
            Robolectric.buildService(Audio193858_PlaylistManager.class).create().get();
    /**
     * Intents the screen sends to the playlist manager reach this manager's onHandleIntent through
     * the Device, not through a started service.
     */
    private final Device device = new Device(manager::onHandleIntent);
    private AudioService service;

    /**
     * Runs before each test, and again in the restart test to stand for the player of a new
     * process; the bound service is what the assertions query.
     */
    @Before
    public void bindTheService() {
        service = device.bind();
    }

    @Test
    public void listShowsTheTracks() {
        ScreenTests.Fresh.listShowsTheTracks(device, Audio193858.class);
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        ScreenTests.Fresh.tappedTrackPlaysThroughTheService(device, Audio193858.class);
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        ScreenTests.Fresh.playPauseStopNextAndPrevious(device, Audio193858.class);
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        // Tapping row 0 plays the first track; its length of 5000 ms becomes the bar's maximum and
        // the total label 0:05.
        Audio193858 screen = device.open(Audio193858.class).get();
        device.tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        // The change is marked as made by the user, so it seeks; idling the main looper runs what
        // the change posted, after which the service position is exactly 2000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        // One more second of playback moves the bar past 2000 while the current time label still
        // reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ActivityController<Audio193858> controller = device.open(Audio193858.class);
        // One click on the repeat indicator gives ONE_TRACK; the menu item then switches it to
        // ALL_TRACKS, the mode that must survive recreation.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);

        // device.run() handles the intents the recreated screen sent, and onPrepareOptionsMenu is
        // called by hand so the checked states are refreshed before they are read.
        controller.recreate();
        device.run();
        Audio193858 screen = controller.get();
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    /** Looks up a row's track info; gives the dialog's title, stream statistics and description. */
    private List<String> trackInfo(Audio193858 screen, int row) {
        device.choose(screen, row, "Track info");
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = Arrays.asList(text(info, R.id.title_text), text(info, R.id.shoutcast_text),
                text(info, R.id.description_text));
        removeTrackInfo(screen);
        return texts;
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        StreamServer server = serve();
        // Reading 100 bytes makes sure the connection to the live path is open before the screen
        // looks the stream up, which is why the statistics report one listener; the try block
        // keeps it open until every lookup is done.
        try (InputStream listening = new URL("http://localhost:8089/live").openStream()) {
            listening.read(new byte[100]);
            Audio193858 screen = device.open(Audio193858.class).get();
            // Rows 0 and 2 are not streams, so their statistics text is empty; row 3's title adds
            // the stream's own title below the track's.
            assertEquals(Arrays.asList("First Tone", "", "A short tone at 440 Hz."), trackInfo(screen, 0));
            assertEquals(Arrays.asList("Remote Tone", "", "A tone downloaded from the stream server."),
                    trackInfo(screen, 2));
            assertEquals(Arrays.asList("Live Stream\n\nLive tone 440 Hz", "Stream is online\nListeners: 1 (1 unique)\n"
                    + "Peak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps", "The stream server's live tone."),
                    trackInfo(screen, 3));
        } finally {
            // Stopped in finally so the server goes down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // tagAssets gives the assets tags, which ScreenTests.tags reads back from the dialog
        // joined by bars.
        ScreenTests.tagAssets();
        Audio193858 screen = device.open(Audio193858.class).get();
        device.choose(screen, 0, "Track info");
        assertEquals("Band|Tones|2017", ScreenTests.tags(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheToolbar() {
        Audio193858 screen = device.open(Audio193858.class).get();
        // With nothing playing, the menu's share text names only the app; sharing row 0 from its
        // row menu sends ACTION_SEND with that track's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        device.choose(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 2 plays, the menu shares the current track, and for this remote file the text
        // also carries its URL.
        device.tapRow(screen, 2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193858/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheRingtoneTheNotificationAndTheAlarmSound() {
        ScreenTests.Fresh.setsTheRingtoneTheNotificationAndTheAlarmSound(device, Audio193858.class);
    }

    @Test
    public void nextAndPreviousMoveOnlyThisListWhileTheServicePlaysAnother() {
        Audio193858 screen = device.open(Audio193858.class).get();
        // A one-track playlist handed straight to the service, so the service holds a different
        // list from the one the screen shows.
        Playlist other = new Playlist.PlaylistExpander("Other", "Other").expand(new String[]{"http://localhost:8089/a.wav"},
                new String[]{"A"}, new String[]{""}, new String[]{"remote"}).build();
        service.setPlaylist(other);
        // Cleared so that only actions caused by the four clicks are counted.
        device.started.clear();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        device.run();
        // Two nexts and two previouses bring the screen back to row 0, while the service's
        // playlist keeps index -1 and no manager action is started.
        assertTrue(list(screen).getChildAt(0).isActivated());
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(device.started.isEmpty());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // Storage is mounted with write permission, so only the live-stream check can refuse; row
        // 3 is the live stream.
        mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio193858 screen = device.open(Audio193858.class).get();
        device.choose(screen, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio193858 screen = device.open(Audio193858.class).get();
        // Nothing has been played yet, so there is no current track to go to.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio193858 screen = device.open(Audio193858.class).get();
        // Cleared so the assertion sees only the action the refresh starts.
        device.started.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh is pending, its menu item carries an action view; once device.run()
        // handles the one EXPAND action, the view is removed and the stored status is SAVED.
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        device.run();
        assertEquals(Arrays.asList("EXPAND"), device.started);
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio193858_PlaylistManager.getStatus(screen));
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        ActivityController<Audio193858> controller = device.open(Audio193858.class);
        device.tapRow(controller.get(), 2);
        // Tearing the screen down and running its intents leaves the playlist saved with row 2 as
        // the current track.
        controller.pause().stop().destroy();
        device.run();

        // A new process: a new player, and no playlist left in the manager's slot.
        Audio193858_PlaylistManager.setPlaylist(null);
        // A newly bound service stands for the new process's player.
        bindTheService();
        device.started.clear();
        Audio193858 screen = device.open(Audio193858.class).get();
        // The reopened screen starts with LOAD; the saved list is saved again without being
        // expanded, and it keeps its four rows and current row 2.
        assertEquals("LOAD", device.started.get(0));
        assertTrue(device.started.contains("SAVE") && !device.started.contains("EXPAND"));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertTrue(list(screen).getChildAt(2).isActivated());
    }
}
