package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio193858Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio193858_PlaylistManager manager =
            Robolectric.buildService(Audio193858_PlaylistManager.class).create().get();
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
    private ActivityController<Audio193858> open() {
        ActivityController<Audio193858> controller = Robolectric.buildActivity(Audio193858.class).setup();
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

    private static RecyclerView list(Audio193858 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the named entry of its menu. */
    private void choose(Audio193858 screen, int row, String entry) {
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
        Audio193858 screen = open().get();
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("First Tone", text(list(screen).getChildAt(0), R.id.row_title));
        assertEquals("The stream server's live tone.", text(list(screen).getChildAt(3), R.id.row_description));
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        Audio193858 screen = open().get();
        list(screen).getChildAt(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", service.getNowPlayingText());
        assertEquals("Second Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(list(screen).getChildAt(1).isActivated());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        Audio193858 screen = open().get();
        screen.findViewById(R.id.play).performClick();
        run();
        assertEquals("First Tone", service.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Second Tone", service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("First Tone", service.getNowPlayingText());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        Audio193858 screen = open().get();
        list(screen).getChildAt(0).performClick();
        run();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 2000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        ActivityController<Audio193858> controller = open();
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);

        controller.recreate();
        run();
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
        choose(screen, row, "Track info");
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = Arrays.asList(text(info, R.id.title_text), text(info, R.id.shoutcast_text),
                text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it, so each lookup gets a new one.
        screen.removeDialog(2);
        return texts;
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        StreamServer server = startStreamServer();
        try (InputStream listening = new URL("http://localhost:8089/live").openStream()) {
            listening.read(new byte[100]);
            Audio193858 screen = open().get();
            assertEquals(Arrays.asList("First Tone", "", "A short tone at 440 Hz."), trackInfo(screen, 0));
            assertEquals(Arrays.asList("Remote Tone", "", "A tone downloaded from the stream server."),
                    trackInfo(screen, 2));
            assertEquals(Arrays.asList("Live Stream\n\nLive tone 440 Hz", "Stream is online\nListeners: 1 (1 unique)\n"
                    + "Peak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps", "The stream server's live tone."),
                    trackInfo(screen, 3));
        } finally {
            server.stop();
        }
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
    public void shareSendsTheTrackFromTheMenuAndTheToolbar() {
        Audio193858 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        list(screen).getChildAt(2).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193858/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheRingtoneTheNotificationAndTheAlarmSound() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio193858 screen = open().get();

        choose(screen, 0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        choose(screen, 1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Second Tone", SetRingtoneServiceTest.MediaStoreProvider.recorded.getAsString(MediaStore.MediaColumns.TITLE));
        choose(screen, 0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void nextAndPreviousMoveOnlyThisListWhileTheServicePlaysAnother() {
        Audio193858 screen = open().get();
        Playlist other = new Playlist.PlaylistExpander("Other", "Other").expand(new String[]{"http://localhost:8089/a.wav"},
                new String[]{"A"}, new String[]{""}, new String[]{"remote"}).build();
        service.setPlaylist(other);
        started.clear();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        run();
        assertTrue(list(screen).getChildAt(0).isActivated());
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(started.isEmpty());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio193858 screen = open().get();
        choose(screen, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio193858 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio193858 screen = open().get();
        started.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        run();
        assertEquals(Arrays.asList("EXPAND"), started);
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio193858_PlaylistManager.getStatus(screen));
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        ActivityController<Audio193858> controller = open();
        list(controller.get()).getChildAt(2).performClick();
        run();
        controller.pause().stop().destroy();
        run();

        // A new process: a new player, and no playlist left in the manager's slot.
        Audio193858_PlaylistManager.setPlaylist(null);
        bindTheService();
        started.clear();
        Audio193858 screen = open().get();
        assertEquals("LOAD", started.get(0));
        assertTrue(started.contains("SAVE") && !started.contains("EXPAND"));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertTrue(list(screen).getChildAt(2).isActivated());
    }
}
