package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

/** Audio193861 as the launcher opens it; the services it starts are run here as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio193861Test {
    private static final String REMOTE = "http://localhost:8089/Audio193861/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerActions = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio193861> controller;
    private Audio193861 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
    }

    /** A fresh service, bound as the system binds it, and the screen as the launcher starts it. */
    private void open() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio193861.class).setup();
        screen = controller.get();
        run();
    }

    /** Hands each intent the screen started to its service, until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio193861_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().replaceAll(".*\\.", ""));
                Robolectric.buildService(Audio193861_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void tap(View view) {
        view.performClick();
        run();
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        screen.toolbar.getMenu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the row and picks its menu entry of the group. */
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

    /** The track info dialog's visible texts, each followed by "|"; OK closes it. */
    private String trackInfo(int position) {
        contextMenu(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "");
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every show, Robolectric only when it creates one.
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
        assertEquals("Audio 193861", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Remote Tone", "Live Stream"),
                Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));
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
        tap(R.id.play);
        assertEquals("First Tone", service.getCurrentItem().title);
        ShadowMediaPlayer player = shadowOf(service.player);
        tap(R.id.pause);
        assertEquals(PAUSED, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals(STARTED, player.getState());

        tap(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("First Tone", service.getCurrentItem().title);
        assertEquals(STARTED, shadowOf(service.player).getState());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndThePausedTimeBlinks() {
        tap(row(0));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(bar.getProgress() > 3000);

        tap(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptWhenRecreated() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        screen = controller.get();
        run();
        screen.onPrepareOptionsMenu(screen.toolbar.getMenu());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        menu(R.id.shuffle_mode_off);
        tap(R.id.indicator_repeat);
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
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[i], tags[i]);
        }
        assertEquals("Tone One|Band|Tones|2017|", trackInfo(0));

        // A file whose tags can't be read shows the track's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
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
    public void shareSendsTheTrack() {
        contextMenu(4, 0);
        assertEquals("Listening to First Tone", sharedText());
        tap(row(2));
        menu(R.id.share);
        assertEquals("Listening to Remote Tone " + REMOTE, sharedText());
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The device's media store, which Robolectric lacks: it numbers and keeps the sounds recorded. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> sounds = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            sounds.add(values);
            return ContentUris.withAppendedId(uri, sounds.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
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
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setsTheDefaultRingtoneNotificationAndAlarmSounds() throws Exception {
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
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
        String[] titles = {"First Tone", "Second Tone", "Remote Tone"};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], store.sounds.get(i).getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(store.sounds.get(i).getAsBoolean(kinds[i]));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }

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
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        screen.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        run();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
        assertNull(refresh.getActionView());
        assertEquals("Live Stream", rowTitle(3));
    }

    @Test
    public void listComesBackFromTheSavedPlaylistAfterARestart() {
        tap(row(2));
        controller.pause().stop().destroy();
        run();
        managerActions.clear();

        open();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals("Remote Tone", rowTitle(2));
        assertTrue(row(2).isActivated());
    }

    @Test
    public void cancellingALookupShowsNoTrackInfo() {
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        contextMenu(6, 2);
        ShadowDialog.getLatestDialog().cancel();
        run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingASoundAsksToWriteSettingsThenForStorage() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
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
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
