/*
 * Runs the soundboard as a started service built on AudioService, turning each incoming intent
 * action into a playback call. Most progress and playback callbacks are empty here. Status is
 * reported from onPrepared, which marks playback as playing, updates the notification text and
 * broadcasts the state. Playing a sound while one is already playing first rewinds the current
 * player to the start, then hands over to the base playback logic.
 */
package com.belmeno.new12;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final String ACTION_PLAY = "com.belmeno.new12.soundboard.action.PLAY";
    private static final String ACTION_URL = "com.belmeno.new12.soundboard.action.URL";
    private static final String ACTION_PAUSE = "com.belmeno.new12.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.belmeno.new12.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.belmeno.new12.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.belmeno.new12.soundboard.action.REWIND";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.belmeno.new12.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.belmeno.new12.soundboard.action.PLAY_IF_PAUSED";

    @Override
    final int getType() { return 1; }
    @Override
    final int getPriority() { return 2; }

    @Override
    protected final void onStatusChanged(String status) {}

    @Override
    public final String getPlayAction() { return ACTION_PLAY; }
    @Override
    public final String getPauseAction() { return ACTION_PAUSE; }
    @Override
    public final String getStopAction() { return ACTION_STOP; }
    @Override
    public final String getSkipAction() { return ACTION_SKIP; }
    @Override
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    protected final void onProgress(String url, long progress) {}

    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onPlaybackStopped() {}
    @Override
    protected final void onPlaybackCompleted() {}
    @Override
    protected final void onPlaybackResumed() {}


    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);

        // The notification shows the title followed by the playing label in parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        broadcastState();
    }

    @Override
    final void ensureAudioFocus() {
        // Focus is requested only when it is not already held. If the helper is absent or the
        // request is refused, focusState stays unchanged, so the next call tries again.
        if (focusState != FocusState.Focused) {
            if (focusHelper != null) {
                // Request audio focus for playback
                if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    // Focus request was granted
                    focusState = FocusState.Focused;
                }
            }
        }
    }
	
	@Override
	final void startPlayback(Intent playIntent) {
        // When a sound is already playing and the controls support seeking, the player is moved
        // back to position zero before the base class handles the new play intent. Otherwise the
        // base class is called directly.
        if (playbackState == PlaybackState.Playing) {
            // If compatible, switch playback to the start
            if (controls != null && controls.supports(PlayerControls.PlayerFeature.SEEK_TO)) {
                controls.seekTo(0);
            }
        }
        super.startPlayback(playIntent);
	}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and so does an action that matches none of the branches
        // below.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(true);
            }
            else if (ACTION_SKIP.equals(action)) {
                skipTrack();
            }
            else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            }
            else if (ACTION_REWIND.equals(action)) {
                rewindTrack();
            }
            else if (ACTION_URL.equals(action)) {
                loadUrl(intent);
            }
            else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            }
            else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY asks the system not to recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }}
