package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen as the launcher starts it, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio193855Test {
    private static final String REMOTE = "http://localhost:8089/Audio193855/remote.wav";

    /** The device's media store, whose Robolectric stand-in refuses to delete absent rows: it keeps what is recorded. */
    public static class MediaStoreRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaStoreRows media = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    private final List<String> managerActions = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio193855> controller;
    private Audio193855 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startService();
        start();
    }

    private void startService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio193855.class).setup();
        screen = controller.get();
        run();
    }

    /** Delivers what the screen asked of the services, and their answers, until nothing is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio193855_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().replaceAll(".*\\.", ""));
                Robolectric.buildService(Audio193855_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        view.performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        return screen.toolbar.getMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the row and picks the menu entry of the group. */
    private void contextMenu(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        run();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog's visible title, stream and description texts; OK closes it. */
    private String trackInfo(int position) {
        contextMenu(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "");
        }
        tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        // Robolectric prepares a managed dialog only when it creates it; Android does at every showDialog.
        screen.removeDialog(2);
        return shown.toString();
    }

    /** The stand-in stream host on the port the track arrays name; another worktree's test may hold it a moment. */
    private static StreamServer serve() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                StreamServer server = new StreamServer(StreamServer.PORT);
                server.start();
                return server;
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("Audio 193855", screen.getSupportActionBar().getTitle());
        String[] titles = {"First Tone", "Second Tone", "Remote Tone", "Live Stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText());
        }
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
    }

    @Test
    public void tappedTrackPlaysThroughTheService() {
        tap(row(1));
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(STARTED, shadowOf(service.player).getState());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        tap(row(0));
        ShadowMediaPlayer player = shadowOf(service.player);
        tap(screen.findViewById(R.id.pause));
        assertEquals(PAUSED, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.play));
        assertEquals(STARTED, player.getState());

        tap(screen.findViewById(R.id.next));
        assertEquals("Second Tone", text(R.id.track_title));
        tap(screen.findViewById(R.id.prev));
        assertEquals("First Tone", service.getCurrentItem().title);
        assertEquals(STARTED, shadowOf(service.player).getState());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousOnlyMoveTheListWhileTheServicePlaysAnotherScreen() {
        service.setPlaylist(new Playlist.PlaylistExpander("Other", "Other").expand(new String[]{"a.wav"},
                new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build());
        tap(screen.findViewById(R.id.next));
        tap(screen.findViewById(R.id.next));
        assertTrue(row(1).isActivated());
        tap(screen.findViewById(R.id.prev));
        assertTrue(row(0).isActivated());
        assertNull(service.player);
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndThePausedTimeBlinks() {
        tap(row(0));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(2000, bar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:03", text(R.id.time_current));

        tap(screen.findViewById(R.id.pause));
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        tap(screen.findViewById(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptWhenRecreated() {
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        screen = controller.get();
        run();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
        assertEquals("First Tone|A short tone at 440 Hz.|", trackInfo(0));
        assertEquals("Remote Tone|A tone downloaded from the stream server.|", trackInfo(2));

        StreamServer server = serve();
        try (InputStream listening = new URL("http://localhost:8089/live").openStream()) {
            listening.read(new byte[100]);
            assertEquals("Live Stream\n\nLive tone 440 Hz|Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Max listeners: 32\nBitrate: 64 kbps|The stream server's live tone.|", trackInfo(3));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableFileShowsAnAlert() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        contextMenu(6, 2);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The track's file was not found", ((TextView) alert.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void shareSendsTheTrack() {
        contextMenu(4, 0);
        assertEquals("Listening to First Tone", sharedText());
        tap(row(2));
        menu(R.id.share);
        assertEquals("Listening to Remote Tone " + REMOTE, sharedText());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StreamServer server = serve();
        try {
            contextMenu(1, 0);
            contextMenu(2, 1);
            contextMenu(3, 2);
        } finally {
            server.stop();
        }
        assertSound(RingtoneManager.TYPE_RINGTONE, "First Tone", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Second Tone", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSound(RingtoneManager.TYPE_ALARM, "Remote Tone", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** The default sound of the type is the copied track, recorded as that kind of sound. */
    private void assertSound(int type, String title, String kind) {
        ContentValues row = media.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(kind));
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 44);
    }

    @Test
    public void settingASoundAsksForBothPermissionsFirstAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(2, 0);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "First Tone", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        contextMenu(1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinner() {
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        run();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
        assertNull(refresh.getActionView());
        assertEquals("Live Stream", ((TextView) row(3).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        tap(row(2));
        controller.pause().stop().destroy();
        run();
        managerActions.clear();

        startService();
        start();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals("Remote Tone", ((TextView) row(2).findViewById(R.id.row_title)).getText());
        assertTrue(row(2).isActivated());
    }
}
