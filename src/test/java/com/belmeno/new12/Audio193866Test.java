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
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio193866Test {
    private static final String MANAGER = "com.belmeno.new12.Audio193866.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio193866_PlaylistManager manager = Robolectric.buildService(Audio193866_PlaylistManager.class).create().get();
    private final List<String> managerActions = new ArrayList<>();
    private final List<Intent> ringtoneIntents = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio193866> controller;
    private Audio193866 screen;

    @Before
    public void startAsTheLauncherDoes() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio193866_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio193866.class).setup();
        pump();
    }

    /** Hands each service intent the screen started to its service, as the system would, and delivers the broadcasts. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String target = intent.getComponent().getClassName();
            if (target.equals(Audio193866_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(MANAGER.length()));
                manager.onHandleIntent(intent);
            } else if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                ringtoneIntents.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen = controller.get();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        view(id).performClick();
        pump();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    private void contextMenu(int group, int position) {
        screen.onContextItemSelected(new RoboMenu(app).add(group, position, 0, ""));
        pump();
    }

    private Dialog trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        contextMenu(6, position);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheTracksExpandedAndSavedOnFirstStart() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote Tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Audio 193866", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio193866_PlaylistManager.getStatus(app));
    }

    @Test
    public void aTappedTrackPlaysThroughTheService() {
        row(1).performClick();
        pump();
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        click(R.id.play);
        assertEquals("First Tone", service.getNowPlayingText());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Second Tone", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));

        // Next and previous move only the list's cursor while the service plays another list
        service.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarFollowsAndSeeksTheTrack() {
        row(0).performClick();
        pump();
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        controller.recreate();
        pump();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = screen.toolbar.getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTitleAndDescription() {
        Dialog info = trackInfo(0);
        assertEquals("First Tone", dialogText(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", dialogText(info, R.id.description_text));
        assertNull(dialogText(info, R.id.shoutcast_text));

        info = trackInfo(2);
        assertEquals("Remote Tone", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));

        // A file that cannot be read gives a message instead
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/Audio193866/remote.wav"), new IllegalArgumentException());
        trackInfo(2);
        assertEquals("Unable to read the file", ShadowToast.getTextOfLatestToast());
    }

    /** The stream server on the port of the track arrays; another test run may hold it for a while. */
    private static StreamServer startServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                StreamServer server = new StreamServer(8089);
                server.start();
                return server;
            } catch (java.net.BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatusAndABadStreamIsNotAskedAgain() throws Exception {
        StreamServer server = startServer();
        Dialog info = trackInfo(3);
        server.stop();
        assertEquals("Live Stream\n\nLive tone 440 Hz", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));

        info = trackInfo(3);
        assertEquals("Live Stream", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));

        // The failed stream is remembered and not asked again
        server = startServer();
        info = trackInfo(3);
        server.stop();
        assertEquals("Live Stream", dialogText(info, R.id.title_text));
    }

    @Test
    public void shareSendsTheTrackPlayingWithItsLink() {
        menu(R.id.share);
        assertEquals("Listening to New12", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        pump();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Tone http://localhost:8089/Audio193866/remote.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(4, 0);
        assertEquals("Listening to First Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmButNotTheLiveStream() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            contextMenu(group, 1);
            Intent intent = ringtoneIntents.get(group - 1);
            assertEquals(types[group - 1], intent.getIntExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", -1));
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
        assertEquals("Second Tone", SetRingtoneServiceTest.MediaStoreProvider.recorded.getAsString("title"));

        contextMenu(3, 3);
        assertEquals(3, ringtoneIntents.size());
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        managerActions.clear();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        pump();
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio193866_PlaylistManager.getStatus(app));
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theListComesBackFromTheSavedPlaylistAfterARestart() {
        row(2).performClick();
        pump();
        controller.pause().stop().destroy();
        pump();
        managerActions.clear();
        Audio193866_PlaylistManager.setCurrentPlaylist(null);

        controller = Robolectric.buildActivity(Audio193866.class).setup();
        pump();
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(row(2).isActivated());
    }
}
