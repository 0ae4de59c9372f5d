package com.belmeno.new12;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist handed to it with setPlaylist, one MediaPlayer per track, and reports its
 * state to the screens with broadcasts. It runs in the foreground, with an ongoing notification,
 * while a track plays. SoundboardService replaces its actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PLAY = "com.belmeno.new12.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.belmeno.new12.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.belmeno.new12.audio.action.STOP";
    private static final String ACTION_SKIP = "com.belmeno.new12.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.belmeno.new12.audio.action.REWIND";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The names are sent in STATE_CHANGED and saved with the playlists. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NoFocus, Focused }

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusHelper focusHelper;
    /** The prepared player of the current track; null while none is prepared. */
    PlayerControls controls;
    /** The offset in ms at which the next prepared track starts; it is used once. */
    public int startPosition;
    /** False makes the next play start its track again instead of resuming it; it is used once. */
    private boolean resumePlayback = true;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The current track's player, preparing or prepared; null when stopped. */
    MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(true);
            }
            else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            }
            else if (ACTION_SKIP.equals(action)) {
                skipTrack();
            }
            else if (ACTION_REWIND.equals(action)) {
                rewindTrack();
            }
        }
        return START_NOT_STICKY;
    }

    int getType() { return 0; }
    /** The priority of the playback notification. */
    int getPriority() { return 0; }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getSkipAction() { return ACTION_SKIP; }
    public String getRewindAction() { return ACTION_REWIND; }
    public String getNextAction() { return getSkipAction(); }
    public String getPreviousAction() { return getRewindAction(); }

    public Playlist getPlaylist() { return playlist; }

    /** Keeps the screen's own instance, so its cursor and state are shared with the service. */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public void setResumePlayback(boolean resumePlayback) { this.resumePlayback = resumePlayback; }

    public AudioItem getCurrentItem() { return currentItem; }
    public boolean hasCurrentTrack() { return currentItem != null; }
    String getTitle() { return currentItem.title; }
    public String getNowPlayingText() { return currentItem != null ? currentItem.title : getString(R.string.no_track); }

    /** The track's length in ms, or -1 while none is prepared. */
    public int getDuration() { return controls != null ? player.getDuration() : -1; }
    /** The position in ms, or -1 while no track is prepared. */
    public int getCurrentPosition() { return controls != null ? player.getCurrentPosition() : -1; }

    public PlaybackState getPlaybackState() { return playbackState; }
    /** True from the start of preparing, when the screens already show the pause button. */
    public boolean isPlaying() { return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing; }
    public boolean isPaused() { return playbackState == PlaybackState.Paused; }
    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }
    /** Only assets are played from the device; other tracks come over the network. */
    public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public Playlist.PlaylistMode getPlaylistMode() { return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL; }

    public void seekTo(int position) {
        if (controls != null && controls.supports(PlayerControls.PlayerFeature.SEEK_TO)) {
            controls.seekTo(position);
            onProgress(currentItem.uri, position);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    void ensureAudioFocus() {
        if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Plays the track at TRACK_INDEX, or at the playlist's cursor without one; with no cursor, the
     * first track of the play order. The current track is resumed unless setResumePlayback(false)
     * came before.
     */
    void startPlayback(Intent playIntent) {
        if (playlist != null) {
            playlist.setCurrentIndex(playIntent.getIntExtra("com.belmeno.new12.extra.TRACK_INDEX", playlist.getCurrentIndex()));
            if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            AudioItem item = playlist.getCurrentItem();
            if (controls != null && resumePlayback && AudioItem.areSame(item, currentItem)) {
                startPlayer();
                onPlaybackResumed();
            }
            else if (item != null) {
                playItem(item);
            }
        }
        resumePlayback = true;
    }

    /** Plays the URL in the intent's data. */
    void loadUrl(Intent urlIntent) {
        playItem(new AudioItem(urlIntent.getDataString(), null, urlIntent.getDataString(), AudioItem.TrackType.REMOTE));
    }

    /** The remove flag is handed to stopForeground. */
    void pausePlayback(boolean removeNotification) {
        if (player != null) {
            if (controls != null) {
                player.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            stopForeground(removeNotification);
            onPlaybackPaused();
            broadcastState();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent playIntent) {
        if (playbackState == PlaybackState.Paused) {
            startPlayback(playIntent);
        }
    }

    void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        focusHelper.abandonFocus();
        focusState = FocusState.NoFocus;
        onPlaybackStopped();
        broadcastState();
        stopSelf();
    }

    void skipTrack() { advance(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)); }
    void rewindTrack() { advance(playlist != null && playlist.previous()); }

    private void advance(boolean moved) {
        if (moved) {
            playItem(playlist.getCurrentItem());
        }
        else {
            stopPlayback();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
        }
        player = null;
        controls = null;
    }

    /** Prepares the track in a new player, which starts once prepared, at startPosition. */
    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer prepared) {
                controls = new PlayerControls(prepared, currentItem.type.isLiveStream());
                if (startPosition > 0 && controls.supports(PlayerControls.PlayerFeature.SEEK_TO)) {
                    controls.seekTo(startPosition);
                }
                startPosition = 0;
                if (playbackState == PlaybackState.Preparing) {
                    startPlayer();
                }
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The item and its text are set before the Preparing broadcast, whose receivers read them.
        setPlaybackState(PlaybackState.Preparing);
        onStatusChanged(getNowPlayingText());
        sendBroadcast(new Intent("com.belmeno.new12.broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        broadcastState();
        try {
            // An asset is opened from the playlist's folder, anything else by its uri.
            if (item.isAsset()) {
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The player is started here, not in onPrepared, which only reports it. */
    private void startPlayer() {
        ensureAudioFocus();
        player.start();
        onPrepared(player);
    }

    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        broadcastState();
    }

    @Override
    public void onCompletion(MediaPlayer player) { onPlaybackCompleted(); }

    /** Stops, then shows the error where the screens show the title. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stopPlayback();
        sendBroadcast(new Intent("com.belmeno.new12.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belmeno.new12.extra.ERROR_MESSAGE", getString(R.string.error_local_file)));
        return true;
    }

    protected void onStatusChanged(String status) {
        sendBroadcast(new Intent("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT", status));
    }

    protected void onProgress(String url, long progress) {
        sendBroadcast(new Intent("com.belmeno.new12.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belmeno.new12.extra.SEEK_POSITION", (int) progress));
    }

    protected void onPlaybackPaused() {}
    protected void onPlaybackStopped() {}
    protected void onPlaybackResumed() {}

    /** Moves on by the playlist's repeat mode and play order. */
    protected void onPlaybackCompleted() { advance(playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)); }

    void setNotificationText(String text) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setPriority(getPriority())
                .build());
    }

    void broadcastState() {
        sendBroadcast(new Intent("com.belmeno.new12.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belmeno.new12.extra.STATE", playbackState.name())
                .putExtra("com.belmeno.new12.extra.PLAYER_TYPE", getType())
                .putExtra("com.belmeno.new12.extra.CURRENT_ITEM", currentItem));
    }

    /** What the prepared player of the current track can do. */
    static class PlayerControls {
        enum PlayerFeature { SEEK_TO }

        private final MediaPlayer player;
        private final boolean live;

        PlayerControls(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        /** A live stream cannot seek. */
        boolean supports(PlayerFeature feature) { return !live; }

        void seekTo(int position) { player.seekTo(position); }
    }

    /** Asks for audio focus and gives it up; playback pauses when another app takes it. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() { audioManager.abandonAudioFocus(this); }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            }
            else {
                focusState = FocusState.NoFocus;
                pauseIfPlaying();
            }
        }
    }
}
