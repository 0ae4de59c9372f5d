/*
 * Robolectric tests for the Audio193866 screen, driven through a Device helper that hands intents
 * to the playlist manager's onHandleIntent and collects ringtone intents in a list. Before each
 * test the static current playlist is cleared, the device binds, and the screen is opened once.
 * Tests that reuse a shared scenario pass that already-open screen, or its controller, to
 * ScreenTests.Opened. The remaining tests check track info, sharing a row without title or link,
 * and the go-to-current-track toast directly. The asserted titles show that row 0 is the asset,
 * row 2 the remote file and row 3 the live stream.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import com.belmeno.new12.ScreenTests.Device;

@RunWith(RobolectricTestRunner.class)
public class Audio193866Test {
    /**
     * The manager is built and created by Robolectric, but the test reaches it only through
     * onHandleIntent, which the Device below receives as its intent handler.
     */
    private final Audio193866_PlaylistManager manager = Robolectric.buildService(Audio193866_PlaylistManager.class).create().get();
    private final Device device = new Device(manager::onHandleIntent);
    /**
     * Filled through device.ringtones and read by the ringtone scenario, which expects the live
     * stream to add nothing here.
     */
    private final List<Intent> ringtoneIntents = new ArrayList<>();
    /**
     * Kept beside the screen because the recreation and restart scenarios need the controller, not
     * just the activity.
     */
    private ActivityController<Audio193866> controller;
    private Audio193866 screen;

    @Before
    public void startAsTheLauncherDoes() {
        // The playlist is cleared through a static setter, so without this step a list left by an
        // earlier test could be shown instead of a first start.
        Audio193866_PlaylistManager.setCurrentPlaylist(null);
        // Set before the screen opens, so any ringtone intent the screen sends lands in
        // ringtoneIntents.
        device.ringtones = ringtoneIntents::add;
        device.bind();
        controller = device.open(Audio193866.class);
        screen = controller.get();
    }

    @Test
    public void listShowsTheTracksExpandedAndSavedOnFirstStart() {
        // Passes the expected heading and the manager's static getStatus, which the scenario uses
        // to read the saved status.
        ScreenTests.Opened.listShowsTheTracksExpandedAndSavedOnFirstStart(device, screen, "Audio 193866", Audio193866_PlaylistManager::getStatus);
    }

    @Test
    public void aTappedTrackPlaysThroughTheService() {
        ScreenTests.Opened.aTappedTrackPlaysThroughTheService(device, screen);
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        ScreenTests.Opened.playPauseNextPreviousAndStop(device, screen);
    }

    @Test
    public void seekBarFollowsAndSeeksTheTrack() {
        ScreenTests.Opened.seekBarFollowsAndSeeksTheTrack(device, screen);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ScreenTests.Opened.shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation(device, controller);
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTitleAndDescription() {
        // Row 0 is the bundled asset: its title and description are shown and the dialog has no
        // stream status text.
        Dialog info = device.trackInfoDialog(screen, 0);
        assertEquals("First Tone", shown(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // Row 2 is the remote file served at localhost:8089, so only a title is expected.
        info = device.trackInfoDialog(screen, 2);
        assertEquals("Remote Tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // A file that cannot be read gives a message instead
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/Audio193866/remote.wav"), new IllegalArgumentException());
        // Same row as before, but now the retriever throws for its URI, so no dialog content is
        // checked and only the toast is asserted.
        device.trackInfoDialog(screen, 2);
        assertEquals("Unable to read the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ScreenTests.tagAssets();
        // The scenario helper joins the artist, album and year tags with "|" before comparing.
        assertEquals("Band|Tones|2017", ScreenTests.tags(device.trackInfoDialog(screen, 0)));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatusAndABadStreamIsNotAskedAgain() throws Exception {
        // serve() starts the stream server; it is stopped as soon as the dialog is built, so the
        // next lookup of row 3 finds no server.
        StreamServer server = serve();
        Dialog info = device.trackInfoDialog(screen, 3);
        server.stop();
        assertEquals("Live Stream\n\nLive tone 440 Hz", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));

        // With the server gone the lookup fails, leaving only the title and no status text.
        info = device.trackInfoDialog(screen, 3);
        assertEquals("Live Stream", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // The failed stream is remembered and not asked again
        server = serve();
        // The server is running again, yet the dialog still shows only the title because the
        // stream that failed is not queried a second time.
        info = device.trackInfoDialog(screen, 3);
        server.stop();
        assertEquals("Live Stream", shown(info, R.id.title_text));
    }

    @Test
    public void shareSendsTheTrackPlayingWithItsLink() {
        ScreenTests.Opened.shareSendsTheTrackPlayingWithItsLink(device, screen, "http://localhost:8089/Audio193866/remote.wav");
    }

    @Test
    public void sharingARowWithNeitherTitleNorLinkNamesTheApp() {
        // The first playlist item is changed in place, so the screen's row 0 now has neither title
        // nor link.
        AudioItem first = Audio193866_PlaylistManager.getCurrentPlaylist().getItem(0);
        first.title = null;
        first.uri = null;
        // Row menu entry 4 on row 0 shares the item; with both fields null the shared text falls
        // back to the app name.
        device.rowMenu(screen, 4, 0);
        assertEquals("Listening to New12", ScreenTests.sharedText(screen));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream() {
        ScreenTests.Opened.setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream(device, screen, ringtoneIntents);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has been played in this test, so the screen answers with a toast instead of
        // moving the list.
        device.select(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        ScreenTests.Opened.refreshExpandsTheListAgain(device, screen, Audio193866_PlaylistManager::getStatus);
    }

    @Test
    public void theListComesBackFromTheSavedPlaylistAfterARestart() {
        // The runnable clears the static playlist before the restart, so the list can only come
        // back from what the screen saved.
        ScreenTests.Opened.theListComesBackFromTheSavedPlaylistAfterARestart(device, controller, Audio193866.class, () -> Audio193866_PlaylistManager.setCurrentPlaylist(null));
    }
}
