/*
 * Shows a playlist of audio tracks and drives playback through a bound audio service, with a cache
 * service for downloads. The playlist is either built from resource arrays or loaded and expanded
 * by a playlist manager service. The manager's broadcasts replace the playlist, hand it to the
 * audio service and refresh the list. Playback broadcasts update the seek bar, times, title and
 * play/pause buttons, but only while the service holds this playlist. Shuffle and repeat modes
 * persist in shared preferences. Binding and receivers start in onStart and end in onStop, and
 * context menu actions share tracks, show track info and set sounds after permission steps.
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

import com.belmeno.new12.CacheItem.CacheItemState;
import com.belmeno.new12.Playlist.PlaylistMode;
import com.belmeno.new12.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio193871 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys for the instance state bundle. onSaveInstanceState writes each one and onCreate reads
     * it back, so a key renamed in only one of the two places silently restores null, false or 0
     * after the activity is recreated.
     */
    final private static String LAST_BAD_HTML = "LastBad7Html";
    final private static String GETTING_TRACK_INFO = "GettingTrackInfo";
    final private static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final private static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final private static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final private static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    final private static String STATUS_TEXT = "StatusText";

    final private static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final private static String TRACK_INFO_TITLE = "TrackInfoTitle";
    final private static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final private static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    final private static String TRACK_INFO_YEAR = "TrackInfoYear";
    final private static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final private static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Context menu group id for the track info item. onCreateTrackContextMenu puts the action in
     * the group id and the list index in the item id, and onContextItemSelected switches on the
     * group to pick the action.
     */
    final private static int TRACK_INFO_GROUP = 6;

    /**
     * Group ids for the sound and share actions. The first three also serve as permission request
     * codes, because setAsWithPermission passes the group id to requestPermissions. The values 1,
     * 2 and 3 equal PERMISSION_REQUEST_WRITE_RINGTONE, _NOTIFICATION and _ALARM, which is how
     * onRequestPermissionsResult maps a result back to a sound type. Changing one set of numbers
     * without the other breaks that mapping.
     */
    final private static int RINGTONE_GROUP = 1;
    final private static int NOTIFICATION_GROUP = 2;
    final private static int ALARM_GROUP = 3;
    final private static int SHARE_GROUP = 4;

    /**
     * Group ids for cache and playback actions, all handled in onContextItemSelected. They start
     * at 11, so they never collide with the track info, sound and share groups above.
     */
    final private static int DOWNLOAD_AND_AUTOPLAY_GROUP = 11;
    final private static int DOWNLOAD_GROUP = 12;
    final private static int CANCEL_DOWNLOAD_GROUP = 13;
    final private static int PLAY_GROUP = 14;
    final private static int PLAY_NO_AUTO_START_GROUP = 15;
    final private static int PAUSE_GROUP = 16;
    final private static int STOP_GROUP = 17;
    final private static int REWIND_GROUP = 18;
    final private static int DELETE_FILE_GROUP = 19;

    /**
     * Preference keys kept in two different files. PLAYLIST_MODE and REPEAT_MODE go to the shared
     * file named by PREFERENCES_FILENAME. CURRENT_TRACK, PLAYER_STATE and LIST_INDEX go to the
     * activity's own getPreferences file, so each group must be read from its matching file.
     */
    final private static String PLAYLIST_MODE = "PLAYLIST_MODE";
    final private static String REPEAT_MODE = "REPEAT_MODE";
    final private static String CURRENT_TRACK = "currentTrack";
    final private static String PLAYER_STATE = "playerState";
    final private static String LIST_INDEX = "listIndex";

    /**
     * File names passed to the playlist manager and to the cache service's switchCache.
     * PLAYLIST_ID is given to every PlaylistExpander built in this class.
     */
    final static private String PLAYLIST_FILENAME = "Audio193871_playlist.json";
    final static private String CACHE_FILENAME = "Audio193871_cache.dat";
    final static private String PREFERENCES_FILENAME = "com.belmeno.new12.AudioActivity";
    final static private String PLAYLIST_ID = "Audio193871/playlist_667374_657151_193871";

    /**
     * Dialog ids for showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog
     * fills or starts it each time it is shown.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes matched in onRequestPermissionsResult. The group ids above explain how these
     * values get passed to requestPermissions.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Resource id of the app name, used in share text when nothing else describes the track. -1
     * means it has not been looked up yet, and onCreate fills it in once.
     */
    int fallbackLabelId = -1;
    /**
     * The sound action waiting on a permission step, kept across the settings screen, the
     * rationale dialog and the permission callback. -1 in either field means nothing is pending.
     * Cancels, denials and completions reset both fields to -1, and onActivityResult retries only
     * when both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    private AudioService audioService;
    /**
     * Read again from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast reuses one Toast, so a new message replaces the text already on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyToolbarColors replaces both of them in onCreate and again
     * in onToolbarSwatchReady. The mode indicators use the active color for an enabled mode and
     * the inactive color otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state. It is also compared
     * with the no_track string to decide whether a stop or a stopped now-playing update clears the
     * title.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * serviceStarting is set as soon as bindService is called, before the connection arrives.
     * onStart checks both flags so a second start does not bind twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu items and for their handlers in onContextItemSelected. All of
     * them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share menu item is always shown on the bar with an icon. When false, it is
     * removed from the menu.
     */
    private boolean shareOnActionBar = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheUpdateTask cacheUpdateTask;

    /**
     * Content view of the track info dialog, created in onCreateDialog. onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved while the dialog is open and restored
     * by a posted scrollTo in onPrepareDialog. showTrackInfo sets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. showTrackInfo fills them, the instance state carries them
     * over recreation, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Track whose info is being fetched. It is non-null while the progress dialog runs. It is
     * saved as a parcelable, so onCreate can see that a lookup was in progress and then passes a
     * max age of 0 to loadPlaylist.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed. isNewHtml compares against it so
     * that stream is not fetched again. It is declared volatile, so a write made on one thread is
     * visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources need expansion by the playlist manager. It decides whether the
     * playlist is loaded in the background, saved in onStop and reloaded in onRestart, and it is
     * restored from instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are
     * available. refreshPlaylistView and onServiceConnected consume it, and onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu is built or when the menu has
     * no refresh item, and showProgressIndicator puts a spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner requested before refreshMenuItem existed. onCreateOptionsMenu shows the spinner
     * once the item is found. The flag is saved so a recreated activity still shows it.
     */
    private boolean showProgress;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After onServiceConnected it can be the very object the
     * service plays, so changes made here then also change the service's list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingPlayback;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility that the next blink tick applies to the current time text.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it is -1 until then.
     */
    private int rotation = -1;

    /**
     * On connection this stores the service, refreshes the seek bar and reconciles playlists. A
     * service with no tracks gets this playlist. A service already holding the same playlist lends
     * its instance to the activity and the adapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The service was null during earlier updates, which left the seek bar disabled. This
            // call enables the bar when the service plays this playlist.
            updateSeekBar();

            // onStop stopped the blink, so a paused service restarts it here after rebinding.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks adopts this playlist with resume playback turned off,
                // so binding alone never starts sound.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // Only a service holding the same playlist is adopted. A service playing a
                    // different playlist is left alone; isPlayingCurrentPlaylist then stays false
                    // and playback broadcasts are ignored.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // After this assignment, activity.playlist and the service's playlist are
                        // the same object. setPlaylistMode relies on hasSameOrder to avoid
                        // shuffling it twice.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is rebound so the rows show the current index and state kept
                        // in the service's instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending start was waiting for the service, so the first row plays now.
                if(refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the modes stored in preferences rather than those of the
            // service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps the last object until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection this points the cache service at this activity's cache file, so later lookups
     * by uri use CACHE_FILENAME.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingPlayback = null;
        }
    };

    /**
     * Null until the cache connection arrives, and every use checks it. When it is null, the
     * download and delete menu actions start the cache service with an intent instead.
     */
    private AudioCacheService audioCacheService;

    // Toggles the current time text to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text. blinkOn starts false, so the first tick hides the
            // text and the second shows it again. Callers that stop the timer also set the text
            // visible, so a stop never leaves it hidden.
            if(currentTimeView != null)
            {
                if(blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only when isPlaying is
     * true, so a pause or stop ends the loop, and updateSeekBar posts it again when playback
     * resumes.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * service's playback. The activity field must be set before execute. doInBackground returns
     * whether any entry changed, and onPostExecute redraws the list only in that case and only if
     * the task was not cancelled.
     */
    final class AudioCacheUpdateTask extends AsyncTask
    {
        Audio193871 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray)
        {
            boolean updated = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching off, keepCached is false, so every entry marked downloaded is reset
                // below whether or not its file still exists.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row in this list counts as playing.
                    boolean playlistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsLoaded
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int size = activity.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null)
                        {
                            continue;
                        }

                        String path = item.uri;
                        boolean playing = item.isSameTrack(currentItem);

                        if(activity.audioCacheService.containsItem(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            if(cacheItem.downloaded)
                            {
                                // An entry marked downloaded is marked not downloaded when its
                                // file is gone, or whenever caching is off.
                                boolean fileExists = (keepCached && activity.isCachedFileExists(path));

                                if(!fileExists)
                                {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    updated = true;
                                }
                            }

                            CacheItemState status = cacheItem.state;

                            // Queued entries start downloading only when auto-download is on, and
                            // never for uncacheable items or live streams. The third argument
                            // false matches the plain download menu action; the download-and-play
                            // action passes true.
                            if(queueEnabled && status == CacheItemState.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if(status == CacheItemState.PLAYING || status == CacheItemState.STREAMING)
                            {
                                if(!playlistIsLoaded || !playing)
                                {
                                    activity.audioCacheService.setStatus(path, CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track then takes its real state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused. The stale check above
                        // skips this row, so it is not reset first.
                        if(playlistIsLoaded && playing)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(path, CacheItemState.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(path, CacheItemState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(path, CacheItemState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files.
                    int size = activity.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null)
                        {
                            continue;
                        }

                        String path = item.uri;

                        if(activity.audioCacheService.containsItem(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            if(cacheItem.downloaded)
                            {
                                if(!(keepCached && activity.isCachedFileExists(path)))
                                {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass it on to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updated = ((Boolean) result).booleanValue();

            // Cancelled runs and runs that changed nothing leave the list as it is.
            if(!isCancelled() && updated)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Playback broadcasts from the audio service. Every action is dropped unless the service holds
     * this activity's playlist, so broadcasts about another playlist never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Audio193871 activity = Audio193871.this;
            String action = intent.getAction();

            if(!activity.isPlayingCurrentPlaylist())
            {
                // A different playlist has been loaded. Ignore the broadcast.
                return;
            }

            if("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.belmeno.new12.extra.STATE");
                intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlaybackState,
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch(state)
                {
                    // A stop resets the seek bar and time and shows the play button. It also makes
                    // the time text visible, in case a blink left it hidden.
                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again.
                        if(activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }

                        if(activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);

                        if(activity.blinkTimer != null && activity.currentTimeView != null)
                        {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already reads the no_track text, which is
                        // kept.
                        if(activity.statusText != null && !activity.statusText.equals(
                                activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button at once and resets progress, before the new
                    // duration is known.
                    case Preparing:
                        if(activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        if(activity.blinkTimer != null && activity.currentTimeView != null)
                        {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar reads the new duration, enables the bar and restarts the
                    // one-second polling.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);

                        if(activity.blinkTimer != null && activity.currentTimeView != null)
                        {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A pause keeps the position and blinks the time text until playback resumes
                    // or stops.
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if(activity.blinkTimer != null)
                        {
                            activity.blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the UI for the current track

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                // The rows are redrawn so the current track's state shows in the list.
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. When the service is stopped, any other text is
                // blanked unless the title already reads no_track, the same rule as the stop case.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if(activity.audioService != null)
                {
                    if(activity.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if(activity.statusText != null && !activity.statusText.equals(
                                activity.getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                activity.setTrackTitle(nowPlayingText);
            }
            else if("com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.belmeno.new12.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");

                if(message != null)
                {
                    activity.setTrackTitle(message);
                }
            }
        } // onReceive
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belmeno.new12.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Results from the playlist manager. A loaded or expanded playlist replaces the activity's
     * playlist, takes the stored modes, is synced to the service and shown. A playlist that could
     * not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Audio193871 activity = Audio193871.this;
            String action = intent.getAction();

            if("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before activity.playlist is replaced, because it compares the service's
                // list with the old one. It is also true when the service has no playlist.
                boolean updateService = (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

                // Modes come from preferences, so the user's latest choice overrides any mode
                // saved with the loaded playlist.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode mode = activity.getShuffleMode();
                Playlist loadedPlaylist = Audio193871_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.playlistMode = mode;

                    // Keeps the service's current track selected in the new list when both hold
                    // the same playlist.
                    activity.syncServicePlaylist(activity.playlist);

                    activity.refreshPlaylistView();
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // The loaded playlist is written back through the manager, together with the
                    // modes just applied.
                    activity.savePlaylist();

                    // The service gets the list again when it had none or held the old copy of
                    // this playlist.
                    if(updateService)
                    {
                        // Set the new playlist again.

                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startPosition = 0;
                    }

                    activity.updateSeekBar();

                    // A paused service that plays this list starts blinking the time again.
                    if(activity.audioService != null)
                    {
                        if(activity.isPlayingCurrentPlaylist())
                        {
                            if(activity.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if(activity.blinkTimer != null)
                                {
                                    activity.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded from the file, so the playlist is built from the
                // resources instead. That request ends in PLAYLIST_EXPANDED or ERROR.
                activity.expandPlaylist();
            }
            else if("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, but without saving here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean updateService = (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode mode = activity.getShuffleMode();
                Playlist newPlaylist = Audio193871_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.playlistMode = mode;

                    activity.syncServicePlaylist(activity.playlist);

                    activity.refreshPlaylistView();
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());

                    if(updateService)
                    {
                        // Set the new playlist again.

                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to give.
                activity.hideProgressIndicator();
            }
            else if(!"com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belmeno.new12.Audio193871.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");

                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            activity.hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        } // onReceive
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. Playlist.prepareComparison is called
        // before any of the comparisons below.
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if(oldPlaylist != null)
            {
                Playlist.prepareComparison();

                // When the service already holds the activity's current instance, there is no
                // index to carry over and only the playback state is copied. In the receivers,
                // activity.playlist is already the new playlist at this point.
                if(!oldPlaylist.isSameInstance(playlist))
                {
                    // A different playlist in the service is left untouched and keeps playing.
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The old current index is kept when it still names the service's current
                    // item, and that same number is then used in the new list without searching.
                    // Otherwise the service's item is looked up in the new list, first as an item
                    // and then by uri. Example: an old index of -1 with the playing uri at
                    // position 5 of the new list gives 5.
                    int oldIndex = oldPlaylist.getCurrentIndex();

                    if(oldIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if(serviceItem != null)
                        {
                            oldIndex = newPlaylist.indexOf(serviceItem);

                            if(oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }

                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index.
                    if(newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // The new list then carries the service's playback state for the rows to show.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the new playlist as the service's current playlist.

            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 whenever a playlist is handed to the service.
            audioService.startPosition = 0;
        }
    }

    /**
     * False for a null or empty uri, or when there is no cache service. Otherwise it checks for
     * the file at the path the cache service gives for the uri.
     */
    private boolean isCachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist. The mode is then
     * saved with commit, which writes synchronously, and a toast shows only for a non-empty
     * message.
     */
    private void setPlaylistMode(PlaylistMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.playlistMode = mode;

            // Shuffling happens only when entering SHUFFLE. Choosing SEQUENTIAL here changes just
            // the mode field.
            if(mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;

            if(mode == PlaylistMode.SHUFFLE)
            {
                // With no activity playlist, same is false and the service's list is always
                // shuffled.
                boolean same = (playlist == null ? false : servicePlaylist.hasSameOrder(playlist));

                if(!same)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. The other modes restore the
     * shuffle drawable in the inactive tint.
     */
    private void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, with the inactive and active tint respectively.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if(imageView != null)
        {
            switch(mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service's repeat mode directly, sets the activity playlist's field, and saves the
     * mode for getRepeatMode to read back.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist, so
     * playback of another list shows play here. When both buttons exist, exactly one of them is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = false;

        if(isPlaying)
        {
            showPauseButton = isPlayingCurrentPlaylist();
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back or an outside touch goes to the cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Saves the pending action and explains why the system write-settings screen is needed. OK
     * opens that screen for this package, and the result arrives in onActivityResult. Cancel, any
     * other button and dismissal clear the pending action.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String permissionMessage = getString(R.string.write_settings_permission_request);

        showMessageDialog(permissionMessage, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belmeno.new12"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, an item that is not a
     * live stream and, for ringtones, a phone. Each failure shows a toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Starts playback of the track at the given list position.
    private void playTrackAt(int listIndex)
    {
        // The current index changes before the item is looked up, so an index with no adapter item
        // still moves the selection but starts nothing.
        if(playlist != null)
        {
            playlist.setCurrentIndex(listIndex);
        }

        AudioItem item = null;

        // The item comes from the list adapter. recyclerView is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if(adapter != null)
        {
            item = adapter.getItem(listIndex);
        }

        if(item != null)
        {
            if(audioService != null)
            {
                // The service takes this playlist without resuming an old position. The play
                // intent then names the row by TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                String intentAction = audioService.getPlayAction();
                Intent intent = new Intent(intentAction, null, this, audioService.getClass());

                intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", listIndex);
                startService(intent);

                // updateSeekBar sets the title only when this view is null, so clearing it makes
                // the next update show the new track's text.
                trackTitleView = null;

                // With no binding yet, the play intent is also used to bind, and
                // onServiceConnected then updates the seek bar.
                if(!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so the saved state still holds the
        // title.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and cached. The total time view below follows the same
     * pattern.
     */
    private void setCurrentTimeText(String timeText)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. The bar is enabled only while
     * the service plays this playlist. In that case its maximum is the duration reported by the
     * service, the times are set, polling starts if the track is playing, and user drags seek.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar == null)
        {
            return;
        }

        if(audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if(audioService.hasCurrentTrack())
            {
                // The bar's range is the service's duration, and positions use the same scale.
                // Example: a duration of 180000 and a position of 90000 put the thumb halfway.
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getCurrentPosition();

                if(currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // The duration is read again for the total time text, where -1 shows 0:00.
                duration = audioService.getDuration();

                if(duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    // Posted only while playing; from then on progressRunnable keeps itself going.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                // With no current track, the bar stays at zero but remains enabled.
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only touches from the user seek. setProgress calls from polling and
                    // broadcasts report fromUser false, so they never seek back into the service.
                    // The time text follows the drag at once.
                    if(fromUser)
                    {
                        if(audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // The buttons are brought in line with the service's current state.
            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        }
        else
        {
            // Disabled when there is no service or when the service plays another list.
            seekBar.setEnabled(false);
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and the two hold the same
     * playlist. Most playback actions and every playback broadcast depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
     * telephony, where setting a ringtone is refused.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 this always returns true. From API 23 on, Settings.System.canWrite reports the
     * user's toggle from the system settings screen.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Shows the spinner on the refresh item when the menu exists. Otherwise it records the request
     * in showProgress for onCreateOptionsMenu to replay.
     */
    private void showProgressIndicator()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        else
        {
            showProgress = true;
        }
    }

    /**
     * Clears both the spinner and any deferred request for one.
     */
    private void hideProgressIndicator()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        showProgress = false;
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. A playlist built
     * with the id, modes and owner, but without fromResources, goes into the manager's static slot
     * before the EXPAND intent is sent. That intent carries the resource ids and asks for a save
     * afterwards. The answer comes as PLAYLIST_EXPANDED or ERROR, and the spinner shows until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belmeno.new12.Audio193871.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193871_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();

        Audio193871_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193871_track_files);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193871_track_titles);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193871_track_descriptions);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193871_track_types);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgressIndicator();
    }

    /**
     * Creates the adapter the first time and later rebinds it to the current playlist. It then
     * scrolls to the row saved by savePlaylistPosition, or 0 when none was saved.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio193871);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(preferences != null)
        {
            int listIndex = preferences.getInt(LIST_INDEX, 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending start plays the first track when the service is stopped, or when it is paused
        // on a different playlist. The request is consumed only once a playlist and the service
        // both exist.
        if(refreshPending)
        {
            if(playlist != null && audioService != null)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as its default, and the fallbacks below run only when
     * preferences is null. A stored name unknown to RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if(preferences != null)
        {
            repeatMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private PlaylistMode getShuffleMode()
    {
        PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if(preferences != null)
        {
            shuffleMode = PlaylistMode.valueOf(preferences.getString(PLAYLIST_MODE,
                    PlaylistMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.playlistMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True for any non-null uri other than the last one that failed. Example: after stream X
     * fails, asking for X again skips the lookup and shows empty metadata, while a stream Y is
     * still fetched.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the task and item at once. Then, on the main thread, it removes the progress dialog,
     * fills the dialog texts from the stream metadata, the tags and the item, and shows the track
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final AudioMetadata tags)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

                    // The empty metadata is compared by identity, so any other object counts as
                    // real stream data.
                    if(metadata != null && metadata != TrackMetadata.empty())
                    {
                        String crlf = System.getProperty("line.separator");

                        // Example: item title "Jazz" and stream title "Song" give "Jazz", two line
                        // separators, then "Song".
                        if(metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = (item.title + crlf + crlf + metadata.getStreamTitle());
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus is shown as online. Any other value is shown as
                        // offline.
                        String status = (metadata.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));

                        // Lines for status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined by line separators.
                        trackInfoShoutcast = (status + crlf +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                crlf + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                crlf + getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Missing tags give empty strings, which hide those sections in
                    // onPrepareDialog.
                    trackInfoArtist = (tags == null || tags.getArtist() == null) ? "" : tags.getArtist();
                    trackInfoAlbum = (tags == null || tags.getAlbum() == null) ? "" : tags.getAlbum();
                    trackInfoYear = (tags == null || tags.getYear() == null) ? "" : tags.getYear();
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist()
    {
        String intentAction = "com.belmeno.new12.Audio193871.PlaylistManager.action.SAVE";
        Intent intent = new Intent(intentAction, null, this, Audio193871_PlaylistManager.class);

        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio193871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row (0 when there is none), the playback state name and the
     * current index. Nothing is saved without a layout manager. refreshPlaylistView reads the row
     * back.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);

                    if(playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = null;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", then the uri if it is shown. An empty title falls back to the bare uri
     * with no extras. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            text = item.title;

            if(text == null || text.length() == 0)
            {
                text = (item.uri == null || item.uri.length() <= 0 ? "" : item.uri);
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // More examples: album "B" and year "2001" without an artist give "Song (B,
                // 2001)", and a year "1999" alone gives "Song (1999)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if(hasArtist)
                    {
                        text += artist;

                        if(hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        text += album;

                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The uri follows after a single space when text precedes it.
                if(item.hasShareableUri())
                {
                    if(text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for an empty result and fall back to
        // the app name.
        if(text.length() > 0)
        {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * A value of -1 selects the toolbar theme's text color as the active color; any other value is
     * used as given. The inactive color comes from the theme when there is one and otherwise
     * equals the active color. Controls get the active tint, and the mode indicators get the
     * inactive one until the indicator updates recolor them.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        // When the theme id is 0 here, activeColor keeps its previous value.
        if(toolbarColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(themeId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else
        {
            this.activeColor = toolbarColor;
        }

        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(themeId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId),
                    this.activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if(imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if(imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if(textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if(textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if(imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if(imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if(imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if(imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if(textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    // AndromoActivity

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme checker matches "material".
        return themeChecker.check(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * One checker shared by all instances.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 leaves the controls' background untouched. The foreground goes to
     * applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets a playlist. Depending on
     * the manager and the resources, the playlist is loaded in the background, built at once, or
     * awaited from a running job.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio193871_activity_title);

        // The stub is replaced by the music controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons share onClick, which dispatches by view id.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; setHasFixedSize is called on it right away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackLabelId == -1)
        {
            fallbackLabelId = AppUtils.getAppNameResId(this);
        }

        boolean needTrackInfoMetadata = false;

        // Restores the dialog, lookup, title and menu flags saved in onSaveInstanceState.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved item means a lookup was in progress; onPrepareDialog starts it again if the
            // progress dialog is shown again.
            if(gettingTrackItem != null)
            {
                needTrackInfoMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded in the background. Otherwise
        // the playlist is built from the resources here and shown at once.
        if(!Audio193871_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193871_track_types, R.array.Audio193871_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Example: a fresh start gives a maxAge of 86400000 milliseconds, that is 24
                // hours, while an open or loading track info dialog gives 0.
                boolean needUpdatedFolderLinks = (!showingTrackInfo && !needTrackInfoMetadata);
                long maxAge = (needUpdatedFolderLinks
                        ? 86400000L
                        : 0);

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.playlistId = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio193871_track_files, R.array.Audio193871_track_titles,
                        R.array.Audio193871_track_descriptions, R.array.Audio193871_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its broadcast will deliver the playlist. A fresh start
            // still works out the flags, a recreated activity keeps the restored ones, and an
            // expansion in progress shows the spinner.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio193871_track_types, R.array.Audio193871_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio193871_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }

        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            rotation = display.getRotation();
        }

        // Theme colors come first; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is pending or done. The START intent carries player type 0.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, so a repeated onStart registers it once. The
        // permission string means only senders holding it reach these receivers.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");

            filter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belmeno.new12.Audio193871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        // Brings the seek bar in line if the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. EXPANDED reruns the expansion, SAVED reloads
        // with a 24-hour max age, and any other status does nothing.
        if(playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Audio193871_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves unless the manager is already saving or expanding.
        if(playlistExpandable)
        {
            if(!Audio193871_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if(cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A pending bind counts too, since bindService has already been called.
        if(serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cleared views are looked up again later. A null trackTitleView also lets
        // updateSeekBar reset the title.
        trackTitleView = null;
        seekBar = null;

        // The blink restarts in onServiceConnected when the service is rebound while paused.
        if(blinkTimer != null)
        {
            blinkTimer.stop();

            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Any spinner is removed when the screen stops.
        hideProgressIndicator();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and current track are saved each time the screen loses focus.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled, and the service reference is dropped with the activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running; onCreate otherwise reads null.
        if(gettingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll is written only while the dialog is open; otherwise onCreate reads the
        // default 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; the permission is checked again on return. A granted
        // permission retries the pending action, which may next ask for storage permission.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setAsWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass always sees the result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and plays its current row, or row 0 without
            // a playlist.
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays this list, prev goes to the service. Otherwise only the
                // local selection moves, and nothing plays.
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if(getShuffleMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu appMenu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, appMenu);

        // Share stays visible on the bar with its icon, or is removed from the menu entirely.
        if(shareOnActionBar)
        {
            MenuItem shareItem = appMenu.findItem(R.id.share);

            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            appMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only with needRefreshAction, and a spinner deferred by
        // showProgressIndicator is shown now.
        if(needRefreshAction)
        {
            refreshMenuItem = appMenu.findItem(R.id.refresh);

            if(showProgress)
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            appMenu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, appMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu appMenu)
    {
        // Checks the radio item for the stored mode each time the menu opens.
        int menuItemId = 0;
        MenuItem shuffleItem = appMenu.findItem(R.id.shuffle_mode);

        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if(subMenu != null)
            {
                PlaylistMode shuffleMode = getShuffleMode();

                if(shuffleMode == PlaylistMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = appMenu.findItem(R.id.repeat_mode);

        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if(subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(appMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch(menuItem.getItemId())
        {
            case R.id.share:
                AudioItem audioItem;
                String shareText = "";

                // Share prefers the service's now-playing text, followed by the item uri when it
                // is shareable. Example: "Song" gives listening_to with "Song", then a space and
                // the uri. The service text is used even when the service plays another playlist.
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String statusText = audioService.getNowPlayingText();

                    if(statusText != null && statusText.length() > 0)
                    {
                        String noTrackText = getString(R.string.no_track);

                        if(!statusText.equals(noTrackText))
                        {
                            shareText = getString(R.string.listening_to, statusText);
                        }
                    }

                    audioItem = audioService.getCurrentItem();

                    if(audioItem != null && audioItem.hasShareableUri())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Otherwise this playlist's current item is described, and an empty result
                    // falls back to the app name.
                    audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    String intentAction = audioService.getStopAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Both shuffle items return false, so the superclass also sees the selection.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one they fall through to the
                // superclass.
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sends LOAD so the manager reads PLAYLIST_FILENAME, with maxAge in milliseconds. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent;
        String intentAction;

        intentAction = "com.belmeno.new12.Audio193871.PlaylistManager.action.LOAD";

        intent = new Intent(intentAction, null, this, Audio193871_PlaylistManager.class);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The group id selects the action and the item id carries the list index, as set up in
     * onCreateTrackContextMenu. An item id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int menuType = menuItem.getGroupId();
        int listIndex = menuItem.getItemId();
        AudioItem item;

        if(listIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch(menuType)
        {
            case RINGTONE_GROUP:
                // When writing settings is allowed, this goes straight to the storage permission
                // step. Otherwise the settings screen comes first and onActivityResult continues.
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsWithPermission(RINGTONE_GROUP, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_GROUP, listIndex);
                    }
                }
                break;

            case NOTIFICATION_GROUP:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsWithPermission(NOTIFICATION_GROUP, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_GROUP, listIndex);
                    }
                }
                break;

            case ALARM_GROUP:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsWithPermission(ALARM_GROUP, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_GROUP, listIndex);
                    }
                }
                break;

            // The share text comes from describeItem, with the app name as the fallback.
            case SHARE_GROUP:
                if(shareMenuEnabled)
                {
                    String title = "";
                    Intent intent = null;

                    if(playlist != null)
                    {
                        item = playlist.getItem(listIndex);

                        if(item != null)
                        {
                            title = describeItem(item);

                            if(title.length() == 0)
                            {
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, fallbackLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case TRACK_INFO_GROUP:
                if(playlist != null)
                {
                    item = playlist.getItem(listIndex);

                    if(item != null)
                    {
                        item.type.isLiveStream();

                        // The item is stored and the progress dialog shown; onPrepareDialog starts
                        // the lookup.
                        gettingTrackItem = item;

                        showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Cancelling needs the bound cache service and has no intent fallback.
            case CANCEL_DOWNLOAD_GROUP:
                if(playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(listIndex);

                    if(item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by a DELETE intent when the
            // service is not bound.
            case DELETE_FILE_GROUP:
                if(playlist != null)
                {
                    item = playlist.getItem(listIndex);

                    if(item != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            String intentAction = "com.belmeno.new12.AudioCache.action.DELETE";
                            Intent intent = new Intent(intentAction, null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.belmeno.new12.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cacheable items that are not live streams are downloaded with autoplay, through the
            // bound service or by intent.
            case DOWNLOAD_AND_AUTOPLAY_GROUP:
                if(playlist != null)
                {
                    item = playlist.getItem(listIndex);

                    if(item != null)
                    {
                        if(item.isCacheable() && !item.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                String intentAction = "com.belmeno.new12.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(intentAction, null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.belmeno.new12.extra.FROM_URI", item.uri);
                                intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case DOWNLOAD_GROUP:
                if(playlist != null)
                {
                    item = playlist.getItem(listIndex);

                    if(item != null)
                    {
                        if(item.isCacheable() && !item.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                String intentAction = "com.belmeno.new12.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(intentAction, null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.belmeno.new12.extra.FROM_URI", item.uri);
                                intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Both play actions go through playTrackAt.
            case PLAY_GROUP:
                playTrackAt(listIndex);
                break;

            case PLAY_NO_AUTO_START_GROUP:
                playTrackAt(listIndex);
                break;

            case PAUSE_GROUP:
                if(audioService != null && playlist != null)
                {
                    // Pause, stop and rewind affect the service only when it is playing this
                    // playlist and the row is the current one.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex));

                    if(isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        String intentAction = audioService.getPauseAction();
                        Intent intent = new Intent(intentAction, null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case STOP_GROUP:
                if(audioService != null && playlist != null)
                {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex));

                    if(isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        String intentAction = audioService.getStopAction();
                        Intent intent = new Intent(intentAction, null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Rewinding the current row seeks the service to 0 and clears the cached position. Any
            // other row only clears the cached position, which needs the cache service. The list
            // redraws only after a rewind.
            case REWIND_GROUP:
                if(audioService != null && playlist != null)
                {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex));

                    boolean rewound = false;

                    if(isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(listIndex), 0);
                        }

                        rewound = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(listIndex), 0);
                        rewound = true;
                    }

                    if(rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group reports handled, even when its checks skipped the action.
        return true;
    }

    private void setAsWithPermission(int ringtoneType, int trackIndex)
    {
        // The pending action is stored first so the permission callback knows which track to use.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(Audio193871.this, permission);

        boolean permissionAlreadyGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        // Without storage permission, this shows a rationale dialog or asks directly, then
        // returns; onRequestPermissionsResult continues the action. The group id serves as the
        // request code.
        if(!permissionAlreadyGranted)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String permissionMessage = getString(R.string.file_save_permission_request);

                showMessageDialog(permissionMessage, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // OK
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                // Reads pendingRingtoneType when OK is clicked.
                                ActivityCompat.requestPermissions(Audio193871.this,
                                        new String[]{permission}, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio193871.this,
                        new String[]{permission}, ringtoneType);
            }

            return;
        }

        // With permission granted, the group maps to a RingtoneManager type. Example: ALARM_GROUP
        // 3 becomes TYPE_ALARM. The pending action is then cleared.
        switch(ringtoneType)
        {
            case RINGTONE_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the track menu. Each item's id is the list index, which onContextItemSelected reads
     * back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int listIndex)
    {
        // No playlist or an invalid index gives no menu at all.
        if(playlist == null || !playlist.isValidIndex(listIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(listIndex);

        // Track info is offered only when the row has an item.
        if(item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_GROUP, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on phones.
        if(ringtoneMenuEnabled && isPhoneDevice())
        {
            contextMenu.add(RINGTONE_GROUP, listIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationMenuEnabled)
        {
            contextMenu.add(NOTIFICATION_GROUP, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmMenuEnabled)
        {
            contextMenu.add(ALARM_GROUP, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareMenuEnabled)
        {
            contextMenu.add(SHARE_GROUP, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Finishes a sound action after a storage permission request made by setAsWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        boolean permissionGranted;

        // The request code picks the sound type, and pendingTrackIndex supplies the track.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                // Empty grantResults, as when the request is interrupted, count as a denial.
                permissionGranted =
                        (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if(permissionGranted)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                permissionGranted =
                        (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if(permissionGranted)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_WRITE_ALARM:
                permissionGranted =
                        (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if(permissionGranted)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared whatever the outcome.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackClick(int listIndex)
    {
        // Negative indexes are ignored.
        if(listIndex >= 0)
        {
            playTrackAt(listIndex);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated each time the dialog is created and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog customAlert = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog clears the flag, so a later recreation does not show
                        // it again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                return customAlert;

            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and forgets its item.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Filled only when showingTrackInfo is set and the view exists.
        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo)
            {
                if(trackInfoView != null)
                {
                    String titleText = trackInfoTitle;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(textView != null)
                    {
                        // An empty or null title shows track_has_no_title.
                        if(titleText == null || titleText.length() <= 0)
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            textView.setText(titleText);
                        }
                    }

                    // Each section's heading, divider and value are shown only with non-empty
                    // data. The same pattern repeats for album, year, stream status and
                    // description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String data = trackInfoArtist;

                    if(data != null && data.length() > 0)
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(valueView != null)
                        {
                            valueView.setText(data);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    data = trackInfoAlbum;

                    if(data != null && data.length() > 0)
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(valueView != null)
                        {
                            valueView.setText(data);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    data = trackInfoYear;

                    if(data != null && data.length() > 0)
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(valueView != null)
                        {
                            valueView.setText(data);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    data = trackInfoShoutcast;

                    if(data != null && data.length() > 0)
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(valueView != null)
                        {
                            valueView.setText(data);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    data = trackInfoDescription;

                    if(data != null && data.length() > 0)
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(valueView != null)
                        {
                            valueView.setText(data);
                            valueView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the dialog has laid out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                scrollView.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if(id == DIALOG_GET_TRACK_INFO_PROGRESS)
        {
            // Starts the lookup for the stored item each time the progress dialog is shown.
            final AudioItem item = gettingTrackItem;

            if(item != null)
            {
                // Live streams use stream metadata, unless this uri failed last time. In that case
                // the info shows at once without it.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        gettingTrackItem = item;

                        TrackInfoTask.DataListener<TrackMetadata> listener = new TrackInfoTask.DataListener<TrackMetadata>()
                        {
                            @Override
                            public void dataAvailable(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void dataCancelled()
                            {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                            }

                            @Override
                            public void dataFailed(TrackMetadata metadata)
                            {
                                // A failure records the uri, so the next request for it skips the
                                // lookup.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackMetadata.empty(), null);
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                }
                else
                {
                    // Other items read their tags from an asset or a file.
                    gettingTrackItem = item;

                    // File and asset lookups show the tags with the title and description.
                    TrackInfoTask.DataListener<AudioMetadata> listener = new TrackInfoTask.DataListener<AudioMetadata>()
                    {
                        @Override
                        public void dataAvailable(AudioMetadata metadata)
                        {
                            showTrackInfo(item, TrackMetadata.empty(), metadata);
                        }

                        @Override
                        public void dataCancelled()
                        {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }

                        @Override
                        public void dataFailed(AudioMetadata metadata)
                        {
                            showTrackInfo(item, TrackMetadata.empty(), null);
                        }
                    };

                    // Assets are opened under the playlist folder. Example: folder "audio" with
                    // uri "a.mp3" gives "audio/a.mp3", while a null or empty folder gives "a.mp3".
                    if(item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);

                        trackInfoTask = assetTask;

                        try
                        {
                            String trackUri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = (folder == null || "".equals(folder)
                                    ? trackUri
                                    : folder + "/" + trackUri);

                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the info dialog still shows the
                            // title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are read as files by their uri.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);

                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item, the progress dialog is removed in a posted runnable, after
                // onPrepareDialog returns.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }
}
