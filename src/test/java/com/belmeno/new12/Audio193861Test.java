/*
 * Runs the Audio193861 screen as the launcher starts it. Each playlist manager intent is handled
 * by a freshly created manager service as the Device helper receives it. open() binds a new
 * AudioService and opens the screen before every test, and the restart test calls it again to
 * stand for a new process. Tests act through Device helpers such as click, menu, contextMenu and
 * tap, then check the service, rows, toasts, dialogs, media store rows and default sounds.
 * managerActions records the manager's action names in order.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.mediaStore;
import static com.belmeno.new12.ScreenTests.mountStorage;
import static com.belmeno.new12.ScreenTests.row;
import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Application;
import android.content.ContentUris;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio193861 as the launcher opens it; the services it starts are run here as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio193861Test {
    /**
     * The remote track's URL, used both to make its tag lookup fail and as the text expected in a
     * shared message.
     */
    private static final String REMOTE = "http://localhost:8089/Audio193861/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent builds and creates a new manager service before handling it, so no manager
     * instance carries over from one action to the next.
     */
    private final Device device = new Device(intent -> Robolectric.buildService(Audio193861_PlaylistManager.class).create().get().onHandleIntent(intent));
    private AudioService service;
    private ActivityController<Audio193861> controller;
    private Audio193861 screen;

    /** A fresh service, bound as the system binds it, and the screen as the launcher starts it. */
    @Before
    public void open() {
        // The service is bound before the screen opens; calling open() again later yields a fresh
        // service, controller and screen.
        service = device.bind();
        controller = device.open(Audio193861.class);
        screen = controller.get();
    }

    private String rowTitle(int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * device.trackInfo reads these six views from the info dialog; the expected strings show each
     * non-empty text followed by a bar, with empty ones left out.
     */
    private String trackInfo(int position) {
        return device.trackInfo(screen, position, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text);
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("Audio 193861", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Remote Tone", "Live Stream"),
                Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));
        // The first open starts exactly two manager actions, LOAD then EXPAND, in that order.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), device.managerActions);
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        ScreenTests.Toolbar.tappedTrackPlaysThroughTheService(device, screen);
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        device.click(screen, R.id.play);
        assertEquals("First Tone", service.getCurrentItem().title);
        // Captured while the first track plays; the pause and the second play act on this same
        // player.
        ShadowMediaPlayer player = shadowOf(service.player);
        device.click(screen, R.id.pause);
        assertEquals(PAUSED, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        device.click(screen, R.id.play);
        assertEquals(STARTED, player.getState());

        // next and prev move through the list and keep playing, so the current player's shadow is
        // fetched again for the check.
        device.click(screen, R.id.next);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        device.click(screen, R.id.prev);
        assertEquals("First Tone", service.getCurrentItem().title);
        assertEquals(STARTED, shadowOf(service.player).getState());

        // Stopping releases the player, leaving service.player null, empties the title and shows
        // the play button again.
        device.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndThePausedTimeBlinks() {
        // The shared check leaves the track playing; two more seconds put the time label at 0:03
        // and the bar past 3000.
        SeekBar bar = ScreenTests.Opened.seekBarFollowsAndSeeksTheTrack(device, screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(bar.getProgress() > 3000);

        // While paused, the current time blinks: it is hidden at once and shown again 500 ms
        // later; after resuming, it is visible after two seconds.
        device.click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        device.click(screen, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptWhenRecreated() {
        // One click on each indicator turns shuffle on and sets repeat to ONE_TRACK; the menu then
        // sets ALL_TRACKS.
        device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        device.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The recreated screen is fetched before device.run() handles its intents, and its menu is
        // prepared by hand so the checked items can be read.
        controller.recreate();
        screen = controller.get();
        device.run();
        screen.onPrepareOptionsMenu(screen.toolbar.getMenu());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        // From ALL_TRACKS, one more click on the repeat indicator turns repeat off.
        device.menu(screen, R.id.shuffle_mode_off);
        device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        // The asset's tags come first; it has no description tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"Tone One", "Band", "Tones", "2017"};
        // Registers title, artist, album and year one pair at a time; the expected text has no
        // description part because none is registered.
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[i], tags[i]);
        }
        assertEquals("Tone One|Band|Tones|2017|", trackInfo(0));

        // A file whose tags can't be read shows the track's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        assertEquals("Remote Tone|A tone downloaded from the stream server.|", trackInfo(2));

        StreamServer server = serve();
        // The connection is held open across the lookup, so the server reports one listener; the
        // server is stopped in finally even if an assertion fails.
        try (InputStream listening = new URL("http://localhost:8089/live").openStream()) {
            listening.read(new byte[100]);
            assertEquals("Live Stream\n\nLive tone 440 Hz|Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Max listeners: 32\nBitrate: 64 kbps|The stream server's live tone.|", trackInfo(3));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareSendsTheTrack() {
        ScreenTests.Toolbar.shareSendsTheTrack(device, screen, REMOTE);
    }

    @Test
    public void setsTheDefaultRingtoneNotificationAndAlarmSounds() throws Exception {
        // The returned rows record what the screen inserts into the media store, in insertion
        // order.
        MediaStoreRows store = mediaStore();
        // setTheSounds sets the three sounds in turn; store row i then holds title i with its
        // flag, and the default for each type is the store URI with id i + 1, so the notification
        // at index 1 uses id 2.
        ScreenTests.Toolbar.setTheSounds(device, screen);
        String[] titles = {"First Tone", "Second Tone", "Remote Tone"};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], store.rows.get(i).getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(store.rows.get(i).getAsBoolean(kinds[i]));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }

        // Item 1 of row 3's context menu asks to set the live stream as ringtone, which is refused
        // with a toast.
        device.contextMenu(screen, 1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        device.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinner() {
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        // The refresh item shows a ProgressBar as its action view until device.run() handles the
        // second EXPAND; the rebuilt list still has the live stream in row 3.
        screen.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        device.run();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), device.managerActions);
        assertNull(refresh.getActionView());
        assertEquals("Live Stream", rowTitle(3));
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        // Row 2 becomes current before the screen is torn down and its intents run.
        device.tap(row(screen, 2));
        controller.pause().stop().destroy();
        device.run();
        device.managerActions.clear();

        // A new bind and open stand for a fresh start: the list is loaded and saved, not expanded,
        // and row 2 is still activated.
        open();
        assertEquals(Arrays.asList("LOAD", "SAVE"), device.managerActions);
        assertEquals("Remote Tone", rowTitle(2));
        assertTrue(row(screen, 2).isActivated());
    }

    @Test
    public void cancellingALookupShowsNoTrackInfo() {
        // An executor that drops every command keeps the lookup's AsyncTask from running, so the
        // dialog shown for item 6 of row 2 is still waiting.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        device.contextMenu(screen, 6, 2);
        // Cancelling that dialog and running the intents must leave it closed, with no second
        // dialog shown afterwards.
        ShadowDialog.getLatestDialog().cancel();
        device.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingASoundAsksToWriteSettingsThenForStorage() {
        mediaStore();
        mountStorage();
        // With no permission passed to mountStorage, the shared check has to go through allowing
        // settings writes and then storage before the notification sound is set to store id 1.
        ScreenTests.Toolbar.allowWritingSettingsThenStorage(device, screen);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
