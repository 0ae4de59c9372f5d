package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio193873Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio193873_PlaylistManager manager =
            Robolectric.buildService(Audio193873_PlaylistManager.class).create().get();
    private final SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
    private AudioService service;
    /** The last part of each action the screen started a service with, in order. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void bindTheService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /** Opens the screen as the launcher does and lets it load or expand its list. */
    private ActivityController<Audio193873> open() {
        ActivityController<Audio193873> controller = Robolectric.buildActivity(Audio193873.class).setup();
        run();
        return controller;
    }

    /** Runs the services the screen started (manager, player, ringtone service), and their answers. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            started.add((intent.getAction() == null ? name : intent.getAction()).replaceAll(".*\\.", ""));
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.onHandleIntent(intent);
            }
            else {
                manager.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView list(Audio193873 screen) {
        screen.recyclerView.measure(0, 0);
        screen.recyclerView.layout(0, 0, 480, 800);
        return screen.recyclerView;
    }

    private void tap(Audio193873 screen, int row) {
        list(screen).getChildAt(row).performClick();
        run();
    }

    private void click(Audio193873 screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(Audio193873 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio193873 screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Long-presses a row and picks the named entry of its menu. */
    private void choose(Audio193873 screen, int row, String entry) {
        list(screen).getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        run();
    }

    @Test
    public void listShowsTheTracks() {
        Audio193873 screen = open().get();
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("First Tone", text(list(screen).getChildAt(0), R.id.row_title));
        assertEquals("The stream server's live tone.", text(list(screen).getChildAt(3), R.id.row_description));
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        Audio193873 screen = open().get();
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", service.getNowPlayingText());
        assertEquals("Second Tone", text(screen, R.id.track_title));
        assertTrue(list(screen).getChildAt(1).isActivated());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        Audio193873 screen = open().get();
        click(screen, R.id.play);
        assertEquals("First Tone", service.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.next);
        assertEquals("Second Tone", service.getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("First Tone", service.getNowPlayingText());

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void pausedTimeBlinksAndPlayingTimeStaysSteady() {
        Audio193873 screen = open().get();
        tap(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        click(screen, R.id.pause);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        Audio193873 screen = open().get();
        tap(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 2000);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ActivityController<Audio193873> controller = open();
        click(controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(controller.get(), R.id.repeat_mode_all);

        controller.recreate();
        run();
        Audio193873 screen = controller.get();
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        StreamServer server = startStreamServer();
        try (InputStream listening = new URL("http://localhost:" + StreamServer.PORT + "/live").openStream()) {
            listening.read(new byte[100]);
            Audio193873 screen = open().get();
            View info = trackInfo(screen, 0);
            assertEquals("First Tone", text(info, R.id.title_text));
            assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            info = trackInfo(screen, 2);
            assertEquals("Remote Tone", text(info, R.id.title_text));
            assertEquals("A tone downloaded from the stream server.", text(info, R.id.description_text));

            info = trackInfo(screen, 3);
            assertEquals("Live Stream\n\nLive tone 440 Hz", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                    + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    /**
     * The track-info dialog of a row. Robolectric prepares a managed dialog only when it creates
     * it, so the dialog of the last request is removed first, as closing it would on a device.
     */
    private View trackInfo(Audio193873 screen, int row) {
        screen.removeDialog(2);
        choose(screen, row, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void failedLookupsOfOneFileEachCloseTheProgressDialog() {
        String remote = "http://localhost:8089/Audio193873/remote.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException());
        Audio193873 screen = open().get();
        for (int attempt = 0; attempt < 2; attempt++) {
            choose(screen, 2, "Track info");
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertNull(shadowOf(screen).getDialogById(3));
        }
        assertEquals(remote, screen.lastBadHtml);
    }

    /** The stand-in server on the tracks' port; another test run may hold it for a moment. */
    private static StreamServer startStreamServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                StreamServer server = new StreamServer(StreamServer.PORT);
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheRow() {
        Audio193873 screen = open().get();
        menu(screen, R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(screen, 2);
        menu(screen, R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193873/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheRingtoneTheNotificationAndTheAlarmSound() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio193873 screen = open().get();

        choose(screen, 0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        choose(screen, 1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Second Tone", SetRingtoneServiceTest.MediaStoreProvider.recorded.getAsString(MediaStore.MediaColumns.TITLE));
        choose(screen, 0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("SetRingtoneService", "SetRingtoneService", "SetRingtoneService"),
                started.subList(started.size() - 3, started.size()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio193873 screen = open().get();
        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio193873 screen = open().get();
        tap(screen, 1);
        started.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        run();
        assertEquals(Arrays.asList("EXPAND"), started);
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio193873_PlaylistManager.readStatus(screen));
        assertTrue(list(screen).getChildAt(1).isActivated());
        assertFalse(list(screen).getChildAt(0).isActivated());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        ActivityController<Audio193873> controller = open();
        tap(controller.get(), 2);
        controller.pause().stop().destroy();
        run();

        // A new process: a new player, and no playlist left in the manager's slot.
        Audio193873_PlaylistManager.setCurrentPlaylist(null);
        bindTheService();
        started.clear();
        Audio193873 screen = open().get();
        assertTrue(started.contains("LOAD"));
        assertFalse(started.contains("EXPAND"));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertTrue(list(screen).getChildAt(2).isActivated());
    }
}
