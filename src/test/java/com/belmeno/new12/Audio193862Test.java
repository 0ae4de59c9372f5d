package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class Audio193862Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio193862_PlaylistManager manager;
    private ActivityController<Audio193862> controller;
    private Audio193862 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio193862_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audio193862_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        start();
    }

    @After
    public void tearDown() {
        Audio193862_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen as the launcher does, and runs the services it starts. */
    private void start() {
        controller = Robolectric.buildActivity(Audio193862.class).setup();
        screen = controller.get();
        run();
    }

    /** Hands each started intent to its service, until all is quiet. */
    private void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio193862_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
            else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        }
    }

    private View row(int position) {
        screen.recyclerView.measure(0, 0);
        screen.recyclerView.layout(0, 0, 480, 800);
        return screen.recyclerView.getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** A choice from a row's long-press menu: the group is the action, the item id the row. */
    private void rowMenu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String playing() {
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        return service.getNowPlayingText();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("First Tone", text(row(0), R.id.row_title));
        assertEquals("The stream server's live tone.", text(row(3), R.id.row_description));
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        row(2).performClick();
        run();
        assertEquals("Remote Tone", playing());
        assertEquals("Remote Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(2).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPlayPauseStopNextAndPrevious() {
        click(R.id.play);
        assertEquals("First Tone", playing());
        click(R.id.next);
        assertEquals("Second Tone", playing());
        click(R.id.prev);
        assertEquals("First Tone", playing());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
    }

    @Test
    public void seekBarFollowsAndMovesThePlayer() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, service.player.getCurrentPosition());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRecreation() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        controller.recreate();
        screen = controller.get();
        run();
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheLiveStream() throws Exception {
        assertEquals("First Tone", trackInfo(0, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", trackInfo(0, R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone downloaded from the stream server.", trackInfo(2, R.id.description_text));

        StreamServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StreamServer(StreamServer.PORT);
            } catch (BindException e) {
                // another checkout's tests may hold the port for a moment
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.start();
        try (InputStream listening = new URL("http://localhost:" + StreamServer.PORT + "/live").openStream()) {
            listening.read(new byte[100]);
            assertEquals("Live Stream\n\nLive tone 440 Hz", trackInfo(3, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                    trackInfo(3, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    private String trackInfo(int position, int id) {
        rowMenu(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = text(dialog.getWindow().getDecorView(), id);
        // Robolectric prepares a managed dialog only when it makes it, so the next one is made anew.
        dialog.dismiss();
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheTappedRow() {
        menu(R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193862/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(4, 3);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Stream http://localhost:8089/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The device's media store, which Robolectric lacks; it takes every record. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) ? 3 : 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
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

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(1, 0);
        rowMenu(2, 0);
        rowMenu(3, 1);
        assertEquals("content://media/external/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals("content://media/external/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals("content://media/external/audio/media/3", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());

        rowMenu(1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainAndKeepsTheCurrentTrack() {
        row(1).performClick();
        run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        run();
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Second Tone", playing());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        row(3).performClick();
        run();
        controller.pause().stop();
        run();
        shadowOf(app).clearBroadcastIntents();
        controller.restart().resume();
        run();
        assertTrue(loaded());

        controller.pause().stop().destroy();
        run();
        Audio193862_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).clearBroadcastIntents();
        start();
        assertTrue(loaded());
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertTrue(row(3).isActivated());
    }

    private boolean loaded() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().endsWith("PLAYLIST_LOADED"));
    }
}
