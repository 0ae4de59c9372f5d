/*
 * Presents one audio playlist with transport controls, a seek bar and per-track context actions,
 * while playback itself runs in AudioService, which the screen binds in onStart and unbinds in
 * onStop. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio193861_PlaylistManager. The manager's
 * results arrive as broadcasts at PlaylistManagerReceiver, which replaces the playlist field and
 * hands it to the service through syncServicePlaylist. Service broadcasts come back through
 * AudioServiceReceiver and drive the buttons, seek bar, title and a blinking time display, and
 * shuffle and repeat choices persist in a shared preferences file and are applied to each newly
 * built or loaded playlist. Track details are fetched by background metadata tasks behind a
 * progress dialog, and setting a track as a sound passes a write-settings check and a
 * storage-permission check before SetRingtoneService is started.
 */
package com.belmeno.new12;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeno.new12.Playlist.PlaylistMode;
import com.belmeno.new12.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * All input arrives in this class: it is the click listener for the control buttons, the row-click
 * listener for PlaylistAdapter and the builder of each row's context menu.
 */
public class Audio193861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Values 1 to 3 play three roles at once: the runtime permission request code, the value held
     * in pendingSoundType, and the case labels in requestSoundPermission and
     * onRequestPermissionsResult that map to a RingtoneManager type. Changing one of them means
     * keeping all three uses in step.
     */
    private static final int REQ_PERMISSION_STORAGE_FOR_RINGTONE = 1;
    private static final int REQ_PERMISSION_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; at 50 it
     * cannot collide with the storage codes 1 to 3.
     */
    private static final int REQ_PERMISSION_SETTINGS = 50;
    /**
     * The trackInfo fields hold the text of the track-info dialog. showTrackInfo and the metadata
     * listeners fill them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the dialog's description. It is captured from the live ScrollView
     * in onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by
     * every fresh fetch.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null from the context-menu choice until a
     * result or cancel clears it. Saved under STATE_GETTING_TRACK_INFO, a restored value makes
     * onCreate pass a zero maximum age to loadPlaylist instead of a day.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and each result callback clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URI by isNewHtml; when the two match, the live-stream branch of
     * onPrepareDialog skips the network fetch and shows the item with TrackMetadata.empty(). It is
     * carried across recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it. It
     * gates the dialog refill in onPrepareDialog and the scroll capture in onSaveInstanceState,
     * and a restored true value also selects the zero maximum age in onCreate.
     */
    boolean showingTrackInfo;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_MENU = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Shared file for the shuffle and repeat modes, so every instance of this screen reads the
     * same choice; the list position and playback keys below live instead in the per-activity file
     * from getPreferences.
     */
    private static final String SETTINGS_FILENAME = "com.belmeno.new12.AudioActivity";
    private static final String SETTINGS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String SETTINGS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_VISIBLE_LIST_POSITION = "listIndex";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    /**
     * Cache file name that the playlist manager is given for LOAD, for SAVE and for saving after
     * EXPAND.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio193861_playlist.json";
    /**
     * Passed as playlistId to each PlaylistExpander built here, both for the direct build in
     * onCreate and for expansion.
     */
    private static final String PLAYLIST_FOLDER = "Audio193861/playlist_667374_657151_193861";
    /**
     * Cache store that the cache service is switched to as soon as cacheConnection connects.
     */
    private static final String CACHE_CACHE_FILENAME = "Audio193861_cache.dat";
    private static boolean showHints = true;
    private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheCheckTask cacheCheckTask;
    private View trackInfoView;
    private static final int MAIN_LAYOUT = R.layout.audio_main;
    private static final int SETTINGS_MENU = R.menu.audio_list_options_menu;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 until onCreate resolves it through AppUtils.getAppNameResId; it names the app in the
     * share-text fallback.
     */
    int appId = -1;
    /**
     * Result of Playlist.isExpandable. It decides whether onStop saves and onRestart reloads, and
     * survives recreation under STATE_EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or refreshList starts track 0, and each clears the
     * flag after its check; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain state across a configuration change, and reset on each
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressShowing;
    /**
     * Whether the options menu keeps its refresh item; only an expandable playlist sets it, and it
     * survives recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore pendingCache;
    /**
     * pendingSoundType and pendingTrackIndex carry a sound request across permission dialogs and
     * the settings screen. -1 in either means nothing is pending, and each decline, cancel or
     * permission result resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved under STATE_STATUS_TEXT and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * One Toast is kept and reused, so quick shuffle or repeat taps replace the message on screen
     * instead of queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyColorTheme computes real colours in onCreate and
     * again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBinding marks a bindService call in flight, so onStart does not bind twice and onStop
     * also unbinds a connection that has not reported yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility phase of the blinking time: each blinker tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler onto which the metadata callbacks post their dialog work.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connection the activity reaches the service through ServiceBinder.serviceRef,
        // refreshes the seek bar, restarts the blink if playback is paused, and reconciles
        // playlists: an empty service receives this screen's playlist, while a service already on
        // the same playlist lends its instance to the screen. Icons are then synced with the
        // stored modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio193861.this.serviceBound = true;

            // Position and duration can only be read once the service is known, so the bar is
            // refreshed here.
            updateSeekBar();

            // Coming back to a paused player restarts the blinking of the time display, which
            // would otherwise stay steady.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio193861.this.blinker != null) {
                    Audio193861.this.blinker.start();
                }
            }

            // The handover needs a playlist that has already been built or loaded; when none
            // exists yet, PlaylistManagerReceiver hands it over later through syncServicePlaylist.
            if ((Audio193861.this.playlist != null) && (Audio193861.this.audioService != null)) {
                Playlist servicePlaylist = Audio193861.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist as its
                // own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio193861.this.audioService.setPlaylist(Audio193861.this.playlist);
                    Audio193861.this.audioService.startPosition = 0;
                    // setResumePlayback(false) goes with every playlist handover from this
                    // screen.
                    Audio193861.this.audioService.setResumePlayback(false);
                } else if (Audio193861.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // The screen adopts the service's instance of the same playlist, so both share
                    // one current index and playback state, and the adapter is pointed at it so
                    // the list marks the track the service is really on.
                    Audio193861.this.playlist = servicePlaylist;
                    Audio193861.this.audioService.startPosition = 0;
                    Audio193861.this.audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Audio193861.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs here when the playlist was ready before the service connected.
                if (Audio193861.this.autoPlayPending) {
                    playTrack(0);
                    Audio193861.this.autoPlayPending = false;
                }
            }

            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            Audio193861.this.serviceBound = false;
        }
    };
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio193861.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio193861.this.cacheBound = true;
            // The service is switched to this activity's own store file, so its lookups refer to
            // this playlist's downloads.
            Audio193861.this.cacheService.switchCache(CACHE_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio193861.this.cacheBound = false;
            // Any pending cache store is dropped together with the connection.
            Audio193861.this.pendingCache = null;
        }
    };
    // Makes the current time flash while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The blinker may tick before the time view has been looked up; a null view is skipped
            // and blinkOn stays unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes successive ticks alternate between shown and
                // hidden.
                blinkOn = !blinkOn;
            }
        }
    });
    @SuppressWarnings("FieldCanBeLocal")
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // A missing service or bar ends the update chain, because no new post is made.
            if (audioService == null) return;
            if (seekBar == null) return;

            int seekPosition = audioService.getCurrentPosition();

            // -1 means the service has no position: the bar is still given -1 and the label shows
            // 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            // The runnable reposts itself once per second only while the service is playing.
            // Pausing or stopping ends the chain, and updateSeekBar or a Playing broadcast starts
            // it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for a playlist item. For example, title "Song", album "Best", year
     * "1999" and artist "Band" give "Song (Best, 1999, Band)", while an artist alone gives "Song
     * (Band)". A linked item gets a space and its URL appended. Without a title only the URL is
     * used, and a null item leaves the description empty. A non-empty result is passed through the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));

                desc = title;

                if (hasAlbum || hasYear || hasArtist) {
                    desc = desc + " (";
                    if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                        if (hasArtist) {
                            desc = desc + ", " + artist;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                        if (hasArtist) {
                            desc = desc + ", " + artist;
                        }
                    } else if (hasArtist) {
                        desc = desc + artist;
                    }
                    desc = desc + ")";
                }

                // The URI is appended only when the item reports it as shareable, after a single
                // space.
                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            } else {
                // With no title, a non-empty URI becomes the whole description, whether or not the
                // item reports it as shareable.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    desc = item.uri;
                }
            }
        }

        // An empty description is returned as it is, so callers can detect it and put the app name
        // in its place.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Records the request in the pending pair, then either applies the sound at once when storage
     * write access is already granted or asks for it. When the platform says a rationale is due, a
     * choice dialog explains first and OK launches the system request; otherwise the request goes
     * out directly. onRequestPermissionsResult completes the job and clears the pair.
     */
    private void requestSoundPermission(final int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The sound type doubles as request code, which lets
                                // onRequestPermissionsResult pick the RingtoneManager type from
                                // it.
                                ActivityCompat.requestPermissions(Audio193861.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            }

                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the type maps straight to a RingtoneManager constant, for example 2
            // gives TYPE_NOTIFICATION, and an unknown type does nothing.
            switch (type) {
                case REQ_PERMISSION_STORAGE_FOR_RINGTONE: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQ_PERMISSION_STORAGE_FOR_NOTIFICATION: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQ_PERMISSION_STORAGE_FOR_ALARM: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // The request finished synchronously on this path, so nothing is left pending.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action with the cache file name and the maximum age in
     * milliseconds as extras. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * which installs the playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belmeno.new12.Audio193861.PlaylistManager.action.LOAD", null, this, Audio193861_PlaylistManager.class);

        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the track-info fields and shows the info dialog. The work is posted to the handler, so
     * dialog calls run on the main thread even when this is called from a task callback. The task
     * and pending item are cleared first because the fetch is over. Null metadata or
     * TrackMetadata.empty() yields only the item title and no stream section.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than a dismiss, discards the managed progress dialog,
                    // so the next fetch builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The identity test treats the shared TrackMetadata.empty() instance as no
                    // data, the same as null.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String nl = System.getProperty("line.separator");

                        // A stream title goes below the item title after a blank line: "Radio" and
                        // "Song" give "Radio", two line separators, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists one fact per line: online or offline (any
                        // non-zero streamStatus counts as online), current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream items carry no album, artist or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, since onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode and shows the message if there is one. Choosing SHUFFLE reshuffles the local
     * playlist on each call, even when it was already shuffled.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            if (mode == PlaylistMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no local playlist or
                // hasSameOrder reports an order different from the local one.
                boolean reshuffle = ((playlist == null) || !servicePlaylist.hasSameOrder(playlist));
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // The mode is stored as its enum name, which getShuffleMode turns back with
                // valueOf; renaming a constant would make older stored values fail there.
                editor.putString(SETTINGS_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE gets the active tint; SEQUENTIAL and any other mode get the plain shuffle drawable
     * with the inactive tint.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // shows.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; every other mode shows the plain repeat drawable.
     * The active tint marks ONE_TRACK and ALL_TRACKS, the inactive tint OFF and anything else.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, then updates the icon, stores the
     * mode name and shows the message if non-empty. Unlike shuffle, the service is told directly
     * rather than through its playlist.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(SETTINGS_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; dismissing with back or an outside touch reaches cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * is on this playlist, so playback of another playlist leaves play visible here. Both buttons
     * are looked up on first use and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. A null url gives false, and a null
     * lastBadHtml makes any non-null url count as new.
     */
    private boolean isNewHtml(String url) {
        boolean ret = false;

        if (url != null) {
            ret = !url.equals(lastBadHtml);
        }

        return ret;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. OK launches it with
     * REQ_PERMISSION_SETTINGS, and onActivityResult checks canWriteSettings again before moving on
     * to requestSoundPermission with the saved type and index; decline or cancel clears the pair.
     */
    private void requestSettingsPermission(final int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.belmeno.new12"));
                        startActivityForResult(intent, REQ_PERMISSION_SETTINGS);
                        break;
                    }

                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Must run before the isSameInstance comparison below.
                Playlist.prepareComparison();

                // When the service still holds the activity's previous playlist object, index
                // reconciliation is skipped; only the playback state is copied before the
                // handover.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service on a different playlist keeps it, and the new playlist is not
                    // handed over at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item at that index is the one
                    // the service reports as current. Otherwise the current item is searched in
                    // the new playlist, first by equality and then by URI; with no current item
                    // the index stays -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new playlist cannot hold, including -1, leaves its current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so savePlaylistState later
                // records the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startPosition 0 is the value this screen always sets when it hands the service a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the view up on first use and caches it; when the layout has no such view the call does
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * newColor -1 means the active colour comes from the toolbar theme's text colour, and any
     * other value is used as it is. The inactive colour is then derived from the active one
     * through the toolbar theme, or equals it when no toolbar theme is set.
     */
    private void applyColorTheme(int newColor) {
        if (newColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            activeColor = newColor;
        }

        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        // Transport buttons, title and times take the active colour; shuffle and repeat start
        // inactive and are retinted by updateShuffleIcon and updateRepeatIcon when their mode is
        // on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * trackIndex is a playlist index. The checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a device with telephony. The copy
     * itself is done by SetRingtoneService, and its outcome comes back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, such as
        // removed or read-only, ends in a toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }

                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type as extras; its outcome comes back as a broadcast.
                        intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; onStop does not clear this one, so the blinker
     * keeps working on it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the index in the local playlist, hands the whole playlist to the service with start
     * position 0, and sends the service's play action with the index. The item comes from the
     * adapter, so nothing plays before refreshList has installed one or when the index has no
     * item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar fill the title from
                // the service's now-playing text.
                trackTitleView = null;

                // Starting the service does not bind to it; an unbound activity binds with the
                // same intent, while a bound one refreshes the seek bar at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Publishes a playlist built from the expander settings, without the resource arrays, as the
     * manager's current playlist, then asks the manager to expand the four resource arrays into it
     * and save the result to the cache file. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belmeno.new12.Audio193861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193861_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = PLAYLIST_FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio193861_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193861_track_files);
        expandIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193861_track_titles);
        expandIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193861_track_descriptions);
        expandIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193861_track_types);

        expandIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        expandIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Installs a PlaylistAdapter on the first call and afterwards just gives it the current
     * playlist, then scrolls to the saved first-visible row and handles a pending auto-play. It
     * returns early when there is no RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter == null) {
            PlaylistAdapter.OnTrackClickListener trackClickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            int rowLayoutResId = R.layout.audio_list_row_audio193861;

            recyclerView.setAdapter(new PlaylistAdapter(this, trackClickListener, contextMenuListener, playlist, rowLayoutResId));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int visibleListPosition = prefs.getInt(PREFS_KEY_VISIBLE_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleListPosition);
            }
        }

        // Auto-play starts track 0 when the service is stopped, or paused on another playlist; a
        // service playing, or paused on this playlist, is left alone. The flag is cleared whether
        // playback started or not, so it fires at most once.
        if (autoPlayPending && (playlist != null) && (audioService != null)) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * The stored preference outranks the playlist's and the service's own repeat modes, and with
     * nothing stored the default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);

        if (settings != null) {
            // Enum.valueOf never returns null, so the fallbacks below are reached only when
            // getSharedPreferences returns null; a stored name no longer in the enum makes valueOf
            // throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(settings.getString(SETTINGS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored preference wins, with SEQUENTIAL as the default when
     * nothing is stored.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);

        if (settings != null) {
            // The fallbacks below run only when getSharedPreferences returns null, since valueOf
            // either returns a constant or throws.
            mode = Playlist.PlaylistMode.valueOf(settings.getString(SETTINGS_KEY_SHUFFLE_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * also its playback state name and current index, in the per-activity preferences. Nothing is
     * saved before the layout manager exists; refreshList reads the row back to restore the
     * scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFS_KEY_VISIBLE_LIST_POSITION, position);
                    if (playlist != null) {
                        editor.putString(PREFS_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both references exist and the service's playlist counts as the same playlist as
     * the local one; it says nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null)) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Before API level 23 (Build.VERSION_CODES.M) writing system settings needs no runtime grant,
     * so the check reports true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // True unless the device reports that it has no telephony
    private boolean isPhone() {
        boolean isPhone = false;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = true;
        }

        return isPhone;
    }

    /**
     * With the refresh item present the spinner replaces it at once; without it, progressShowing
     * records a deferred request that onCreateOptionsMenu carries out once the menu exists. After
     * the spinner is shown the flag goes back to false, so it tracks pending requests, not the
     * spinner's visibility.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Puts back the normal refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressShowing = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears the reference. With the
     * service on this playlist it enables the bar, takes duration, position and labels from the
     * service, starts the once-per-second updater while playing, installs a drag listener and
     * syncs the play and pause buttons; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Without a current track only the progress is reset, and the time labels keep their
            // text.
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is filled only when the cached view is absent, which playTrack and
                // onStop arrange by clearing trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows 0:00 as the total time.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act: a drag seeks the service when it is on this playlist,
                    // and the current-time label follows the thumb either way. setProgress calls
                    // from the updater arrive with fromUser false and are ignored.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            };

            seekBar.setOnSeekBarChangeListener(listener);

            // The play and pause buttons are brought in line with the service each time the bar is
            // refreshed.
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the manager to write the current playlist to the cache file; completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belmeno.new12.Audio193861.PlaylistManager.action.SAVE", null, this, Audio193861_PlaylistManager.class);

        saveIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);

        // The playlist travels to the manager through this static slot, as the intent carries only
        // the file name.
        Audio193861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The Toast is created on first use and reused afterwards; null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * plays that track.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected and its item id carries the
     * playlist position; for example Share on row 5 arrives as group 4, item 5. An invalid
     * position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, in line with setAsSound refusing
            // ringtones on devices without it.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ThemeChecker, passing the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a sound request is
     * pending, the storage step follows through requestSoundPermission; otherwise the pending
     * request is dropped. Other request codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                    }
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the playlist to the service and plays its current index;
     * pause and stop send service actions; previous and next drive the service when it is on this
     * playlist and otherwise only move the local selection. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist track 0 is requested; with one, getCurrentIndex can also
                    // yield -1 when nothing is selected.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    serviceIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // While another playlist plays, previous and next only change which row is
                    // current; nothing starts, and the list is redrawn to show the new selection.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode mode = getShuffleMode();

                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateTrackContextMenu, and the group id picks
     * the action. Groups 1 to 3 start the permission chain for ringtone, notification and alarm, 4
     * shares and 6 fetches track info; 11 to 19 drive downloads, playback, position reset and
     * cache deletion, and anything else goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int index = menuItem.getItemId();

        // An item id of -1 carries no position, so the item is left to super.
        if (index == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first: without it the settings screen
                        // is requested, and the storage step follows from onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermission(REQ_PERMISSION_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQ_PERMISSION_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQ_PERMISSION_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQ_PERMISSION_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQ_PERMISSION_STORAGE_FOR_ALARM, index);
                        } else {
                            requestSettingsPermission(REQ_PERMISSION_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String text = describeItem(item);

                                // An item with neither title nor URI is shared as "listening to"
                                // plus the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Storing the item and showing the progress dialog is all that happens here;
                // onPrepareDialog starts the fetch for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download cacheable, non-live items and differ only in the final
                // download flag and the AUTOPLAY extra, true for 11 and false for 12. Without a
                // bound cache service the request goes to AudioCacheService as a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.belmeno.new12.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.belmeno.new12.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling uses only the bound cache service; without it the request has no
                // effect.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the selected track.
                case 14: {
                    playTrack(index);
                    break;
                }

                case 15: {
                    playTrack(index);
                    break;
                }

                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // chosen row is its current track; any other row is ignored.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));

                        if (playingThis) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));

                        if (playingThis) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Reset to the start: on the current track the service seeks to 0 and the cache's
                // stored position is zeroed, while on any other track only the cache position is
                // zeroed, which needs the bound cache service. The list is redrawn only when
                // something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));
                        boolean changed = false;

                        if (playingThis) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletion goes through the bound cache service when there is one, and otherwise
                // as a DELETE intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belmeno.new12.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }

        return handled;
    }

    /**
     * Builds the screen: inflates the music-control stub, wires the buttons, sets up the list and
     * restores track-info and menu state. It then gets the playlist one of three ways: while the
     * manager is already loading or expanding it waits for the manager's broadcast; an expandable
     * playlist is requested from the cache; anything else is built from the resource arrays and
     * shown at once. Colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Audio193861_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            View inflated;

            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of assigning
            // it a new one.
            stub.setInflatedId(View.NO_ID);
            inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in playTrack and onClick, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            AudioItem getting = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            // A saved pendingItem means a fetch was underway when the previous instance was
            // destroyed.
            if (getting != null) {
                pendingItem = getting;
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Going through setTrackTitle puts the text back on screen and keeps statusText set
            // for the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // progressShowing carries a deferred spinner request over to the new menu.
            progressShowing = savedInstanceState.getBoolean(STATE_START_PROGRESS_MENU);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        autoPlayPending = false;

        // A busy manager gets no new request; its broadcast will deliver the playlist. On a fresh
        // start expandability is computed here, while after recreation the saved values stand.
        if (Audio193861_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193861_track_types, R.array.Audio193861_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio193861_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193861_track_types, R.array.Audio193861_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is one day; while track info is shown or being fetched, 0 is passed
                // as the maximum age instead.
                boolean checkAge = !(showingTrackInfo || gettingTrackInfo);
                long maxAge = checkAge ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.playlistId = PLAYLIST_FOLDER;
                builder = builder.fromResources(this, R.array.Audio193861_track_files, R.array.Audio193861_track_titles, R.array.Audio193861_track_descriptions, R.array.Audio193861_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The stored modes are applied at build time, so the new playlist follows the
                // user's last shuffle and repeat choice.
                playlist = builder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates its layout into trackInfoView,
     * which onPrepareDialog fills and onSaveInstanceState reads, and both its OK and its cancel
     * clear showingTrackInfo; the progress dialog's cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The reference is kept because onPrepareDialog fills this view and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder.setCancelable(true);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int id) {
                        showingTrackInfo = false;
                    }
                });

                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When a task is running, cancelling also forgets the pending item and
                        // removes the dialog, so the next fetch gets a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon when shareInMenu is set, and removed
     * otherwise. The refresh item stays only when needRefreshAction is set, and a deferred spinner
     * request is carried out here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(SETTINGS_MENU, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressShowing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Share text prefers the service's now-playing text plus the current item's shareable URI;
     * with no current track in the service it describes the local current item, and an empty
     * result becomes "listening to" plus the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared, so a service showing it
                    // contributes only the URI, or nothing.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }

                            text = text + audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);

                isHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                isHandled = true;
                break;
            }

            // The list position is saved before expanding so refreshList can scroll back once the
            // expanded playlist arrives.
            case R.id.refresh: {
                isHandled = true;
                savePlaylistState();
                expandPlaylist();
                break;
            }

            // The shuffle cases leave isHandled false, so the return value comes from super.
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }

            // The repeat choices need a playlist; without one the item goes on to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                isHandled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            default: {
                break;
            }
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the list position and playback snapshot each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For the info dialog it refills each section from the trackInfo fields, hiding the heading,
     * divider and text of any empty section. For the progress dialog it starts the fetch for
     * pendingItem: live streams go to StreamMetadataTask unless the URI matches lastBadHtml,
     * assets to AssetMetadataTask through a file descriptor, and anything else to
     * FileMetadataTask. Results arrive on the handler and swap the progress dialog for the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; before layout the ScrollView has no content height, and the
                            // offset would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.DataListener<TrackMetadata> listener = new TrackInfoTask.DataListener<TrackMetadata>() {
                            // A failed fetch gives null, which shows the item without stream data.
                            public final void dataFailed(TrackMetadata metadata) {
                                dataAvailable(metadata);
                            }

                            public final void dataCancelled() {
                            }

                            public final void dataAvailable(final TrackMetadata metadata) {
                                if (handler != null) {
                                    // The task may call back off the main thread, so the dialog
                                    // work is posted to the handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            trackInfoTask = null;
                                            pendingItem = null;

                                            // Same formatting as showTrackInfo: the stream title
                                            // below a blank line and one stream fact per line.
                                            if (metadata != null && metadata != TrackMetadata.empty()) {
                                                String nl = System.getProperty("line.separator");

                                                if (metadata.getStreamTitle().length() > 0) {
                                                    trackInfoTitle = item.title + nl + nl +
                                                            metadata.getStreamTitle();
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoShoutcast = (metadata.streamStatus != 0
                                                        ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                                        nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                                        nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                                        nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                                        nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                            }
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);

                        // Kept so the progress dialog's cancel and onDestroy can stop it.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A URI matching lastBadHtml skips the fetch and shows the item's own
                        // title and description.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.DataListener<AudioMetadata> listener = new TrackInfoTask.DataListener<AudioMetadata>() {
                        public final void dataFailed(AudioMetadata metadata) {
                            dataAvailable(metadata);
                        }

                        public final void dataCancelled() {
                        }

                        public final void dataAvailable(final AudioMetadata metadata) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTask = null;
                                        pendingItem = null;

                                        if (metadata != null) {
                                            // File tags take precedence over the item: a null or
                                            // empty tag title falls back to the item title, other
                                            // missing tags become empty strings, and a missing
                                            // description tag leaves the description empty rather
                                            // than using the item's.
                                            trackInfoTitle = ((metadata.getTitle() == null) || "".equals(metadata.getTitle())) ? item.title : metadata.getTitle();
                                            trackInfoAlbum = (metadata.getAlbum() == null) ? "" : metadata.getAlbum();
                                            trackInfoArtist = (metadata.getArtist() == null) ? "" : metadata.getArtist();
                                            trackInfoYear = (metadata.getYear() == null) ? "" : metadata.getYear();
                                            trackInfoDescription = (metadata.getDescription() == null) ? "" : metadata.getDescription();
                                            trackInfoShoutcast = "";
                                        } else {
                                            // A null result shows the item's own title and
                                            // description.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                        }

                                        trackInfoScrollY = 0;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened relative to the playlist folder: folder "tracks" and
                    // URI "a.mp3" open "tracks/a.mp3", while a null or empty folder opens the URI
                    // as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);

                        trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch and shows the item
                            // without metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next pass of the main loop.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, ticks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from requestSoundPermission: a grant applies that sound
     * to pendingTrackIndex, while a denial or empty result does nothing. The pending pair is
     * cleared afterwards in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_STORAGE_FOR_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQ_PERMISSION_STORAGE_FOR_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQ_PERMISSION_STORAGE_FOR_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, coming back from the background repeats the manager step that
     * matches its status: EXPANDED expands again and SAVED reloads with a one-day maximum age,
     * while any other status leaves the playlist as it is. Ads are reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio193861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is retaining state across a configuration change; onPause clears
     * the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, the fetch in progress, the deferred spinner request, the menu
     * and expandability flags and the title. The scroll offset is read from the live view and
     * written only while the dialog is showing, so otherwise a restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_MENU, progressShowing);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless already bound or binding, registers each
     * of the three receivers that is not yet registered, and refreshes the seek bar. onStop undoes
     * all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            // Audio broadcasts
            IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belmeno.new12.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // Passing the BROADCAST permission limits delivery to senders that hold it.
                registerReceiver(audioReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        // Before the connection arrives the service may be missing, in which case updateSeekBar
        // disables the bar until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache check, unbinds, unregisters the receivers, drops cached views, stops the blink with
     * the time left visible and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A manager that is already saving or expanding is not sent another save.
        if (playlistExpandable && !Audio193861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding also covers a bind still in flight, so a connection that has not reported yet
        // is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again later; clearing trackTitleView also makes the next
        // updateSeekBar refill the title.
        trackTitleView = null;
        seekBar = null;

        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 keeps the control bar's current background. The text colour always goes to
     * applyColorTheme, where -1 again means the colour comes from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(MAIN_LAYOUT);
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belmeno.new12.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * apply the stored modes, hand it to the service and redraw; LOADED also saves it back and
     * refreshes the seek bar and blink, while EXPANDED hides the spinner. NOT_LOADED falls back to
     * expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be decided before the playlist field is replaced, because it compares
                // the service with the old playlist: true when the service has no playlist or the
                // same one, false when there is no service.
                boolean serviceOnThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceOnThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193861_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // syncServicePlaylist leaves a service on another playlist alone; a service
                    // that was on this playlist is handed the new one again below with start
                    // position 0.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused track keeps the time blinking after the reload.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOnThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceOnThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193861_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belmeno.new12.Audio193861.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // A missing STATUS extra is skipped, and a string that is not a PlaylistStatus
                    // name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, and ignores all of them unless the service is
     * on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.belmeno.new12.extra.STATE");
                    intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw, since Enum.valueOf rejects null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows pause early, shows the now-playing text, stops the blink
                        // and resets the bar and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        // Playing refreshes the bar, which also restarts the once-per-second
                        // updater.
                        case Playing: {
                            updateSeekBar();
                            updatePlayButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        // Paused starts the blink; the updater has already stopped, because the
                        // service no longer reports playing.
                        case Paused: {
                            updatePlayButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayButtons(false);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stopping blanks the title unless it already shows the no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Each state change redraws the list so the row marks follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track; while the service is stopped, any other text
                    // is blanked unless the title already shows no_track, in line with the Stopped
                    // case above.
                    if ((newText == null) || (newText.length() == 0)) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(newText);
                } else if ("com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belmeno.new12.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records in line with reality for each playlist item.
     * It clears the downloaded flag when the cached file is gone or caching is off, downloads
     * QUEUED items when auto-download is on, and sets PLAYING, STREAMING, PAUSED and STOPPED marks
     * to match the service. It returns whether anything changed, and onPostExecute redraws the
     * list in that case unless the task was cancelled.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Read without null checks in both callbacks, so it must be assigned before execute is
         * called.
         */
        Audio193861 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;

            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    boolean cacheAll = CacheSettings.isAutoDownloadEnabled();

                    if (activity.audioService != null) {
                        boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service is on another playlist, items are compared against
                        // AudioItem.empty(), and the playingThisPlaylist test below then resets
                        // every PLAYING or STREAMING mark to STOPPED.
                        AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int numTracks = activity.playlist.size();

                        // isCancelled is checked before each item, so a cancel from onStop ends
                        // the pass within one item.
                        for (int i = 0; (i < numTracks) && !this.isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String url = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentItem);

                                if (activity.cacheService.containsItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);

                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;

                                        // With caching disabled the file is never checked, so
                                        // every item marked downloaded is set back to not
                                        // downloaded.
                                        if (cacheEnabled) {
                                            if ((activity.cacheService != null) && (url != null)) {
                                                if (url.length() > 0) {
                                                    String path = activity.cacheService.getFilePath(url);
                                                    File file = new File(path);

                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!fileExists) {
                                            activity.cacheService.setDownloaded(url, false);
                                            cacheChanged = true;
                                        }
                                    }

                                    CacheItem.CacheItemState state = cacheItem.state;

                                    // Auto-download only picks up cacheable, non-live items that
                                    // are still QUEUED.
                                    if (cacheAll && (state == CacheItem.CacheItemState.QUEUED)) {
                                        if (item.isCacheable()) {
                                            if (!item.type.isLiveStream()) {
                                                activity.cacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
                                        // A PLAYING or STREAMING mark survives only on the
                                        // service's current item in this playlist; all others
                                        // become STOPPED.
                                        if (!playingThisPlaylist || !isCurrentItem) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }

                                // The current item is then marked STREAMING or PLAYING while the
                                // service plays, or PAUSED while it is paused; a stopped service
                                // leaves the mark as it is.
                                if (playingThisPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the downloaded flags are checked against
                        // the files.
                        int numTracks = activity.playlist.size();

                        for (int i = 0; (i < numTracks) && !this.isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String url = item.uri;

                                if (activity.cacheService.containsItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);

                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;

                                        if (cacheEnabled) {
                                            if ((activity.cacheService != null) && (url != null)) {
                                                if (url.length() > 0) {
                                                    String path = activity.cacheService.getFilePath(url);
                                                    File file = new File(path);

                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!fileExists) {
                                            activity.cacheService.setDownloaded(url, false);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The Boolean returned by doInBackground is unboxed here; the list is redrawn only
            // when something changed and the task was not cancelled.
            boolean cacheChanged = (Boolean) obj;

            if (!this.isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
