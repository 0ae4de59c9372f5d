/*
 * Robolectric tests that drive AudioService and SoundboardService by handing action intents
 * straight to onStartCommand, then check the shadow MediaPlayer's state, the STATE_CHANGED
 * broadcasts, the audio focus request and the foreground notification. setUp installs a media info
 * provider and builds a three-track playlist. start creates a service and gives it that playlist,
 * which the tests then read and change directly. send delivers one action and drains the main
 * looper, so work the service posts has finished before the next assertion. states replays the
 * broadcast state strings in the order they were sent.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration and no preparation delay, so an
        // asynchronous prepare completes once send idles the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Three tracks at indexes 0..2, titled A, B and Live, with empty descriptions; the last is
        // typed "live" and the others "remote".
        playlist = new Playlist.PlaylistExpander("Tones", "Tones").expand(
                new String[]{"http://localhost:8089/a.wav", "http://localhost:8089/b.wav", "http://localhost:8089/live"},
                new String[]{"A", "B", "Live"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "live"}).build();
    }

    /**
     * The tests later change this same playlist (cursor, repeat and shuffle modes) and assert its
     * playbackState, expecting the service to follow it.
     */
    private <T extends AudioService> T start(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * An index of -2 means no TRACK_INDEX extra is added; -1 and every other value are sent as the
     * extra. The looper idle runs posted preparation and state broadcasts before send returns.
     */
    private static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (index != -2) {
            intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only STATE_CHANGED broadcasts from everything the application has sent, in send order,
     * and collects their STATE extra.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.belmeno.new12.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsATrackPausesResumesAndStops() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 1);
        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(STARTED, player.getState());
        assertEquals("B", service.getNowPlayingText());
        // The service requests audio focus with a GAIN hint, and the test keeps the request so it
        // can call its listener directly later.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        assertEquals("B (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        send(service, service.getPauseAction(), -2);
        assertEquals(PAUSED, player.getState());
        // The most recent broadcast after Pause must carry the current item, here track B.
        Intent paused = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("B", paused.<AudioItem>getParcelableExtra("com.belmeno.new12.extra.CURRENT_ITEM").title);

        // The Play button sends the cursor and resumes the same player; losing focus pauses it.
        send(service, service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(STARTED, player.getState());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PAUSED, player.getState());

        // A tapped row plays its track again from the start, in a new player.
        service.setResumePlayback(false);
        send(service, service.getPlayAction(), 1);
        // With resume turned off, Play releases the old player (END) and replaces service.player,
        // so the shadow is fetched again for the Stop check.
        assertEquals(END, player.getState());
        player = shadowOf(service.player);

        send(service, service.getStopAction(), -2);
        assertEquals(END, player.getState());
        assertEquals("No track", service.getNowPlayingText());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Trace: Preparing and Playing for the first start, Paused, Playing on resume with no
        // Preparing because the player is reused, Paused on focus loss, Preparing and Playing for
        // the new player, then Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing", "Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackFromStartingOncePrepared() {
        // A negative delay leaves the player preparing until the test prepares it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, -1));
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 1);
        send(service, service.getPauseAction(), -2);
        // Completing the preparation after Pause leaves the player PREPARED rather than STARTED,
        // and no Playing state is broadcast.
        shadowOf(service.player).invokePreparedListener();
        assertEquals(PREPARED, shadowOf(service.player).getState());
        assertEquals(Arrays.asList("Preparing", "Paused"), states());
        assertTrue(service.isPaused());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        AudioService service = start(AudioService.class);
        // With ALL_TRACKS, Next from the last index (2) wraps to A at 0, and Previous from 0 wraps
        // back to the live track at 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        send(service, service.getNextAction(), -2);
        assertEquals("A", service.getCurrentItem().title);
        send(service, service.getPreviousAction(), -2);
        assertEquals(DataSource.toDataSource("http://localhost:8089/live"), shadowOf(service.player).getDataSource());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, Next from the last track stops the service instead of wrapping.
        send(service, service.getNextAction(), -2);
        assertTrue(service.isStopped());

        // Without a cursor Play starts the shuffled order; next plays each track once, then stops.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(-1);
        send(service, service.getPlayAction(), -2);
        Set<Integer> played = new HashSet<>();
        // Each pass records the cursor and then sends Next. The loop ends once the service stops
        // playing, and the set must then hold all three indexes.
        while (service.isPlaying()) {
            assertEquals(STARTED, shadowOf(service.player).getState());
            played.add(playlist.getCurrentIndex());
            send(service, service.getNextAction(), -2);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 1);
        // Simulates the end of track B; the looper idle lets the service start the next track,
        // moving the cursor from 1 to 2 under the playlist's default repeat mode.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(STARTED, shadowOf(service.player).getState());

        // With ONE_TRACK, completion replays the same Live track rather than moving on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live", service.getCurrentItem().title);
        assertEquals(STARTED, shadowOf(service.player).getState());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF at the last track, completion releases the player to null and stops, without a
        // looper idle.
        shadowOf(service.player).invokeCompletionListener();
        assertNull(service.player);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardReplaysFromZeroAndPausesOrPlaysOnlyWhenItShould() {
        SoundboardService service = start(SoundboardService.class);
        // SoundboardService uses its own action strings, and PLAY takes a track index extra.
        send(service, "com.belmeno.new12.soundboard.action.PLAY", 0);
        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(STARTED, player.getState());
        // Replaying the same index while at 2000 ms seeks back to 0 in the same player instead of
        // creating a new one.
        player.setCurrentPosition(2000);
        send(service, "com.belmeno.new12.soundboard.action.PLAY", 0);
        assertEquals(0, player.getCurrentPositionRaw());
        assertSame(player, shadowOf(service.player));

        // PLAY_IF_PAUSED while playing and the second PAUSE_IF_PLAYING have no effect and send no
        // state broadcast, as the expected list below shows.
        send(service, "com.belmeno.new12.soundboard.action.PLAY_IF_PAUSED", -2);
        send(service, "com.belmeno.new12.soundboard.action.PAUSE_IF_PLAYING", -2);
        send(service, "com.belmeno.new12.soundboard.action.PAUSE_IF_PLAYING", -2);
        assertEquals(PAUSED, player.getState());
        send(service, "com.belmeno.new12.soundboard.action.PLAY_IF_PAUSED", -2);
        assertEquals(STARTED, player.getState());
        send(service, "com.belmeno.new12.soundboard.action.STOP", -2);
        // Once stopped, PLAY_IF_PAUSED does not create a player.
        send(service, "com.belmeno.new12.soundboard.action.PLAY_IF_PAUSED", -2);
        assertNull(service.player);
        // Preparing and Playing for the first PLAY, Playing again for the replay, then Paused,
        // Playing and Stopped for the conditional actions and STOP.
        assertEquals(Arrays.asList("Preparing", "Playing", "Playing", "Paused", "Playing", "Stopped"), states());
    }
}
