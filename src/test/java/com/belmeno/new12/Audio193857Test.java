package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio193857Test {

    private static final String MANAGER = "com.belmeno.new12.Audio193857.PlaylistManager.action.";

    /** The device's media store, which Robolectric lacks: it numbers what is recorded. */
    public static class MediaStoreProvider extends ContentProvider {
        private int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio193857_PlaylistManager manager = Robolectric.buildService(Audio193857_PlaylistManager.class).create().get();
    private final List<String> handled = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio193857> controller;
    private Audio193857 screen;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        start();
    }

    /** Starts the screen as the launcher does, and runs what it asks of the services. */
    private void start() {
        controller = Robolectric.buildActivity(Audio193857.class).setup();
        screen = controller.get();
        run();
    }

    /** Hands each intent the screen started to its service, until none is left. */
    private void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (target.equals(Audio193857_PlaylistManager.class.getName())) {
                handled.add(intent.getAction());
                manager.onHandleIntent(intent);
            }
            else {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = screen.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private Menu menu() {
        return screen.toolbar.getMenu();
    }

    private void choose(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /** Picks a row's context menu item, whose group is the action and whose id the position. */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), handled);
        for (int i = 0; i < 4; i++) {
            assertEquals(app.getResources().getStringArray(R.array.Audio193857_track_titles)[i], text(row(i), R.id.row_title));
        }
        assertEquals("A short tone at 440 Hz.", text(row(0), R.id.row_description));
    }

    @Test
    public void aTappedTrackPlaysThroughAudioService() {
        row(1).performClick();
        run();
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertTrue(row(1).isActivated());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        click(R.id.play);
        assertEquals("First Tone", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Second Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("First Tone", service.getCurrentItem().title);
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        choose(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarAndTimesFollowTheTrack() {
        row(0).performClick();
        run();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        // While it plays, the bar and the time move on each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(bar.getProgress() > 2000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        screen = controller.get();
        run();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoForAssetRemoteFileAndLiveStream() throws Exception {
        Dialog asset = info(0);
        assertEquals("First Tone", text(asset, R.id.title_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Remote Tone", text(info(2), R.id.title_text));
        StreamServer server = serve();
        try {
            Dialog live = info(3);
            assertEquals("Live Stream\n\nLive tone 440 Hz", text(live, R.id.title_text));
            assertTrue(text(live, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
        }
        finally {
            server.stop();
        }
        // A failed lookup still closes the progress dialog, and the title shows alone.
        assertEquals("Live Stream", text(info(3), R.id.title_text));
    }

    /** Asks for a row's track info: the progress dialog goes, and the info dialog shows the track. */
    private Dialog info(int position) {
        choose(6, position);
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(app.getResources().getStringArray(R.array.Audio193857_track_descriptions)[position], text(dialog, R.id.description_text));
        // Robolectric prepares a managed dialog only when it makes it, so the next request makes a new one.
        screen.removeDialog(2);
        return dialog;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Starts the stream stand-in on the tracks' port, which another run may hold for a moment. */
    private static StreamServer serve() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                StreamServer server = new StreamServer(StreamServer.PORT);
                server.start();
                return server;
            }
            catch (IOException busy) {
                if (attempt == 50) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void shareFromTheRowAndFromTheMenu() {
        choose(4, 2);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193857/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        run();
        choose(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        choose(1, 0);
        choose(2, 1);
        choose(3, 0);
        assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/2"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Uri.parse("content://media/external/audio/media/3"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        choose(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrack() {
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        handled.clear();
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        run();
        assertEquals(Arrays.asList(MANAGER + "EXPAND"), handled);
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals("Live Stream", text(row(3), R.id.row_title));
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        controller.pause().stop().destroy();
        handled.clear();
        start();
        assertEquals(Arrays.asList(MANAGER + "SAVE", MANAGER + "LOAD", MANAGER + "SAVE"), handled);
        assertEquals(PlaylistStatus.SAVED, Audio193857_PlaylistManager.getStatus(app));
        assertEquals("Remote Tone", text(row(2), R.id.row_title));
    }
}
