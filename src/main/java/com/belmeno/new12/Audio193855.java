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

import java.io.File;
import java.io.IOException;

public class Audio193855 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * UI state
     */

    private static boolean firstRun = true;

    // Colors
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    // Track info dialog members:
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoLoader;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    private boolean retainingInstance;

    private boolean refreshProgressRequested;

    private boolean needRefresh;

    private MenuItem refreshMenuItem;

    private int displayRotation = -1;

    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;


    /*
     * Audio playback
     */

    /** Current playlist */
    private Playlist playlist;

    /** Currently bound audio service */
    private AudioService audioService;

    /** Type of player to use */
    private PlayerType playbackType = PlayerType.STREAM;

    /** Whether the service is connected or not. */
    private boolean serviceBound = false;

    /** Whether the service is starting up, i.e. has been bound, but not connected. */
    private boolean serviceStarting = false;

    /** Current track status text */
    private String statusText;

    /** Current track title view */
    private TextView trackTitleView;

    /** SeekBar showing playback progress */
    private SeekBar seekBar;

    /** Button to start playback (visible when NOT playing) */
    private ImageButton playButton;

    /** Button to pause playback (visible when playing) */
    private ImageButton pauseButton;

    /** Current playback time view */
    private TextView currentTimeView;

    /** Total time view */
    private TextView totalTimeView;

    /** Toast message */
    private Toast toast = null;

    /** Receives broadcasts from the AudioService */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receives broadcasts from the SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receives broadcasts from the playlist manager */
    private PlaylistManagerReceiver playlistReceiver;


    /*
     * Audio cache
     */

    /** Currently bound cache service */
    private AudioCacheService cacheService;

    /** Whether the cache service is connected or not. */
    private boolean cacheServiceBound;

    /** Cache store, cleared when the cache service disconnects */
    private AudioCacheStore cacheStore;

    /** Updates the cache status of the current playlist */
    private Audio193855.CacheSyncTask cacheSyncTask;

    /*
     * Saved state
     */

    /** Whether the playlist is built from embedded tracks and can be expanded */
    private boolean playlistExpandable;

    /** Whether to start playback after the playlist is refreshed */
    private boolean refreshPending;

    int appNameResId = -1;


    /*
     * Static components
     */

    /** Theme checker helper */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();


    /*
     * Playlist view components
     */

    /** RecyclerView showing the track list */
    protected RecyclerView listView;

    /** RecyclerView layout manager */
    protected LinearLayoutManager layoutManager;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /*
     * Activity life cycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the action bar title
        setToolbarTitle(R.string.Audio193855_activity_title);

        // Initialize the music controls if necessary
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub!= null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
            // looks it up as R.id.music_controls and casts it to LinearLayout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Configure pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        // Add click listeners for prev, next, shuffle, and repeat
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Configure the RecyclerView
        this.listView = (RecyclerView) findViewById(R.id.recycler);
        this.listView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.listView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been read yet. It is used as the fallback share text key.
        if (appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        // Initialize fields from the saved instance state, if present
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            // Indicates whether or not the user was viewing track info details
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The last HTML we had trouble parsing
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Track info member variables:
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way when the state was saved makes the saved playlist load
            // at any age, with maximum age 0 below.
            if (this.trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Indeterminate progress action view
            this.refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores the deferred spinner request and whether the Refresh menu item exists;
            // onCreateOptionsMenu reads both.
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Whether or not the playlist can be expanded
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // By default, don't refresh after loading the playlist
        this.refreshPending = false;

        // Check whether the playlist manager is already loading or expanding
        if (Audio193855_PlaylistManager.isLoadingOrExpanding(this)) {

            // If this is the first run, we need to determine whether the playlist is expandable
            if (savedInstanceState == null) {
                // This sets both flags in one step. When the manager is already busy, the Refresh
                // item is shown whenever the playlist is expandable. Restored instances keep their
                // saved values instead.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193855_track_types, R.array.Audio193855_track_files);
            }

            // Start showing the progress indicator if necessary
            if (Audio193855_PlaylistManager.isExpanding(this)) {
                // The spinner is only for expansion; loading alone shows no progress.
                showRefreshProgress();
            }
        }

        else {

            // Check to see whether we have any track types embedded as resources
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193855_track_types, R.array.Audio193855_track_files);

            // If we have embedded tracks, check for a saved playlist
            if (playlistExpandable) {

                // Refresh the action bar regardless of whether or not the playlist exists
                needRefresh = true;

                // Load the playlist asynchronously
                final long maxAge = (showingTrackInfo || fetchingTrackInfo) ? 0 : 1000*60*60*24;
                // A maximum age of 0 makes the manager accept a saved playlist of any age;
                // this happens when the track info dialog was open or a track info fetch was under
                // way before recreation. Otherwise the limit is 1000*60*60*24 = 86,400,000 ms, or
                // 24 hours.
                loadPlaylist(maxAge);

            }

            // Otherwise, create the playlist manually and refresh the list
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path "Audio193855/playlist_667374_657151_193855" is the same one
                // expandPlaylist uses for this playlist.
                expander.playlistId = "Audio193855/playlist_667374_657151_193855";
                final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio193855_track_files, R.array.Audio193855_track_titles, R.array.Audio193855_track_descriptions,
                        R.array.Audio193855_track_types);
                // Repeat and shuffle come from the saved preferences, so a rebuilt playlist keeps
                // the user's last modes.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playlistMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();

                // Populate the list
                refreshList();
            }
        }

        // Allow volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives a Surface.ROTATION_* constant; -1 remains if no display is available.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply the default colors for text and icons
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the instance is being carried across a configuration change; onPause resets it
        // to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Theme the Share icon
        if (this.shareMenuEnabled) {
            // With sharing enabled the share item always shows as an action; otherwise it is
            // removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }

        // Show or hide the Refresh menu item based on whether we need it or not
        if (needRefresh) {
            // The item is kept so the spinner can be attached to it later. Without needRefresh the
            // field is nulled and showRefreshProgress only records the request.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // This honours a showRefreshProgress call made before the menu existed, or one
            // restored from saved state.
            if (refreshProgressRequested) {
                showRefreshProgress();
            }
        }

        // Otherwise, remove the menu item so it's not displayed
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Initialize shuffle mode checked state
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                // Only one item per submenu is checked. Anything other than SEQUENTIAL checks
                // "shuffle on".
                final MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Initialize repeat mode checked state
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId;
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String shareText = "";

                // Get the track URL
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // The service's text is used only if it is non-empty and not the no_track
                    // placeholder. The uri is appended only when shareable.
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the playlist's current item is described.
                    // Index -1 means there is none.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // If we didn't get one, fall back to the generic share text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);

                // Mark the item as handled
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through the service's own stop action and service class. Nothing
                    // happens if no service is bound.
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                // Mark the item as handled
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so refreshList can scroll back
                // after the new playlist arrives.
                savePlaybackPosition();
                expandPlaylist();

                // Mark the item as handled
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                // false lets super also see the shuffle selection after the mode has been applied.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise they go
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Mark the item as handled
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Allow super to handle the item if this method didn't handle it
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read the playback type preference
        this.playbackType = PodcastPreferences.getPlayerType(this);

        // Bind the service if necessary
        if (!serviceBound && !serviceStarting) {
            // serviceStarting blocks a second bind between bindService and onServiceConnected.
            // Both flags are reset only in onStop, and only once the connection has completed.
            this.serviceStarting = true;

            // Bind the service
            final Intent service = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
            this.bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to AudioService broadcasts
        if (this.audioServiceReceiver == null) {
            // Receivers are created and registered only when their field is null. onStop
            // unregisters them and nulls the fields, so each start and stop pair registers exactly
            // once.
            IntentFilter filter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        // Create a SetRingtoneReceiver if necessary
        if (this.ringtoneReceiver == null) {

            // Register to receive ringtone-related broadcasts
            IntentFilter rFilter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        // Register to receive status changes from the playlist manager
        if (this.playlistReceiver == null) {
            IntentFilter pFilter = new IntentFilter("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pFilter.addAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pFilter.addAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pFilter.addAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pFilter.addAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.ERROR");
            pFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, pFilter, "com.belmeno.new12.permission.BROADCAST", null);
            }
        }

        // Views may have been dropped in onStop, so the seek bar is looked up again and synced
        // with the service.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save playback position
        savePlaybackPosition();

        // Don't retain the instance
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persist track data if necessary
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding. An expansion
            // saves its own result.
            if (!Audio193855_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop any running tasks
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the sync task. Its loops check isCancelled, and
            // onPostExecute skips the redraw after cancellation.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound || serviceStarting) {
            // Unbinding here is paired with the bind in onStart. Clearing both flags lets the next
            // onStart bind again.
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        // Unregister broadcast receivers
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // Release view references; they are looked up again when needed
        this.trackTitleView = null;
        // View references are dropped; setTrackTitle, setCurrentTime and updateSeekBar look them
        // up again. A null trackTitleView also makes updateSeekBar refresh the title from the
        // service.
        this.seekBar = null;

        // Stop blinking; onServiceConnected starts it again while the service is paused
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Stop the status indicator
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If we have embedded tracks, check for an up-to-date playlist
        if (playlistExpandable) {

            // Reset ads
            AdLoader.reset();

            // We've previously been initialized, and the playlist might have expired,
            // so refresh it now using the manager.
            final PlaylistStatus status = Audio193855_PlaylistManager.getStatus(this);
            // After a stop and restart, an expanded playlist is expanded again, while a saved one
            // is reloaded if it is no older than 24 hours. Any other status leaves the current
            // list alone.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Same 24-hour limit as onCreate: 24*60*60*1000 = 86,400,000 ms.
                loadPlaylist(24L*60L*60L*1000L); // 24 hours
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Every key written here must match the one read in onCreate, including "LastBad7Html".
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (trackInfoItem != null) {
            // The item is written only while a fetch is pending. Its presence on restore makes the
            // saved playlist load at any age.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The last HTML we had trouble parsing
        outState.putString("LastBad7Html", lastBadHtml);

        // Indicate if the user was viewing track info details
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only while the info dialog is open. Otherwise the last
            // stored value is kept.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info member variables:
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Indeterminate progress
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);

        // Whether we need to include the Refresh menu item
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Whether or not the playlist can be expanded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        // For items built in onCreateTrackContextMenu, the item id carries the list position and
        // the group id carries the action. The groups are 1 ringtone, 2 notification, 3 alarm, 4
        // share and 6 track info; groups 11 to 19 are download, playback and cache actions. Ids
        // equal to RecyclerView.NO_POSITION (-1) go straight to super.
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            // An unknown group returns super's answer directly. Every group listed here reports
            // the item as handled, even when nothing could be done.
            final int group = item.getGroupId();
            switch (group) {
                // Set as ringtone
                case 1:
                    // Each sound type first needs WRITE_SETTINGS. Without it the request is parked
                    // and the Settings screen is shown; with it, only the storage permission check
                    // remains.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                // Set as notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                // Set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share
                case 4:
                    if (shareEnabled) {

                        // Get the item at the current position
                        AudioItem audioItem = null;
                        Intent share = null;

                        // Get the track URL
                        if (playlist != null) {
                            // A position outside the playlist gives no item, and a toast is shown
                            // instead.
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                // Describe the item
                                String shareText = describeItem(audioItem);

                                // If we didn't get one, fall back to the generic share text
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Share it
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Track info
                case 6:
                    if (playlist != null) {

                        // Get the corresponding AudioItem
                        final AudioItem audioItem = playlist.getItem(position);
                        // The item is recorded before showDialog(3) so a restart during the fetch
                        // restores it from saved state.
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Record it in case something interrupts us
                            this.trackInfoItem = audioItem;

                            // Show the dialog
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play
                case 11:
                    if (playlist != null) {

                        // Get the track
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // Only download non-streaming files
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                // Queue the download
                                if (cacheService != null) {
                                    // Live streams and items that are not downloadable are
                                    // skipped. When the cache service is not bound, the request
                                    // goes to it as a start intent with the uri and autoplay flag.
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {

                                    // Talk to the service through an intent
                                    final Intent downloadAndPlay = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlay.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
                                    downloadAndPlay.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
                                    startService(downloadAndPlay);
                                }
                            }
                        }
                    }
                    break;
                // Download
                case 12:
                    if (playlist != null) {

                        // Get the track
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // Only download non-streaming files
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                // Queue the download
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {

                                    // Talk to the service through an intent
                                    final Intent download = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                // Cancel download
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback for this
                    // action.
                    if (playlist != null && cacheService != null) {

                        // Get the track
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // Cancel the download
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play
                case 14:
                    playTrackAt(position);
                    break;
                // Group 15 behaves the same as group 14.
                case 15:
                    playTrackAt(position);
                    break;
                // Pause
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // The pause is sent only when the service is on this playlist and at
                            // this position. The stored start position and resume flag are reset
                            // first.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Stop
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Reset position
                case 18:
                    if (audioService != null && playlist != null) {
                        // For the playing track, the service seeks to 0 and the cache record is
                        // reset. For any other track, only the cache record is reset, which needs
                        // a bound cache service. The list is redrawn whenever something changed.
                        boolean refreshNeeded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            // Update the cache record
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            final RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete downloaded file
                case 19:
                    if (playlist != null) {

                        // Get the track
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // Delete the downloaded file
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {

                                // Talk to the service through an intent
                                final Intent delete = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the loader and release the track item
        if (this.trackInfoLoader != null) {
            // cancel(true) interrupts the metadata fetch. The item is dropped too, so a late
            // restore finds nothing to fetch.
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;

        // Dereference the AudioService
        this.audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Helper Methods
     */

    private void expandPlaylist() {

        // Use the PlaylistManager to expand the playlist
        final Intent expand = new Intent("com.belmeno.new12.Audio193855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193855_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio193855/playlist_667374_657151_193855";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This playlist has a path and modes but no tracks. The manager receives it through
        // setCurrentPlaylist, and the track arrays travel as resource ids in the intent extras.
        // The result is read back with getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
        Audio193855_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193855_track_files);
        expand.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193855_track_titles);
        expand.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193855_track_descriptions);
        expand.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193855_track_types);
        // The file name "Audio193855_playlist.json" is shared by loadPlaylist, savePlaylist and
        // expandPlaylist. Changing it in one place splits the saved playlist.
        expand.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193855_playlist.json");
        // The manager is asked to save after expanding. The PLAYLIST_EXPANDED handler therefore
        // does not call savePlaylist, unlike the PLAYLIST_LOADED one.
        expand.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // Show the indeterminate progress action view
        showRefreshProgress();
    }

    /**
     * Saves the activity's playlist to "Audio193855_playlist.json" through the playlist manager
     * service.
     */
    private void savePlaylist() {

        // Save the playlist
        final Intent savePlaylistIntent = new Intent("com.belmeno.new12.Audio193855.PlaylistManager.action.SAVE", null, this, Audio193855_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193855_playlist.json");
        // The playlist goes to the manager through its static slot, not as an intent extra, so it
        // must be set before the service is started.
        Audio193855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Reuses one Toast so a new message replaces the visible one instead of queuing. Null or empty
     * messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaybackPosition() {

        // Get the list position
        if (layoutManager != null) {
            // NO_POSITION, meaning no row fully visible, is stored as 0 so the restore in
            // refreshList always gets a valid index.
            int anchorItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (anchorItem == RecyclerView.NO_POSITION) {
                anchorItem = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {

                    // Save the index of the first line displayed
                    edit.putInt("listIndex", anchorItem);

                    // Save the player status
                    if (playlist != null) {
                        // The player state is stored by enum name, and the current index can be -1
                        // when there is no current track.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save changes
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {

        // Use the PlaylistManager to load the playlist
        final Intent serviceIntent = new Intent("com.belmeno.new12.Audio193855.PlaylistManager.action.LOAD", null, this, Audio193855_PlaylistManager.class);
        serviceIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193855_playlist.json");
        serviceIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * If the Refresh menu item does not exist yet, for example before onCreateOptionsMenu, the
     * request is remembered in refreshProgressRequested. onCreateOptionsMenu then shows the
     * spinner, and the flag is also carried in the saved state.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshProgressRequested = false;
        }
        else {
            this.refreshProgressRequested = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred request does not resurface in
     * onCreateOptionsMenu.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.refreshProgressRequested = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The saved scroll position
     * is reapplied on every call.
     */
    private void refreshList() {

        // Set the list's adapter
        if (this.listView != null) {

            // Create the adapter for the first time
            if (this.listView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio193855);
                this.listView.setAdapter(adapter);
            }

            // Reuse the existing adapter
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.listView.getAdapter();

                // Hand the adapter the new playlist
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position, if necessary
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                // First visible item
                final int listIndex = prefs.getInt("listIndex", 0);
                // listIndex is the first fully visible row stored by savePlaybackPosition, or 0
                // when nothing was stored.
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If we're refreshing, play the first track if necessary
            if (refreshPending && playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean same = playlist.isSamePlaylist(currentPlaylist);

                // Start over if the player is stopped, or paused on a different list
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // A pending refresh starts over only if the service is stopped, or paused on a
                    // different playlist. Playback of this playlist is never restarted.
                    playTrackAt(0);
                }

                // Reset the flag
                this.refreshPending = false;
            }
        }
    }

    /**
     * Moves the local cursor and asks the service to play the item at position. Without an adapter
     * item or a bound service, only the local cursor moves.
     */
    private void playTrackAt(final int position) {

        // Set the position
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item
        AudioItem audioItem = null;
        // The item is read from the adapter, not the playlist, so a position with no row plays
        // nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {

            // Update the playlist
            audioService.setPlaylist(playlist);
            // startPosition 0 and resumePlayback false make the track start from the beginning
            // instead of a stored position.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Ask the service to play the track
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service gets the index, not the item, so it must already hold this playlist
            // through setPlaylist above.
            serviceIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clear the trackTitleView field
            this.trackTitleView = null;

            // Bind to the service if necessary
            if (!serviceBound) {
                // If the service is not bound yet, it is bound with the same play intent.
                // onServiceConnected then syncs the controls, so updateSeekBar is only called
                // directly when already bound.
                this.serviceStarting = true;

                // Bind the service
                this.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {

                // Update the playback controls
                updateSeekBar();
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for WRITE_SETTINGS, so writing counts as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Indicates whether or not the device can make phone calls
     */
    private boolean hasPhoneService() {
        // If no TelephonyManager is available, the device is assumed to have phone service.
        boolean hasPhoneService = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }


    /*
     * AudioService
     */

    /** Manages communication between the service and the UI */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once the bind from onStart or playTrackAt completes. It reconciles this activity's
        // playlist with whatever the service is already holding.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            // We've bound to the service, cast the IBinder and get the service instance
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the state of the UI widgets
            updateSeekBar();

            // Set the current time to blink
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Attaching to a service that is already paused starts the blinking time display,
                // as a Paused broadcast would.
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Update the active playlist
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by this one, starting from
                // position 0. A different non-empty playlist is left playing untouched.
                final Playlist currentPlaylist = audioService.getPlaylist();

                // Replace the playlist if the current is empty
                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    // Save the playlist to the audioService
                    audioService.setPlaylist(playlist);

                    // Prepare the playlist to play from track zero
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else {

                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance so the cursor and playback state are shared rather than copied.
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update the playlist view if necessary
                        final PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Start playing the first track
                if (refreshPending) {
                    // refreshPending is consumed here when the service connects after the list was
                    // built. refreshList consumes it when the service is already present.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Set the shuffle and repeat indicators
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {

            // Called when the connection with the service has been lost
            serviceBound = false;
        }
    };

    /**
     * True only when a service is bound, a playlist exists and both describe the same playlist.
     * Most controls use this test to choose between the service and the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Hands the new playlist to the audio service, keeping the current track position where possible */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Hands the new playlist to the service and keeps the service's cursor on the same track
        // when the playlist object is replaced. It does nothing without a service or a new
        // playlist. If the service holds a playlist that is not this one and is unrelated to the
        // new one, it returns before setPlaylist, so the service keeps that playback. With no
        // active playlist in the service, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepareComparison();

                // Only carry the position over from a different playlist object
                if (!activePlaylist.isSameInstance(playlist)) {

                    // Leave the service alone if the playlists aren't related
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // First attempt to match currentPosition
                    int newPosition = activePlaylist.getCurrentIndex();
                    // The old list's cursor is trusted only if it still points at the item the
                    // service is playing. For example, with old index 2 holding the playing item,
                    // the new list gets cursor 2. If the cursor is -1 or points elsewhere, the
                    // item is looked up in the new list, first as an item and then by URI.
                    if (newPosition == -1 || !AudioItem.areSame(activePlaylist.getItem(newPosition), audioService.getCurrentItem())) {

                        // Then attempt to match the active AudioItem
                        final AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {

                            // First try to match the item
                            newPosition = newPlaylist.indexOf(currentAudioItem);

                            // Failing that, try to match by URI
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            newPosition = -1;
                        }
                    }

                    // Restore the current position
                    if (newPlaylist.isValidIndex(newPosition)) {
                        // A lookup that found nothing leaves -1, which fails isValidIndex, so the
                        // new list keeps whatever cursor it was built with.
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // Update the playback state of the new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This also runs when the service had no playlist at all, so any playlist passed in
            // becomes the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Don't respond if the activity isn't playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Start or stop progress depending on the playback state
            if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.belmeno.new12.extra.STATE");
                intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant. Enum
                // valueOf throws on an unknown name and on null.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:

                        // Update now playing
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:

                        // Get the seek bar if necessary
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Clear the seek bar and current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Change the buttons back
                        updatePlayPauseButtons(false);

                        // Stop blinking and show the current time
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:

                        // Show pause button
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Set the current time to blink
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                    default:
                        break;
                }

                // Refresh the list so that changes are reflected, ex. the playback status indicator
                final RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the current time
            else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Update the now playing string
            else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no_track string rather than as a blank
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    // Leave the status blank if playback has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // While stopped, incoming text is replaced by a blank. This does not
                        // happen when the title currently shows no_track.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            // Show service errors in the status text
            else if (!"com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belmeno.new12.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. TRACK_CHANGED is subscribed to in onStart but
                // takes no action here.
                final String errorMessage = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        // Don't show the pause button if we aren't playing the current list
        final boolean show = isPlaying && isPlayingCurrentPlaylist();

        // Get the play button reference
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Show or hide the play button
        if (playButton != null) {

            // Hide the play button if currently playing this playlist
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get the pause button reference
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Show or hide the pause button
        if (pauseButton != null) {

            // Show the pause button if currently playing AND playing this playlist
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it is playing. The chain ends when playback stops, the
     * service is gone or seekBar is null; seekBar is cleared in onStop. Each pass reposts on the
     * seek bar's own queue.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    // A position of -1 means we don't have position info
                    else {
                        // A position of -1 means there is no position info. ProgressBar clamps
                        // values below zero, so the bar shows empty.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Check again in one second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created when the activity is constructed, so it uses the main thread's looper. Runnables
     * posted from loader callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the seek bar up on every call. It stays disabled unless the service is playing this
     * playlist.
     */
    private void updateSeekBar() {

        // Get the seek bar
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Set the seek bar to match playback status and duration
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Update the track info if there is a current track
                if (audioService.hasCurrentTrack()) {

                    // Update the track length
                    seekBar.setMax(audioService.getDuration());

                    // Set the title if the view hasn't been looked up yet
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current time
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total time
                    final int duration = audioService.getDuration();
                    // A duration of -1 means unknown, and the total is shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Start up the progress updater while playing
                    if (audioService.isPlaying()) {
                        // This starts a polling chain only while playing. Paused or stopped states
                        // keep the values set above until a state broadcast calls updateSeekBar
                        // again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // Clear the progress bar if not playing yet
                else {
                    seekBar.setProgress(0);
                }

                // Listen for manual seeks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Dragging always updates the time label but seeks only when this playlist
                        // is the one playing.
                        if (fromUser && audioService != null) {

                            // Only update the playback time if this playlist is actually playing
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the UI
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                // Update the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // Otherwise, disable the seek bar
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Closes the progress dialog when the item to fetch has been lost and tells the user with a
     * toast.
     */
    private class TrackInfoClearRunnable implements Runnable {
        private Context context;

        public TrackInfoClearRunnable(final Context context) {
            this.context = context;
        }

        public void run() {

            // Close the dialog
            removeDialog(3);

            // Show an error message
            showToast(context.getString(R.string.getting_track_info_cleared));
        }
    }

    /**
     * Closes the progress dialog and shows an alert whose wording depends on whether the item is a
     * live stream.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private AudioItem audioItem;
        private Context context;

        public TrackInfoErrorRunnable(final Context context, final AudioItem audioItem) {
            this.context = context;
            this.audioItem = audioItem;
        }

        public void run() {

            // Close the dialog
            removeDialog(3);

            // Show an error message
            String errorMessage = context.getString(R.string.getting_track_info_failed_unknown);
            // Live streams get the generic message and files get "file not found". The caller's
            // error text is not shown.
            if (!audioItem.type.isLiveStream()) {
                errorMessage = context.getString(R.string.getting_track_info_failed_file_not_found);
            }

            // Show an alert
            showConfirmDialog(errorMessage, null, null);
        }
    }

    /**
     * Called from loader callbacks. The fields are cleared before the post so a cancel on the
     * progress dialog no longer finds a loader. All view and dialog work is moved to the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata, final AudioMetadata tags) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove "getting track info" dialog
                    removeDialog(3);

                    // Build shoutcast description (title and stream statistics)
                    final String lineBreak = System.getProperty("line.separator");
                    // Metadata is compared by reference, so only the exact instance returned by
                    // TrackMetadata.empty() counts as empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream block is a status line followed by four statistics lines, all
                        // joined with the platform line separator. A non-zero streamStatus reads
                        // as online.
                        trackInfoShoutcast =
                                (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + lineBreak +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.uniqueListeners) + lineBreak
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineBreak
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineBreak
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's or asset's tags. A missing tag, or
                    // a stream, leaves them blank, so onPrepareDialog hides those rows.
                    trackInfoArtist = ((tags == null) || (tags.getArtist() == null)) ? "" : tags.getArtist();
                    trackInfoAlbum = ((tags == null) || (tags.getAlbum() == null)) ? "" : tags.getAlbum();
                    trackInfoYear = ((tags == null) || (tags.getYear() == null)) ? "" : tags.getYear();

                    // Podcast description
                    trackInfoDescription = audioItem.description;

                    // Reset scroll
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // Dialog 2 is filled in onPrepareDialog from the trackInfo fields set above.
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Loader callback for files and assets. Errors clear the pending fetch and post the error
     * dialog; success shows the track info with the file's tags, without stream statistics.
     */
    private class FileFetchListener implements TrackInfoTask.DataListener<AudioMetadata> {
        private AudioItem audioItem;

        public FileFetchListener(final Context context, final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void dataFailed(final AudioMetadata metadata) {
            trackInfoLoader = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(Audio193855.this, audioItem));
            }
        }

        public void dataAvailable(final AudioMetadata metadata) {
            showTrackInfo(audioItem, TrackMetadata.empty(), metadata);
        }

        public void dataCancelled() {
        }
    }

    /**
     * Loader callback for live streams. It behaves like FileFetchListener.
     */
    private class StreamFetchListener implements TrackInfoTask.DataListener<TrackMetadata> {
        private AudioItem audioItem;

        public StreamFetchListener(final Context context, final AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void dataFailed(final TrackMetadata metadata) {
            trackInfoLoader = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(Audio193855.this, audioItem));
            }
        }

        public void dataAvailable(final TrackMetadata metadata) {
            showTrackInfo(audioItem, metadata, null);
        }

        public void dataCancelled() {
        }
    }

    /**
     * Dialog id 2 is the track info view and id 3 is the "getting track info" progress dialog. The
     * ids must match the showDialog and removeDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:

                // Create the content view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case 3:

                // Display a "getting track info" dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running. After a result,
                        // showTrackInfo has already cleared the loader, so this does nothing.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each optional row, with its
        // heading and divider, is hidden when its text is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Title field is always set
                final TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleField != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleField.setText(trackInfoTitle);
                    }
                    else {
                        titleField.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist field doesn't always have a value
                final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistField != null) {
                        artistField.setText(trackInfoArtist);
                        artistField.setVisibility(View.VISIBLE);
                    }
                }

                // Otherwise, hide the artist field and label
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistField != null) {
                        artistField.setVisibility(View.GONE);
                    }
                }

                // Album field doesn't always have a value
                final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumField != null) {
                        albumField.setText(trackInfoAlbum);
                        albumField.setVisibility(View.VISIBLE);
                    }
                }

                // Otherwise, hide the album field and label
                else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumField != null) {
                        albumField.setVisibility(View.GONE);
                    }
                }

                // Year field doesn't always have a value
                final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearField != null) {
                        yearField.setText(trackInfoYear);
                        yearField.setVisibility(View.VISIBLE);
                    }
                }

                // Otherwise, hide the year field and label
                else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearField != null) {
                        yearField.setVisibility(View.GONE);
                    }
                }

                // Shoutcast field doesn't always have a value
                final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastField != null) {
                        shoutcastField.setText(trackInfoShoutcast);
                        shoutcastField.setVisibility(View.VISIBLE);
                    }
                }

                // Otherwise, hide the shoutcast field and label
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastField != null) {
                        shoutcastField.setVisibility(View.GONE);
                    }
                }

                // Description field doesn't always have a value
                final View descLabel = trackInfoView.findViewById(R.id.description_heading);
                final View descDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descField = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descLabel != null) {
                        descLabel.setVisibility(View.VISIBLE);
                    }
                    if (descDivider != null) {
                        descDivider.setVisibility(View.VISIBLE);
                    }
                    if (descField != null) {
                        descField.setText(trackInfoDescription);
                        descField.setVisibility(View.VISIBLE);

                        // Try to restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is deferred with post so it runs after the text
                            // has been laid out and the scroll range exists.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }

                // Otherwise, hide the description field and label
                else {
                    if (descLabel != null) {
                        descLabel.setVisibility(View.GONE);
                    }
                    if (descDivider != null) {
                        descDivider.setVisibility(View.GONE);
                    }
                    if (descField != null) {
                        descField.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A managed dialog passes through here on every showDialog call and after recreation.
            // The fetch therefore restarts from the trackInfoItem restored in onCreate. A null
            // item means there is nothing to fetch, and the dialog is closed.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {

                // Metadata will come from the stream
                if (audioItem.type.isLiveStream()) {

                    // Only fetch if this stream didn't produce the last bad HTML
                    if (isNewBadHtml(audioItem.uri)) {

                        // Streams whose URL equals lastBadHtml are not fetched again. They show
                        // the dialog with empty metadata instead.
                        this.trackInfoItem = audioItem;
                        final StreamMetadataTask loader = new StreamMetadataTask(new StreamFetchListener(this, audioItem));

                        // Fetch metadata from the stream
                        trackInfoLoader = loader;
                        loader.execute(audioItem.uri);
                    }

                    // Show the track info with blank metadata
                    else {
                        // TrackMetadata.empty() is treated as "no metadata" in showTrackInfo,
                        // which then shows only the title and no stream details.
                        showTrackInfo(audioItem, TrackMetadata.empty(), null);
                    }
                }

                // Metadata will come from the file
                else {

                    // Store the audio item as a backup
                    this.trackInfoItem = audioItem;

                    // Build the listener
                    final FileFetchListener listener = new FileFetchListener(this, audioItem);

                    // Asset tracks are read through a file descriptor
                    if (audioItem.isAsset()) {
                        final AssetMetadataTask assetTask =
                                new AssetMetadataTask(listener);
                        this.trackInfoLoader = assetTask;

                        try {

                            // Get resource name
                            String resourceName = audioItem.uri;

                            // Find the full asset path
                            String assetPath = (playlist != null) ? playlist.folder : null;
                            // The asset path is the playlist's asset folder plus "/" and the
                            // item's uri. For example, folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3"; a null or empty folder uses the uri alone.
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetPath += "/" + resourceName;
                            }
                            else {
                                assetPath = resourceName;
                            }

                            // Open the file descriptor and get metadata
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // openFd failed before the task started. The loader and item are
                            // cleared and the error dialog is posted, as a failed fetch would be.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    }

                    // Other files are read by URI
                    else {
                        final FileMetadataTask fileLoader = new FileMetadataTask(listener);
                        this.trackInfoLoader = fileLoader;
                        fileLoader.execute(audioItem.uri);
                    }
                }
            }

            // The item to show was lost
            else {

                // Close the dialog
                if (handler != null) {
                    // Posted rather than run directly, so the dialog is removed after showDialog
                    // has finished displaying it.
                    handler.post(new TrackInfoClearRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the share text "title (artist, album, year) uri" inside the listening_to string.
     * Empty parts are skipped, and the uri is added only when shareable. For example, title
     * "Song", artist "A" and year "2001" give "Song (A, 2001)". With no title, the uri alone is
     * used; with neither, the result is "".
     */
    private String describeItem(final AudioItem audioItem) {

        // Cache the track name
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                // Update the trackInfo string
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean useArtistField = artist != null && artist.length() > 0;
                final boolean useAlbumField = album != null && album.length() > 0;
                final boolean useYearField = year != null && year.length() > 0;
                // The parentheses appear only if at least one of artist, album or year has text.
                if (useArtistField || useAlbumField || useYearField) {
                    trackTitle += " (";
                    if (useArtistField) {
                        trackTitle += artist;
                        if (useAlbumField) {
                            trackTitle += ", " + album;
                        }
                        if (useYearField) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (useAlbumField) {
                        trackTitle += album;
                        if (useYearField) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (useYearField) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Append the stream URL
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
            else {
                trackTitle = audioItem.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }

        return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    private void setCurrentTime(final String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // The text is stored even when the view is missing, so it survives into saved state and
        // later lookups.
        statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void applyToolbarColors(final int toolbarTextColor) {
        // -1 means no explicit text color, so the toolbar theme's text color is used when the
        // theme defines one.
        if (toolbarTextColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        }
        else {
            this.activeColor = toolbarTextColor;
        }
        // Shuffle and repeat use the inactive color when off. It falls back to the active color if
        // the theme gives no secondary color.
        this.inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        // Apply the new color to the player icons
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * -1 means no toolbar color; only the text colors are applied then.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
        // If we have a toolbar color, apply it to the music controls
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Play current song
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);

                    // Prepare to play
                    audioService.startPosition = 0;

                    // Make an intent
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Prepare the intent
                    playIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }

            // Pause service playback
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            // Stop service playback
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            // Previous
            else if (viewId == R.id.prev) {

                // Pass the prev intent to the AudioService
                if (isPlayingCurrentPlaylist()) {
                    final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }

                // Otherwise, setting the position on the list directly works fine
                else {
                    // When the service is on another playlist, only the local cursor moves and the
                    // rows are redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Show an error message
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Next
            else if (viewId == R.id.next) {

                // Pass the next intent to the AudioService
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }

                // Otherwise, setting the position on the list directly works fine
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Show an error message
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.indicator_shuffle) {
                final Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, the service's playlist, the indicator and the
     * preferences. A message, if non-empty, is shown as a toast.
     */
    private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, final String message) {

        // Update this activity's playlist
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        final Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist, or when
            // its order differs from the local one just shuffled.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save for later
        saveShuffleMode(shuffleMode);

        // Notify the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences, in
     * that order.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save for later
        saveRepeatMode(repeatMode);

        // Notify the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * ONE_TRACK uses its own icon; OFF and unknown values use the plain icon in the inactive
     * color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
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

    private void updateShuffleIndicator(final Playlist.PlaylistMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolors, keeping the current drawable.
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


    private void saveRepeatMode(final Playlist.RepeatMode repeatMode) {

        // Repeat and shuffle modes live in the named file "com.belmeno.new12.AudioActivity". The
        // list position and player state use the activity's own getPreferences file. Keys must
        // match between the save and load methods.
        final SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    private void saveShuffleMode(final Playlist.PlaylistMode playlistMode) {

        final SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // getString returns the default only when the key is absent. A stored name that is no
            // longer a RepeatMode constant makes valueOf throw, so renaming constants breaks
            // previously saved preferences.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Attempt to sync to the playlist if not found
        if (repeatMode == null) {
            // repeatMode is still null only when getSharedPreferences returned nothing. The
            // fallback order is the activity's playlist, then the service, then OFF.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }

            // Attempt to sync to the audio service if playlist is also null
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }

            // Last because we're totally out of points of reference
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same rules as loadRepeatMode. PLAYLIST_MODE must hold a PlaylistMode constant name,
            // with SEQUENTIAL used when the key is absent.
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        // Attempt to sync to the playlist if not found
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            }

            // Attempt to sync to the audio service if playlist is also null
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            }

            // Last because we're totally out of points of reference
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null url and for the url that last failed to parse, so that stream is not
     * fetched again.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index are parked in
        // fields. This lets the Settings screen round trip and the permission request finish the
        // job later. -1 in either field means nothing is pending.
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent manage = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this
                                // application id rather than the general list.
                                manage.setData(Uri.parse("package:com.belmeno.new12"));
                                // Request code 50 is the one onActivityResult checks. It must stay
                                // in step with that method.
                                startActivityForResult(manage, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code from the Settings screen is not used. canWriteSettings is checked again
        // instead, and the parked request is resumed only if both fields are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // If permission was not granted, the parked request is dropped so a later result
                // cannot act on it.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkPermissionAndSet(final int ringtoneType, final int trackIndex) {
        // The fields are set again here because this method is also entered directly when settings
        // are already writable. The permission result handler reads pendingTrackIndex as the
        // track index.
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        // Check for WRITE_EXTERNAL_STORAGE permission
        final int storagePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionGranted != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone type 1, 2 or 3 doubles as the permission
                                        // request code. onRequestPermissionsResult maps it back to
                                        // the sound type, so these values and the cases there must
                                        // stay the same.
                                        ActivityCompat.requestPermissions(Audio193855.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }

        // Otherwise, permission is available
        else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the sound has been set, the parked request is cleared so a later permission
            // result does not set it again.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // requestCode is the ringtone type passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. An empty grantResults array, which the platform uses when the
        // request is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, including denials and codes that go to
        // super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }


    /*
     * SetRingtoneService
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belmeno.new12.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Needs mounted external storage and a valid track index. Live streams and ringtones on
     * devices without phone service are refused with a toast.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {

        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Check for a playlist
            if (Audio193855.this.playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null, which shows "could not get selected
                // item".
                if (Audio193855.this.playlist.isValidIndex(trackIndex)) {
                    audioItem = Audio193855.this.playlist.getItem(trackIndex);
                }

                // Check for audio item
                if (audioItem != null) {

                    // Live streams can't be set as sounds
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio193855.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }

                    // The user is trying to set a call tone on a device with no phone service
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio193855.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    else {

                        // Start the SetRingtoneService
                        final Intent setRingtoneIntent = new Intent(Audio193855.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", audioItem);

                        // Pass the asset folder of the playlist
                        setRingtoneIntent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        // Pass the type of sound to set
                        setRingtoneIntent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Audio193855.this.startService(setRingtoneIntent);
                    }
                }

                // Notify the user of error
                else {
                    Toast.makeText(Audio193855.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            // Notify the user of error
            else {
                Toast.makeText(Audio193855.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // External storage isn't available
        else {

            // Notify the user
            Toast.makeText(Audio193855.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * AudioCacheService
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            // We've bound to the service, cast the IBinder and get the service instance
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Each bind switches the service to this activity's cache file,
            // "Audio193855_cache.dat".
            cacheService.switchCache("Audio193855_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {

            // Called when the connection with the service has been lost
            cacheServiceBound = false;
            // Losing the connection also drops the cache store.
            cacheStore = null;
        }
    };

    /** Toggles the visibility of the current time while paused */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips each tick, so the current time alternates visible and invisible while
                // paused.
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time.
     */
    private boolean blinkVisible = false;

    /** Task to sync the cache with the current playlist */
    final class CacheSyncTask extends AsyncTask {

        /** The activity that launched the task */
        Audio193855 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly, so activity must
         * be set before execute. It returns whether any cache record changed.
         */
        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // We need audio service state for this, so get that first:
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // against each item instead of the service's current item.
                    final AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uriString = audioItem.uri;
                            final boolean active = audioItem.isSameTrack(currentTrack);

                            // The cache already contains an entry for the file
                            if (activity.cacheService.containsItem(uriString)) {
                                final CacheItem item = activity.cacheService.getItem(uriString);

                                // Mark the item as not downloaded if the file can't be found
                                if (item.downloaded) {
                                    boolean downloadFound = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (uriString != null && uriString.length() > 0) {
                                                final String outputPath = activity.cacheService.getFilePath(uriString);
                                                final File outputFile = new File(outputPath);
                                                downloadFound = outputFile.exists();
                                            }
                                        }
                                    }
                                    if (!downloadFound) {
                                        activity.cacheService.setDownloaded(uriString, false);
                                        cacheUpdated = true;
                                    }
                                }

                                // Handle auto-download accordingly
                                final CacheItem.CacheItemState status = item.state;
                                // With auto-download enabled, items still QUEUED are downloaded,
                                // except items that are not downloadable and live streams.
                                if (autoDownload && status == CacheItem.CacheItemState.QUEUED) {

                                    // Queue a download if this file can be downloaded and is not live
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                        // Queue the download
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }

                                // The cache is (probably) out of sync with the player
                                else if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {

                                    // Update the cache if the item is not the current one
                                    if (!isCurrentPlaylist || !active) {
                                        // A PLAYING or STREAMING record is reset to STOPPED unless
                                        // it belongs to the track the service is playing from this
                                        // playlist.
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // Record the state of the current item
                            if (isCurrentPlaylist && active) {

                                // The item is playing
                                if (activity.audioService.isPlaying()) {

                                    // Differentiate between streaming and playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.STREAMING);
                                        cacheUpdated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                }

                                // The item is paused
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }

                // Without the audio service, only check for missing downloads
                else {

                    // Loop through the entire playlist
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uriString = audioItem.uri;

                            // The cache already contains an entry for the file
                            if (activity.cacheService.containsItem(uriString)) {
                                final CacheItem item = activity.cacheService.getItem(uriString);

                                // Mark the item as not downloaded if the file can't be found
                                if (item.downloaded) {
                                    boolean downloadFound = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (uriString != null && uriString.length() > 0) {
                                                final String outputPath = activity.cacheService.getFilePath(uriString);
                                                final File outputFile = new File(outputPath);
                                                downloadFound = outputFile.exists();
                                            }
                                        }
                                    }
                                    if (!downloadFound) {
                                        activity.cacheService.setDownloaded(uriString, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    if (activity.cacheService != null) {

                    }
                }
            }

            // Refresh the playlist if the onscreen status changed
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean cacheUpdated = (Boolean) result;
            // The list is redrawn only if a record changed and the task was not cancelled.
            if (!isCancelled() && cacheUpdated) {
                if (activity.listView != null) {
                    final RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED triggers an expansion, SAVED is ignored, and ERROR hides the spinner only for
     * expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before playlist is replaced. It is true when the service has no
                // playlist, or when the service's playlist is the same as the activity's old one.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore saved preferences
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                // Get the playlist
                final Playlist currentPlaylist = Audio193855_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and service untouched.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Update the active playlist
                    updateServicePlaylist(playlist);

                    // Update the playlist view if necessary
                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Update the active playlist
                    if (samePlaylist) {
                        // The service is pointed at the new object even after
                        // updateServicePlaylist, so a service that had no playlist now holds this
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the seek bar
                    updateSeekBar();

                    // Set the current time to blink
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }

                }
            }

            // Attempt to expand the playlist if not found
            else if ("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Create the playlist
                expandPlaylist();
            }

            // Update the UI in response to changes to the playlist
            else if ("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, minus the save, because the expansion was started
                // with SAVE_AFTER_EXPANDING.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore saved preferences
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                // Get the playlist
                final Playlist currentPlaylist = Audio193855_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Update the active playlist
                    updateServicePlaylist(playlist);

                    // Update the playlist view if necessary
                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Update the active playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the refresh progress
                hideRefreshProgress();
            }

            // Handle load/save errors
            else if (!"com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belmeno.new12.Audio193855.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a missing STATUS extra is ignored.
                final String status = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            // Hide the refresh progress spinner
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            // Show additional, item-specific options
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Menu group ids must match the cases in onContextItemSelected. The track position
                // is passed as the item id, so it comes back through getItemId.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone type. setAsSound also
                // rejects ringtones on other devices, for when it is reached from a saved request.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
