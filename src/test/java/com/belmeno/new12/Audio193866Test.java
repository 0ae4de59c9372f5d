package com.belmeno.new12;

import static com.belmeno.new12.ScreenTests.mediaStore;
import static com.belmeno.new12.ScreenTests.mountStorage;
import static com.belmeno.new12.ScreenTests.row;
import static com.belmeno.new12.ScreenTests.serve;
import static com.belmeno.new12.ScreenTests.shown;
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
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belmeno.new12.ScreenTests.Device;
import com.belmeno.new12.ScreenTests.MediaStoreRows;

@RunWith(RobolectricTestRunner.class)
public class Audio193866Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio193866_PlaylistManager manager = Robolectric.buildService(Audio193866_PlaylistManager.class).create().get();
    private final Device device = new Device(manager::onHandleIntent);
    private final List<Intent> ringtoneIntents = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio193866> controller;
    private Audio193866 screen;

    @Before
    public void startAsTheLauncherDoes() {
        Audio193866_PlaylistManager.setCurrentPlaylist(null);
        device.ringtones = ringtoneIntents::add;
        service = device.bind();
        controller = device.open(Audio193866.class);
        screen = controller.get();
    }

    @Test
    public void listShowsTheTracksExpandedAndSavedOnFirstStart() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote Tone", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Audio 193866", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), device.managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio193866_PlaylistManager.getStatus(app));
    }

    @Test
    public void aTappedTrackPlaysThroughTheService() {
        device.tap(row(screen, 1));
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals("Second Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        device.click(screen, R.id.play);
        assertEquals("First Tone", service.getNowPlayingText());
        device.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        device.click(screen, R.id.next);
        assertEquals("Second Tone", service.getNowPlayingText());
        device.click(screen, R.id.prev);
        assertEquals("First Tone", text(screen, R.id.track_title));
        device.select(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));

        // Next and previous move only the list's cursor while the service plays another list
        service.setPlaylist(null);
        device.click(screen, R.id.next);
        assertTrue(row(screen, 1).isActivated());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarFollowsAndSeeksTheTrack() {
        device.tap(row(screen, 0));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        device.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        device.select(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        controller.recreate();
        device.run();
        screen = controller.get();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        device.select(screen, R.id.shuffle_mode_off);
        device.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTitleAndDescription() {
        Dialog info = device.trackInfoDialog(screen, 0);
        assertEquals("First Tone", shown(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));

        info = device.trackInfoDialog(screen, 2);
        assertEquals("Remote Tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // A file that cannot be read gives a message instead
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/Audio193866/remote.wav"), new IllegalArgumentException());
        device.trackInfoDialog(screen, 2);
        assertEquals("Unable to read the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatusAndABadStreamIsNotAskedAgain() throws Exception {
        StreamServer server = serve();
        Dialog info = device.trackInfoDialog(screen, 3);
        server.stop();
        assertEquals("Live Stream\n\nLive tone 440 Hz", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));

        info = device.trackInfoDialog(screen, 3);
        assertEquals("Live Stream", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));

        // The failed stream is remembered and not asked again
        server = serve();
        info = device.trackInfoDialog(screen, 3);
        server.stop();
        assertEquals("Live Stream", shown(info, R.id.title_text));
    }

    @Test
    public void shareSendsTheTrackPlayingWithItsLink() {
        device.select(screen, R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        device.tap(row(screen, 2));
        device.select(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193866/remote.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        device.rowMenu(screen, 4, 0);
        assertEquals("Listening to First Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream() {
        MediaStoreRows store = mediaStore();
        mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            device.rowMenu(screen, group, 1);
            Intent intent = ringtoneIntents.get(group - 1);
            assertEquals(types[group - 1], intent.getIntExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", -1));
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
        assertEquals("Second Tone", store.last().getAsString("title"));

        device.rowMenu(screen, 3, 3);
        assertEquals(3, ringtoneIntents.size());
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        device.select(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        device.managerActions.clear();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        device.run();
        assertEquals(Arrays.asList("EXPAND"), device.managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio193866_PlaylistManager.getStatus(app));
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theListComesBackFromTheSavedPlaylistAfterARestart() {
        device.tap(row(screen, 2));
        controller.pause().stop().destroy();
        device.run();
        device.managerActions.clear();
        Audio193866_PlaylistManager.setCurrentPlaylist(null);

        controller = device.open(Audio193866.class);
        screen = controller.get();
        assertEquals("LOAD", device.managerActions.get(0));
        assertFalse(device.managerActions.contains("EXPAND"));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(row(screen, 2).isActivated());
    }
}
