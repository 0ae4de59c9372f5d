package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the audio screens' tests share: the device around a screen, as the system and the user act on it. */
final class ScreenTests {

    /**
     * The services a screen starts, run here as the system runs them, with the broadcasts they send,
     * and the user's taps and menu choices, each followed by what it sets off.
     */
    static class Device {
        private final Application app = RuntimeEnvironment.getApplication();
        private final Consumer<Intent> manager;
        /** Takes what is started for SetRingtoneService: by default a new service handles it, as the system's would. */
        Consumer<Intent> ringtones = intent -> Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        /** The last part of each action a service was started with (of its class, for an intent without one), in order. */
        final List<String> started = new ArrayList<>();
        /** The same for the screen's playlist manager alone. */
        final List<String> managerActions = new ArrayList<>();
        private AudioService audio;

        /** The manager handles what is started for any service other than AudioService and SetRingtoneService. */
        Device(Consumer<Intent> manager) {
            this.manager = manager;
        }

        /** Plays every data source as 5 s of audio, runs async tasks at once, and binds a new AudioService as the system would. */
        AudioService bind() {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            audio = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
            return audio;
        }

        /** Starts the screen as the launcher does, and runs what it asks of the services. */
        <T extends Activity> ActivityController<T> open(Class<T> screen) {
            ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
            run();
            return controller;
        }

        /** Hands each intent a screen started to its service, and delivers their answers, until nothing is left. */
        void run() {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
                String name = intent.getComponent().getClassName();
                String action = (intent.getAction() == null ? name : intent.getAction()).replaceAll(".*\\.", "");
                started.add(action);
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, 1);
                }
                else if (name.equals(SetRingtoneService.class.getName())) {
                    ringtones.accept(intent);
                }
                else {
                    managerActions.add(action);
                    manager.accept(intent);
                }
            }
        }

        void tap(View view) {
            view.performClick();
            run();
        }

        void click(Activity screen, int id) {
            tap(screen.findViewById(id));
        }

        /** Taps a row of the laid-out list. */
        void tapRow(Activity screen, int row) {
            tap(list(screen).getChildAt(row));
        }

        /** Picks an item of the toolbar's menu. */
        void menu(AndromoActivity screen, int id) {
            screen.toolbar.getMenu().performIdentifierAction(id, 0);
            run();
        }

        /** Hands the screen an options item of the id, a bare one rather than the toolbar's. */
        void select(Activity screen, int id) {
            screen.onOptionsItemSelected(new RoboMenuItem(id));
            run();
        }

        void clickMenuItem(Activity screen, int id) {
            shadowOf(screen).clickMenuItem(id);
            run();
        }

        /** Long-presses the row and picks the entry of the group from the context menu it builds. */
        void contextMenu(Activity screen, int group, int position) {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            row(screen, position).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == group) {
                    screen.onContextItemSelected(menu.getItem(i));
                }
            }
            run();
        }

        /** Picks a row's context menu item, whose group is the action and whose id the row. */
        void rowMenu(Activity screen, int group, int row) {
            RoboMenuItem item = new RoboMenuItem(row);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
            run();
        }

        /** Long-presses a row of the laid-out list and picks the named entry of the menu dialog it shows. */
        void choose(Activity screen, int row, String entry) {
            list(screen).getChildAt(row).performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
                if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                    shadowOf(menu).clickOnItem(i);
                }
            }
            run();
        }

        /** The track info dialog's visible texts of the ids, each followed by "|"; OK closes it. */
        String trackInfo(Activity screen, int position, int... ids) {
            contextMenu(screen, 6, position);
            Dialog dialog = ShadowDialog.getLatestDialog();
            StringBuilder shown = new StringBuilder();
            for (int id : ids) {
                TextView view = dialog.findViewById(id);
                shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "");
            }
            tap(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
            removeTrackInfo(screen);
            return shown.toString();
        }

        /** Asks for a row's track info afresh from the row menu; gives the dialog shown last. */
        Dialog trackInfoDialog(Activity screen, int position) {
            removeTrackInfo(screen);
            rowMenu(screen, 6, position);
            return ShadowDialog.getLatestDialog();
        }

        /** Asks for a row's track info afresh from its long-press menu; gives the showing dialog's view. */
        View trackInfoView(Activity screen, int row) {
            removeTrackInfo(screen);
            choose(screen, row, "Track info");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            return dialog.getWindow().getDecorView();
        }
    }

    /**
     * Drops the screen's track info dialog. Android prepares a managed dialog at every showDialog,
     * Robolectric only when it creates one, so the next lookup gets a new one.
     */
    static void removeTrackInfo(Activity screen) {
        screen.removeDialog(2);
    }

    /** A row as the list holds it (the screen is tall enough for every row). */
    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's list, laid out on a 480 x 800 screen, a row to a child. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The text of the dialog's view, or null when it does not show. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Gives every asset the artist Band, the album Tones and the year 2017. */
    static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    }

    /** The artist, album and year that a track info dialog shows, each null when hidden. */
    static String tags(Dialog info) {
        return shown(info, R.id.artist_text) + "|" + shown(info, R.id.album_text) + "|" + shown(info, R.id.year_text);
    }

    /** The text the screen sent to share. */
    static String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The stand-in stream host on the port the track arrays name; another worktree's test may hold it a while. */
    static StreamServer serve() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                StreamServer server = new StreamServer(StreamServer.PORT);
                server.start();
                return server;
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Mounted external storage, with the permissions granted. */
    static void mountStorage(String... granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    }

    /** Installs the device's media store. */
    static MediaStoreRows mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    /** The device's media store, which Robolectric lacks: it keeps the rows recorded, numbered from 1. */
    public static class MediaStoreRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** The row recorded under the uri. */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        ContentValues last() {
            return rows.get(rows.size() - 1);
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

    /** The checks the tests of Audio193858, 71 and 73 share, each opening the screen afresh. */
    static final class Fresh {

        static void listShowsTheTracks(Device device, Class<? extends Activity> type) {
            Activity screen = device.open(type).get();
            assertEquals(4, list(screen).getAdapter().getItemCount());
            assertEquals("First Tone", text(list(screen).getChildAt(0), R.id.row_title));
            assertEquals("The stream server's live tone.", text(list(screen).getChildAt(3), R.id.row_description));
        }

        static void tappedTrackPlaysThroughTheService(Device device, Class<? extends Activity> type) {
            Activity screen = device.open(type).get();
            device.tapRow(screen, 1);
            assertTrue(device.audio.isPlaying());
            assertEquals("Second Tone", device.audio.getNowPlayingText());
            assertEquals("Second Tone", text(screen, R.id.track_title));
            assertTrue(list(screen).getChildAt(1).isActivated());
        }

        static void playPauseStopNextAndPrevious(Device device, Class<? extends Activity> type) {
            AudioService service = device.audio;
            Activity screen = device.open(type).get();
            device.click(screen, R.id.play);
            assertEquals("First Tone", service.getNowPlayingText());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            device.click(screen, R.id.next);
            assertEquals("Second Tone", service.getNowPlayingText());
            device.click(screen, R.id.prev);
            assertEquals("First Tone", service.getNowPlayingText());

            device.click(screen, R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            device.clickMenuItem(screen, R.id.stop);
            assertTrue(service.isStopped());
            assertEquals("", text(screen, R.id.track_title));
        }

        static <T extends AndromoActivity> void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation(Device device, Class<T> type) {
            AudioService service = device.audio;
            ActivityController<T> controller = device.open(type);
            device.click(controller.get(), R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            device.click(controller.get(), R.id.indicator_repeat);
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            device.clickMenuItem(controller.get(), R.id.repeat_mode_all);

            controller.recreate();
            device.run();
            T screen = controller.get();
            Menu menu = screen.toolbar.getMenu();
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

            device.clickMenuItem(screen, R.id.shuffle_mode_off);
            assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        }

        static void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream(Device device, Class<? extends Activity> type) throws Exception {
            StreamServer server = serve();
            try (InputStream listening = new URL("http://localhost:" + StreamServer.PORT + "/live").openStream()) {
                listening.read(new byte[100]);
                Activity screen = device.open(type).get();
                View info = device.trackInfoView(screen, 0);
                assertEquals("First Tone", text(info, R.id.title_text));
                assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

                info = device.trackInfoView(screen, 2);
                assertEquals("Remote Tone", text(info, R.id.title_text));
                assertEquals("A tone downloaded from the stream server.", text(info, R.id.description_text));

                info = device.trackInfoView(screen, 3);
                assertEquals("Live Stream\n\nLive tone 440 Hz", text(info, R.id.title_text));
                assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                        + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
            } finally {
                server.stop();
            }
        }

        static void trackInfoOfAnAssetShowsItsTags(Device device, Class<? extends Activity> type) {
            tagAssets();
            device.trackInfoView(device.open(type).get(), 0);
            assertEquals("Band|Tones|2017", tags(ShadowDialog.getLatestDialog()));
        }

        /** Shares from the menu, then a row's entry, then the menu again while the row's remote file plays. */
        static void shareSendsTheTrackFromTheMenuAndTheRow(Device device, Class<? extends Activity> type, String remote) {
            Activity screen = device.open(type).get();
            device.clickMenuItem(screen, R.id.share);
            assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            device.choose(screen, 0, "Share");
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

            device.tapRow(screen, 2);
            device.clickMenuItem(screen, R.id.share);
            assertEquals("Listening to Remote Tone " + remote,
                    shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }

        static void setsTheRingtoneTheNotificationAndTheAlarmSound(Device device, Class<? extends Activity> type) {
            MediaStoreRows store = mediaStore();
            mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = device.open(type).get();

            device.choose(screen, 0, "Set as ringtone");
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
            device.choose(screen, 1, "Set as notification sound");
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
            assertEquals("Second Tone", store.last().getAsString(MediaStore.MediaColumns.TITLE));
            device.choose(screen, 0, "Set as alarm sound");
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
        }

        static void goToCurrentTrackSaysThereIsNone(Device device, Class<? extends Activity> type) {
            Activity screen = device.open(type).get();
            device.clickMenuItem(screen, R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }

        /** Refreshes while the second track plays; status reads the screen's saved playlist status. */
        static void refreshExpandsTheListAgain(Device device, Class<? extends AndromoActivity> type,
                Function<ContextWrapper, PlaylistStatus> status) {
            AndromoActivity screen = device.open(type).get();
            device.tapRow(screen, 1);
            device.started.clear();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
            device.run();
            assertEquals(Arrays.asList("EXPAND"), device.started);
            assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
            assertEquals(PlaylistStatus.SAVED, status.apply(screen));
            assertTrue(list(screen).getChildAt(1).isActivated());
            assertFalse(list(screen).getChildAt(0).isActivated());
        }

        /** Plays the remote file, stops the app, and starts it again: forget empties the manager's playlist slot. */
        static <T extends Activity> void listComesBackFromTheSavedPlaylistAfterARestart(Device device, Class<T> type, Runnable forget) {
            ActivityController<T> controller = device.open(type);
            device.tapRow(controller.get(), 2);
            controller.pause().stop().destroy();
            device.run();

            // A new process: a new player, and no playlist left in the manager's slot.
            forget.run();
            device.bind();
            device.started.clear();
            T screen = device.open(type).get();
            assertTrue(device.started.contains("LOAD"));
            assertFalse(device.started.contains("EXPAND"));
            assertEquals(4, list(screen).getAdapter().getItemCount());
            assertTrue(list(screen).getChildAt(2).isActivated());
        }
    }

    /** The checks the tests of Audio193866 and 74 share, on the screen opened before each test. */
    static final class Opened {

        /** status reads the screen's saved playlist status. */
        static void listShowsTheTracksExpandedAndSavedOnFirstStart(Device device, AndromoActivity screen, String title,
                Function<ContextWrapper, PlaylistStatus> status) {
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            assertEquals(4, list.getAdapter().getItemCount());
            assertEquals("Remote Tone", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
            assertEquals(title, screen.getSupportActionBar().getTitle());
            assertEquals(Arrays.asList("LOAD", "EXPAND"), device.managerActions);
            assertEquals(PlaylistStatus.SAVED, status.apply(device.app));
        }

        static void aTappedTrackPlaysThroughTheService(Device device, Activity screen) {
            AudioService service = device.audio;
            device.tap(row(screen, 1));
            assertEquals("Second Tone", service.getCurrentItem().title);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
            assertEquals("Second Tone", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertTrue(row(screen, 1).isActivated());
        }

        static void playPauseNextPreviousAndStop(Device device, Activity screen) {
            AudioService service = device.audio;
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

        /** Plays the first track and seeks it to 2 s; gives the seek bar (Audio193861's test goes on with it). */
        static SeekBar seekBarFollowsAndSeeksTheTrack(Device device, Activity screen) {
            device.tap(row(screen, 0));
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertTrue(seekBar.isEnabled());
            assertEquals(5000, seekBar.getMax());
            assertEquals("0:05", text(screen, R.id.time_total));

            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            device.run();
            assertEquals(2000, device.audio.getCurrentPosition());
            assertEquals("0:02", text(screen, R.id.time_current));
            return seekBar;
        }

        static void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation(Device device,
                ActivityController<? extends AndromoActivity> controller) {
            AudioService service = device.audio;
            AndromoActivity screen = controller.get();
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

        static void shareSendsTheTrackPlayingWithItsLink(Device device, Activity screen, String remote) {
            device.select(screen, R.id.share);
            assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            device.tap(row(screen, 2));
            device.select(screen, R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to Remote Tone " + remote, share.getStringExtra(Intent.EXTRA_TEXT));

            device.rowMenu(screen, 4, 0);
            assertEquals("Listening to First Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }

        /** ringtoneIntents gets what the screen starts for SetRingtoneService. */
        static void setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream(Device device, Activity screen,
                List<Intent> ringtoneIntents) {
            MediaStoreRows store = mediaStore();
            mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            for (int group = 1; group <= 3; group++) {
                device.rowMenu(screen, group, 1);
                Intent intent = ringtoneIntents.get(group - 1);
                assertEquals(types[group - 1], intent.getIntExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", -1));
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, types[group - 1]));
            }
            assertEquals("Second Tone", store.last().getAsString("title"));

            device.rowMenu(screen, 3, 3);
            assertEquals(3, ringtoneIntents.size());
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        }

        /** status reads the screen's saved playlist status. */
        static void refreshExpandsTheListAgain(Device device, AndromoActivity screen, Function<ContextWrapper, PlaylistStatus> status) {
            device.managerActions.clear();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
            assertNotNull(refresh.getActionView());
            device.run();
            assertEquals(Arrays.asList("EXPAND"), device.managerActions);
            assertEquals(PlaylistStatus.SAVED, status.apply(device.app));
            assertNull(refresh.getActionView());
            assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }

        /** Plays the remote file, stops the app, and starts it again: forget empties the manager's playlist slot. */
        static <T extends Activity> void theListComesBackFromTheSavedPlaylistAfterARestart(Device device,
                ActivityController<T> controller, Class<T> type, Runnable forget) {
            device.tap(row(controller.get(), 2));
            controller.pause().stop().destroy();
            device.run();
            device.managerActions.clear();
            forget.run();

            T screen = device.open(type).get();
            assertEquals("LOAD", device.managerActions.get(0));
            assertFalse(device.managerActions.contains("EXPAND"));
            assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertTrue(row(screen, 2).isActivated());
        }
    }

    /** The checks and runs the tests of Audio193855 and 61 share, on the screen opened before each test. */
    static final class Toolbar {

        static void tappedTrackPlaysThroughTheService(Device device, Activity screen) {
            AudioService service = device.audio;
            device.tap(row(screen, 1));
            assertEquals("Second Tone", service.getCurrentItem().title);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
            assertEquals("Second Tone", text(screen, R.id.track_title));
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertTrue(row(screen, 1).isActivated());
        }

        static void shareSendsTheTrack(Device device, AndromoActivity screen, String remote) {
            device.contextMenu(screen, 4, 0);
            assertEquals("Listening to First Tone", sharedText(screen));
            device.tap(row(screen, 2));
            device.menu(screen, R.id.share);
            assertEquals("Listening to Remote Tone " + remote, sharedText(screen));
        }

        /** Sets the first three rows as ringtone, notification and alarm sound, the stream server up for the remote file. */
        static void setTheSounds(Device device, Activity screen) throws Exception {
            mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            StreamServer server = serve();
            try {
                device.contextMenu(screen, 1, 0);
                device.contextMenu(screen, 2, 1);
                device.contextMenu(screen, 3, 2);
            } finally {
                server.stop();
            }
        }

        /** Sets the first row as notification sound, allowing first the settings' write, then storage, as the screen asks. */
        static void allowWritingSettingsThenStorage(Device device, Activity screen) {
            Application app = device.app;
            AppOpsManager ops = app.getSystemService(AppOpsManager.class);
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            device.contextMenu(screen, 2, 0);
            device.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            device.run();
        }
    }
}
