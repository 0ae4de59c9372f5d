/*
 * Robolectric tests for the Audio193874 screen. The setup follows the one launcher start used
 * elsewhere in the document. The static playlist is cleared through setPlaylist, ringtone intents
 * are collected in a list, the device binds, and the screen is opened once in @Before. Shared
 * scenarios in ScreenTests.Opened receive that open screen or its controller. When a remote file
 * or the live stream cannot be read here, no toast is asserted. The helper
 * assertFailedLookupRemovesTheProgressDialog instead checks that the progress dialog is dropped
 * and the pending track info item is cleared.
 */
package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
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
public class Audio193874Test {
    /**
     * Only onHandleIntent of this manager is used, as the handler the Device passes intents to.
     */
    private final Audio193874_PlaylistManager manager = Robolectric.buildService(Audio193874_PlaylistManager.class).create().get();
    private final Device device = new Device(manager::onHandleIntent);
    /**
     * Collects ringtone intents through device.ringtones; the ringtone scenario expects none for
     * the live stream.
     */
    private final List<Intent> ringtoneIntents = new ArrayList<>();
    private ActivityController<Audio193874> controller;
    private Audio193874 screen;

    @Before
    public void startAsTheLauncherDoes() {
        // The static playlist is cleared first so that every test sees a first start, with the
        // list expanded and saved.
        Audio193874_PlaylistManager.setPlaylist(null);
        device.ringtones = ringtoneIntents::add;
        device.bind();
        controller = device.open(Audio193874.class);
        screen = controller.get();
    }

    /**
     * Opens track info for the row and checks the outcome of a failed lookup. The latest dialog is
     * still a ProgressDialog. The screen no longer manages dialog id 3, and pendingTrackInfoItem
     * is null again, so a later lookup starts from an empty pending state.
     */
    private void assertFailedLookupRemovesTheProgressDialog(int position) {
        assertTrue(device.trackInfoDialog(screen, position) instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void listShowsTheTracksExpandedAndSavedOnFirstStart() {
        // Passes the heading shown on first start and the manager's readStatus, which the scenario
        // uses to read the saved status.
        ScreenTests.Opened.listShowsTheTracksExpandedAndSavedOnFirstStart(device, screen, "Audio 193874", Audio193874_PlaylistManager::readStatus);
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
        // The controller is passed so the scenario can recreate the activity and check shuffle and
        // repeat afterwards.
        ScreenTests.Opened.shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation(device, controller);
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTitleAndDescription() {
        // Row 0 is the asset, with title and description and no stream status.
        Dialog info = device.trackInfoDialog(screen, 0);
        assertEquals("First Tone", shown(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // Row 2 is the remote file at localhost:8089; only its title is checked.
        info = device.trackInfoDialog(screen, 2);
        assertEquals("Remote Tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // A file that cannot be read only removes the progress dialog
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/Audio193874/remote.wav"), new IllegalArgumentException());
        // The same row 2 now fails to read, so it goes through the failed-lookup helper.
        assertFailedLookupRemovesTheProgressDialog(2);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        ScreenTests.tagAssets();
        // The helper joins the tags with "|" before comparing.
        assertEquals("Band|Tones|2017", ScreenTests.tags(device.trackInfoDialog(screen, 0)));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        StreamServer server = serve();
        // The dialog is taken while the stream server runs, so its title carries the stream name
        // and the status text is filled.
        Dialog info = device.trackInfoDialog(screen, 3);
        // Stopping the server here makes the next lookup of row 3 fail, which the helper below
        // checks.
        server.stop();
        assertEquals("Live Stream\n\nLive tone 440 Hz", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));

        // Without the server only the progress dialog is removed
        assertFailedLookupRemovesTheProgressDialog(3);
    }

    @Test
    public void shareSendsTheTrackPlayingWithItsLink() {
        // The remote file's link is expected in the shared text.
        ScreenTests.Opened.shareSendsTheTrackPlayingWithItsLink(device, screen, "http://localhost:8089/Audio193874/remote.wav");
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream() {
        ScreenTests.Opened.setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream(device, screen, ringtoneIntents);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // No track has been played, so the screen can only report that there is none.
        device.select(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        ScreenTests.Opened.refreshExpandsTheListAgain(device, screen, Audio193874_PlaylistManager::readStatus);
    }

    @Test
    public void theListComesBackFromTheSavedPlaylistAfterARestart() {
        // The runnable clears the playlist again before the restart, so the list must come from
        // the saved copy.
        ScreenTests.Opened.theListComesBackFromTheSavedPlaylistAfterARestart(device, controller, Audio193874.class, () -> Audio193874_PlaylistManager.setPlaylist(null));
    }
}
