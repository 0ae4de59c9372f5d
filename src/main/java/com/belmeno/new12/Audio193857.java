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

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one fixed playlist, drives the bound AudioService and asks
 * Audio193857_PlaylistManager to load, expand and save that list. It implements the adapter's
 * click and context-menu callbacks so that each row reports its playlist position here.
 */
public class Audio193857 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

  // Are we running for the first time?
  private static boolean firstLaunch = true;

  // Resolves whether the parent activity can be reached
  private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();

  // Variable to store toolbar color
  private int toolbarColor;

  // Resource ID of the name used in share messages
  int appNameId = -1;

  // Variables for retaining state during orientation changes
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set true in onRetainCustomNonConfigurationInstance() and cleared again in every onPause().
   */
  private boolean retainingInstance;
  private String statusText;
  /**
   * When true, the next point at which both the playlist and the service are present starts
   * playback at track 0, and the flag is then cleared.
   */
  private boolean refreshPending;
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu()
   * shows the spinner once the item is available. The flag is saved across recreation.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu() keeps the refresh item or removes it.
   */
  private boolean needRefreshAction;
  /**
   * True while track info dialog 2 is open. It is cleared by the dialog's button and by cancel,
   * and it is saved so the dialog state survives recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the track info text. It is restored after layout in
   * onPrepareDialog() and reset to 0 for each new info result.
   */
  int trackInfoScrollY;
  /**
   * Item whose metadata dialog 3 is fetching. It is saved as a parcelable, so a recreated activity
   * still knows which fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task. It is cancelled when dialog 3 is cancelled and in onDestroy().
   */
  TrackInfoTask infoTask;
  /**
   * When a live stream's URI equals this value, its track info is shown empty and no metadata
   * request is made. Declared volatile so a write from another thread is seen.
   */
  volatile String lastBadHtml;
  private View trackInfoView;

  // Variable to hold an Toast object for updating
  private Toast toast = null;

  // Variables to hold references to controls in the layout
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView blinkText;
  private TextView trackTitleView;

  // Broadcast receiver for audio service
  private AudioServiceReceiver audioReceiver;

  // Receiver for ringtone setting service
  private SetRingtoneReceiver ringtoneReceiver;

  // Receiver for playlist manager service
  private PlaylistManagerReceiver playlistReceiver;

  // Audio playback service variables
  private AudioService audioService;
  /**
   * True only between onServiceConnected() and unbind or disconnect.
   */
  private boolean serviceBound = false;
  /**
   * True from bindService() until onStop(). Together with serviceBound it stops onStart() from
   * binding a second time.
   */
  private boolean serviceBinding = false;

  // Audio cache service variables
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheStore pendingLoader;

  // Task that synchronizes the playlist with the cache
  private CacheSyncTask syncTask;

  // Variable to hold the playlist
  private Playlist playlist;

  // Variable to hold preference value
  private PlayerType playerType = PlayerType.STREAM;

  // Variables for storing icon color
  private int iconColor = 0xdfffffff;
  /**
   * Both colors start as white with alpha 0xdf (223 of 255, about 87%) and keep those values until
   * applyToolbarColors() resolves the real ones.
   */
  private int tintColor = 0xdfffffff;

  // Variables to keep track of required permissions
  private int pendingRequestCode = -1;
  /**
   * pendingPosition holds the playlist position of the track, not a ringtone type. The type follows
   * from pendingRequestCode 1, 2 or 3. A value of -1 in either field means nothing is pending.
   */
  private int pendingPosition = -1;

  // Variables to determine context menu options
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  // Variables to determine action bar options
  private boolean shareInActionBar = true;

  // Variable to aid in blinking the "current time" text view
  private boolean blinkVisible = false;

  // Handler to ensure all Runnables run on UI thread
  private final Handler handler = new Handler();

  // Track last detected screen orientation
  private int lastRotation = -1;

  /**
   * Request code 50 must match the one passed to startActivityForResult() in
   * requestWriteSettingsPermission(). The result code is not consulted; canWriteSettings() decides
   * whether to go on.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

    // Check that request code matches the write settings request
    if (requestCode == 50) {

      // We returned from the settings, so we expect a call to Settings.System.canWrite()
      if (canWriteSettings()) {

        // Retry the pending request
        if ((pendingRequestCode != -1) && (pendingPosition != -1)) {

          // With system settings now writable, the same request goes on to the storage permission
          // step.
          requestMediaPermission(pendingRequestCode, pendingPosition);
        }
      }
      else {

        // We'll forget about the whole thing
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }

    // Call the super implementation to ensure proper working
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {

    // Allow system to handle the back button
    super.onBackPressed();
  }

  /**
   * Play, pause and stop only act while the service is bound. Previous and next fall back to
   * moving the local selection when the service is not playing this list.
   */
  @Override
  public void onClick(final View view) {

    // Check params
    if (view == null) { return; }

    int id = view.getId();
    if (id == R.id.play) {

      // Begin playback at the currently selected track
      if (audioService != null) {

        // Indicate where we want to start
        audioService.setPlaylist(playlist);
        // Playback starts from position 0 of the track given in TRACK_INDEX.
        audioService.startPosition = 0;

        // Start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Falls back to index 0 when there is no playlist.
        intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
    }
    else if (id == R.id.pause) {

      // Pause playback if possible
      if (audioService != null) {

        // Request pause
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {

      // Stop playback if possible
      if (audioService != null) {

        // Request stop
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {

      // Forward the skip to the service only when it plays this same list. Otherwise only the
      // highlighted row moves and no playback starts.
      if (isPlayingCurrentPlaylist()) {

        // Request previous
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {

        // Move to the previous item
        playlist.previous();

        // Refresh the UI
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {

          // Tell adapter to reload its content
          adapter.notifyDataSetChanged();
        }
      }
      else {

        // Show unable to skip to previous item message
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {

      if (isPlayingCurrentPlaylist()) {

        // Request next
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {

        // Advance to the next item
        playlist.next(Playlist.AdvanceReason.MANUAL);

        // Refresh the UI
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {

          // Tell adapter to reload its content
          adapter.notifyDataSetChanged();
        }
      }
      else {

        // Show unable to skip to next item message
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {

      // Toggle shuffle mode and display appropriate message
      if (loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {

        // The toggle reads the persisted mode rather than a playlist field, so it also works
        // before any playlist has loaded.
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {

      // Toggle repeat mode
      Playlist.RepeatMode mode = loadRepeatMode();

      // Display appropriate message
      switch (mode) {

        // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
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

  /**
   * The item id is the playlist position that onCreateTrackContextMenu() passed to add(). The
   * group id picks the action. An item id of -1 goes straight to the base class.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {

    // Assume we handle the selection
    boolean result = true;

    // Get selected item
    int itemId = item.getItemId();
    if (itemId != -1) {

      // Run code specific to group ID
      switch (item.getGroupId()) {

      // Groups 1, 2 and 3 share a flow. If system settings can be written, go straight to the
      // storage permission; otherwise ask for write-settings access first. The group number later
      // maps to the ringtone, notification or alarm type.
      case 1: {

        // Ringtone
        if (ringtoneEnabled) {

          // Check permission
          if (canWriteSettings()) {

            // The group number doubles as the permission request code, which
            // onRequestPermissionsResult() maps back to a RingtoneManager type.
            requestMediaPermission(1, itemId);
          }
          else {

            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;

      }
      case 2: {

        // Notification sound
        if (notificationEnabled) {

          // Check permission
          if (canWriteSettings()) {

            requestMediaPermission(2, itemId);
          }
          else {

            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;

      }
      case 3: {

        // Alarm sound
        if (alarmEnabled) {

          // Check permission
          if (canWriteSettings()) {

            requestMediaPermission(3, itemId);
          }
          else {

            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;

      }
      case 4:

        // Share
        if (shareEnabled) {

          // Will hold the intent object
          Intent intent = null;

          if (playlist != null) {

            // A position with no item shows an error toast and no share chooser.
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {

              // Create an appropriate message for the playlist item
              String message = buildNowPlayingText(audioItem);
              if (message.length() == 0) {

                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else {

              // Show where we could not retrieve the currently selected item
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {

            // Show no playlist error
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          // Check that we have an intent
          if (intent != null) {

            // Start the share activity
            startActivity(intent);
          }
        }
        break;

      case 6:

        // Track info
        if (playlist != null) {

          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {

            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            // Opens the progress dialog. onPrepareDialog() for id 3 then starts the fetch for
            // pendingItem.
            showDialog(3);
          }
        }
        break;

      case 11:

        // Download and play afterwards
        if (playlist != null) {

          AudioItem audioItem = playlist.getItem(itemId);
          // Only cacheable, non-live items can be downloaded; other items are ignored without a
          // message.
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

            if (cacheService != null) {

              // The last argument matches the AUTOPLAY extra used on the intent path: true here,
              // false in group 12.
              cacheService.download(audioItem.uri, false, true);
            }
            else {

              // Initiate download
              Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
        break;

      case 12:

        // Download without playing
        if (playlist != null) {

          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

            if (cacheService != null) {

              cacheService.download(audioItem.uri, false, false);
            }
            else {

              // Initiate download
              Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      // Unlike download and delete, removal needs the bound cache service and has no intent
      // fallback. Without the service the selection is ignored.
      case 13:

        // Remove from cache
        if ((playlist != null) && (cacheService != null)) {

          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {

            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:

        playTrack(itemId);
        break;

      case 15:

        // Same as play
        playTrack(itemId);
        break;

      case 16:

        // Trigger pause if this is the track being played
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

          // Acts only on the track the service is currently on within this same list.
          // startPosition is reset and auto-resume switched off before the pause request is sent.
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:

        // Trigger stop if this is the track being played
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Resets both the live seek position, when this is the playing track, and the stored cache
      // position. The list is redrawn only if one of them changed.
      case 18:

        // Reset the track position
        if ((audioService != null) && (playlist != null)) {

          boolean updateList;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

            // Set this track to start from the beginning
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // Seeks the running track back to 0 in addition to resetting the stored cache
            // position.
            audioService.seekTo(0);
            if (cacheService != null) {

              cacheService.setPosition(playlist.getUri(itemId), 0);
            }
            updateList = true;
          }
          else if (cacheService != null) {

            cacheService.setPosition(playlist.getUri(itemId), 0);
            updateList = true;
          }
          else {

            updateList = false;
          }

          // Refresh screen
          if (updateList) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {

              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:

        // Delete the downloaded file
        if (playlist != null) {

          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {

            if (cacheService != null) {

              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {

              // Initiate delete
              Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:

        // Refer to the superclass
        return super.onContextItemSelected(item);
      }
    }
    else {

      // Pass to superclass
      result = super.onContextItemSelected(item);
    }

    // Return result
    return result;
  }

  /**
   * Inflates the control bar, wires the buttons and restores saved state. It then either starts a
   * playlist load or expand, or builds the playlist directly from resources.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {

    // Call parent's Activity's implementation of onCreate
    super.onCreate(savedInstanceState);

    // Set the title
    setToolbarTitle(R.string.Audio193857_activity_title);

    // Inflate the view stub for the audio control buttons
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {

      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // the stub's id.
      stub.setInflatedId(View.NO_ID);

      // Inflate the view stub and hide it if that fails
      if (stub.inflate() == null) {

        stub.setVisibility(View.GONE);
      }
    }

    // Set up controls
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

    // Previous button
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    // Next button
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    // Shuffle indicator
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    // Repeat indicator
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Find the RecyclerView in the layout
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Use a LinearLayoutManager as the provided RecyclerView.LayoutManager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Load the name used in share messages
    if (appNameId == -1) {
      // Resolved only once; -1 marks "not looked up yet".
      appNameId = AppUtils.getAppNameResId(this);
    }

    boolean forceRefresh;

    // A fetch in progress or an open info dialog forces the playlist load to skip the 24-hour age
    // limit.
    if (savedInstanceState != null) {

      // Restore track info state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key is spelled "LastBad7Html" and must match onSaveInstanceState() exactly.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {

        forceRefresh = true;
      }
      else {

        forceRefresh = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {

        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // Restore state of refresh action menu item
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // Restore playlist expandability flag
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {

      forceRefresh = false;
    }

    // Initialize refresh flag
    refreshPending = false;

    // When the manager is already loading or expanding, nothing new is started here. Only
    // the spinner is restored if an expand is running.
    if (!Audio193857_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio193857_track_types, R.array.Audio193857_track_files);
      // An expandable list is loaded through the manager with a maximum age of 86400000 ms (24
      // hours), or 0 when forceRefresh or an open info dialog applies. A non-expandable list is
      // built right away from the resource arrays.
      if (playlistExpandable) {

        // Indicate we have an action
        needRefreshAction = true;

        // Start a service to load or expand the list
        startPlaylistLoad(((!showingTrackInfo) && (!forceRefresh)) ? 86400000L : 0L);
      }
      else {

        // Create a new playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // startPlaylistExpand() uses the same id, so both builders describe the same playlist.
        builder.playlistId = "Audio193857/playlist_667374_657151_193857";
        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio193857_track_files, R.array.Audio193857_track_titles, R.array.Audio193857_track_descriptions, R.array.Audio193857_track_types);
        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracksBuilder.playlistMode = loadShuffleMode();
        tracksBuilder.repeatMode = loadRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();

        // Fill out adapter with the playlist
        refreshAdapter();
      }
    }
    else {

      // Only a fresh launch recomputes these flags; after recreation the saved values stand.
      if (savedInstanceState == null) {

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio193857_track_types, R.array.Audio193857_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Restore progress wheel if needed
      if (Audio193857_PlaylistManager.isExpanding(this)) {

        // Show progress indicator
        showProgressIndicator();
      }
    }

    // Control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the screen rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Rotation stays -1 if no display is returned.
    if (display != null) {

      lastRotation = display.getRotation();
    }

    // Initialize toolbar colors
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress dialog shown while metadata is fetched.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {

    // This holds the dialog we will return
    Dialog dialog;

    switch (id) {

      case 2:

        // Create the track info dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // trackInfoView is kept so that onPrepareDialog() can fill it and onSaveInstanceState()
        // can read its scroll offset.
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which) {

                // Both closing paths clear the flag, so the saved state no longer records the
                // dialog as open.
                showingTrackInfo = false;
              }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(final DialogInterface dialog) {

                showingTrackInfo = false;
              }

            })
            .create();
        break;

      case 3:

        // Create dialog
        ProgressDialog progDlg = new ProgressDialog(this);
        dialog = progDlg;

        // Set properties
        progDlg.setMessage(getString(R.string.getting_track_info));
        progDlg.setIndeterminate(true);
        // Cancel only does work when a task exists. It then interrupts the task, forgets the item
        // and removes dialog 3.
        progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(final DialogInterface dialog) {

            // Allow user to cancel operation by calling AsyncTask's cancel() method
            if (infoTask != null) {

              // Passing true allows the background thread to be interrupted.
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }

        });
        break;

      default:

        // Pass control the superclass's implementation of onCreateDialog
        dialog = super.onCreateDialog(id);
        break;
    }

    // Return dialog instance
    return dialog;
  }

  /**
   * The refresh item is kept in refreshMenuItem so a spinner can be attached to it later. Without
   * needRefreshAction the item is removed and the field is cleared, and later spinner requests
   * only set progressPending.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Check if we added the share option
    if (shareInActionBar) {

      // Change icon of share option
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {

        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {

          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {

      // Remove icon
      menu.removeItem(R.id.share);
    }

    // Check whether we have refresh action
    if (needRefreshAction) {

      // Get refresh menu item
      refreshMenuItem = menu.findItem(R.id.refresh);

      // See if loading tracks is in progress
      if (progressPending) {

        // Show progress indicator
        showProgressIndicator();
      }
    }
    else {

      // Remove menu item
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels the metadata task and drops the service reference. Unbinding has already happened in
   * onStop().
   */
  @Override
  protected void onDestroy() {

    // Destroy the super class
    super.onDestroy();

    // Cancel any info task
    if (infoTask != null) {

      // Passing true allows the background thread to be interrupted.
      infoTask.cancel(true);
      infoTask = null;
    }

    // Throw out state
    pendingItem = null;
    audioService = null;
  }

  /**
   * Share prefers the service's now-playing text and a shareable URL, then the selected playlist
   * item, and finally a generic message containing the app name.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    // This will tell us later if we handled this menu option
    boolean mcHandled = true;

    // Get selected menu item
    switch (item.getItemId()) {

      case R.id.share:

        // Prepare message
        String message = "";

        // See if we can get information from service
        if ((audioService != null) && (audioService.hasCurrentTrack())) {

          // Get own copy of the title
          String text = audioService.getNowPlayingText();

          // Check the track title
          if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {

            // Set the message
            message = getString(R.string.listening_to, text);
          }

          // Get current track
          AudioItem aItem = audioService.getCurrentItem();
          // The track URL is appended only when the item allows its URL to be shared.
          if ((aItem != null) && (aItem.hasShareableUri())) {

            // Indicate that we are sharing that URL
            if (message.length() > 0) { message += " "; }
            message += aItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

          // Create an appropriate message with the currently selected item
          message = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Fall back to a generic message
        if (message.length() == 0) {

          message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
        }

        // Create the intent and start the activity
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;

      case R.id.stop:

        // Trigger stop
        if (audioService != null) {

          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.refresh:

        // Indicate that we are refreshing the playlist
        savePlaylistPosition();
        startPlaylistExpand();
        break;

      case R.id.shuffle_mode_on:

        // Save shuffle state and set indicator
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        // mcHandled stays false so the base class still receives the shuffle selection after it
        // has been applied here.
        mcHandled = false;
        break;

      case R.id.shuffle_mode_off:

        // Save shuffle state and set indicator
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        mcHandled = false;
        break;

      case R.id.repeat_mode_off:

        // Set no repeat
        if (playlist != null) {

          // Repeat items count as handled only when a playlist exists; otherwise the base class
          // gets them.
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {

          mcHandled = false;
        }
        break;

      case R.id.repeat_mode_single:

        // Set loop current track
        if (playlist != null) {

          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {

          mcHandled = false;
        }
        break;

      case R.id.repeat_mode_all:

        // Set loop all
        if (playlist != null) {

          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {

          mcHandled = false;
        }
        break;

      case R.id.goto_current_track:

        // Not implemented, show Toast notification
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      default:

        // We didn't handle any menu item selection
        mcHandled = false;
        break;
    }

    // Check whether we handled a selection custom to this activity
    if (!mcHandled) {

      // Refer to base class
      mcHandled = super.onOptionsItemSelected(item);
    }

    // Return result
    return mcHandled;
  }

  /**
   * The scroll position and playlist state are written whenever the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {

    // Refer to base class
    super.onPause();
    // Writes listIndex, which refreshAdapter() reads back.
    savePlaylistPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2 the retained view is filled from the trackInfo fields. For dialog 3 the metadata
   * fetch for pendingItem is started.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {

    // Refer to base class
    super.onPrepareDialog(id, dialog);

    // Nothing is filled unless showingTrackInfo is set and the view was inflated in
    // onCreateDialog().
    if (id == 2) {

      if ((showingTrackInfo) && (trackInfoView != null)) {

        // Fill out the previously inflated layout
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {

          // An empty or null title shows the "no title" text.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {

            titleView.setText(trackInfoTitle);
          }
          else {

            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        // Artist data
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider and text only when the value is
        // non-empty; otherwise all three are GONE.
        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {

          // Hide artist information
          if (artistHeading != null) {

            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {

            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {

            artistView.setVisibility(View.GONE);
          }
        }
        else {

          // Display artist information
          if (artistHeading != null) {

            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {

            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {

            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }

        // Album data
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {

          // Hide album information
          if (albumHeading != null) {

            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {

            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {

            albumView.setVisibility(View.GONE);
          }
        }
        else {

          // Display album information
          if (albumHeading != null) {

            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {

            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {

            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }

        // Year information
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {

          // Hide year information
          if (yearHeading != null) {

            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {

            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {

            yearView.setVisibility(View.GONE);
          }
        }
        else {

          // Display year information
          if (yearHeading != null) {

            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {

            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {

            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }

        // Shoutcast information
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {

          // Hide shoutcast information
          if (shoutcastHeading != null) {

            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {

            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {

            shoutcastView.setVisibility(View.GONE);
          }
        }
        else {

          // Display shoutcast information
          if (shoutcastHeading != null) {

            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {

            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {

            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }

        // Description data
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {

          // Hide description
          if (descriptionHeading != null) {

            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {

            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {

            descriptionView.setVisibility(View.GONE);
          }
        }
        else {

          // Display description
          if (descriptionHeading != null) {

            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {

            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {

            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // Scroll to last saved position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

              // Posted so the scroll runs after the dialog lays out the new text; an immediate
              // scrollTo() would be clamped to the old content height.
              scrollView.post(new Runnable() {

                @Override
                public void run() {

                  scrollView.scrollTo(0, trackInfoScrollY);
                }

              });
            }
          }
        }
      }
    }
    else if (id == 3) {

      // Start retrieving the track info
      final AudioItem item = pendingItem;
      if (item != null) {

        // Live streams use the stream metadata task. Other items use the asset task or the file
        // task, depending on isAsset().
        if (item.type.isLiveStream()) {

          // A URI equal to lastBadHtml, or a null URI, skips the request and shows empty data.
          if (isDifferentHtml(item.uri)) {

            // Save pending item
            pendingItem = item;

            // Start a stream metadata retriever
            StreamMetadataTask sTask = new StreamMetadataTask(new TrackInfoTask.DataListener<TrackMetadata>() {

              @Override
              public void dataAvailable(final TrackMetadata metadata) {

                // Notify user of results
                showTrackInfo(item, metadata, null);
              }

              @Override
              public void dataFailed(final TrackMetadata metadata) {

                // A failed lookup still replaces the waiting dialog, with the title only
                showTrackInfo(item, metadata, null);
              }

              @Override
              public void dataCancelled() {}

            });
            // Kept so cancelling dialog 3 or destroying the activity can cancel the task.
            infoTask = sTask;
            sTask.execute(item.uri);
          }
          else {

            // Show empty data
            showTrackInfo(item, TrackMetadata.empty(), null);
          }
        }
        else {

          // Save pending item
          pendingItem = item;

          TrackInfoTask.DataListener<AudioMetadata> listener = new TrackInfoTask.DataListener<AudioMetadata>() {

            @Override
            public void dataAvailable(final AudioMetadata metadata) {

              // Notify user of results: a file's tags with its title and description
              showTrackInfo(item, TrackMetadata.empty(), metadata);
            }

            @Override
            public void dataFailed(final AudioMetadata metadata) {

              // A failed lookup still replaces the waiting dialog, with the title only
              showTrackInfo(item, TrackMetadata.empty(), null);
            }

            @Override
            public void dataCancelled() {}

          };
          // Asset items are opened through AssetManager.openFd(). Any other item is passed to the
          // file task by URI.
          if (item.isAsset()) {

            // Issue metadata retriever for assets
            AssetMetadataTask aTask = new AssetMetadataTask(listener);
            infoTask = aTask;
            try {

              // Build the asset path
              String uri = item.uri;
              String path = (playlist != null) ? playlist.folder : null;
              // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or empty
              // folder leaves just "a.mp3".
              String assetPath = ((path != null) && (!"".equals(path))) ? path + "/" + uri : uri;

              // Execute the task
              aTask.execute(getAssets().openFd(assetPath));
            }
            catch (IOException ie) {

              // Log
              ie.printStackTrace();

              // Clear task
              infoTask = null;
              // A failed open clears the task state so the next request starts fresh.
              pendingItem = null;

              if (handler != null) {

                // Posted so the empty result replaces the waiting dialog after it has been shown.
                handler.post(new Runnable() {

                  @Override
                  public void run() {

                    // Show empty track info, which also dismisses the waiting dialog
                    showTrackInfo(item, TrackMetadata.empty(), null);
                  }

                });
              }
            }
          }
          else {

            // Start file retriever
            FileMetadataTask fTask = new FileMetadataTask(listener);
            infoTask = fTask;
            fTask.execute(item.uri);
          }
        }
      }
      else {

        if (handler != null) {

          // With no pending item there is nothing to fetch. Removal is posted so it happens after
          // showDialog() has finished showing the dialog.
          handler.post(new Runnable() {

            @Override
            public void run() {

              // Nothing to show, so close the waiting dialog
              removeDialog(3);
            }

          });
        }
      }
    }
  }

  /**
   * Radio items are checked from the persisted modes rather than from the playlist, so they are
   * right before any playlist exists.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {

    // Check for shuffle mode UI
    MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
    if (shuffleOption != null) {

      SubMenu shuffleMenu = shuffleOption.getSubMenu();
      if (shuffleMenu != null) {

        // Get current value
        MenuItem item = shuffleMenu.findItem(loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {

          item.setChecked(true);
        }
      }
    }

    // Check for repeat mode UI
    MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
    if (repeatOption != null) {

      SubMenu repeatMenu = repeatOption.getSubMenu();
      if (repeatMenu != null) {

        // Get current value
        Playlist.RepeatMode mode = loadRepeatMode();
        int id;
        switch (mode) {

          case OFF:

            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:

            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:

            id = R.id.repeat_mode_all;
            break;

          default:

            // An unlisted repeat mode marks "off".
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {

          item.setChecked(true);
        }
      }
    }

    // Refer to base class
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 come from requestMediaPermission() and map to the ringtone, notification and
   * alarm types. pendingPosition holds the track position.
   */
  @Override
  public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] grantResults) {

    switch (code) {

      case 1: {

        // Check whether the user has given us permission
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // Runs only when the first permission in the result was granted. A denial or an empty
          // result does nothing.
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      }
      case 2: {

        // Check whether the user has given us permission
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      }
      case 3: {

        // Check whether the user has given us permission
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      }
      default:

        // Refer to base class
        super.onRequestPermissionsResult(code, permissions, grantResults);
        break;
    }

    // Reset flags
    pendingRequestCode = -1;
    // Pending values are cleared after every result, whether granted, denied or unrelated.
    pendingPosition = -1;
  }

  /**
   * On return to the screen an expandable list is refreshed: an EXPANDED status expands again, a
   * SAVED status loads the saved copy with a 24-hour age limit, and any other status leaves it
   * alone.
   */
  @Override
  protected void onRestart() {

    // Refer to base class
    super.onRestart();

    // Expand list
    if (playlistExpandable) {

      AdLoader.reset();

      // Check whether we need to load, reload, or just leave it alone
      PlaylistStatus status = Audio193857_PlaylistManager.getStatus(this);
      // 86400000 ms is 24 hours.
      if (status == PlaylistStatus.EXPANDED) {

        // Start to expand
        startPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED) {

        // Start up the playlist loader
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {

    // Call parent implementation
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {

    // Call parent implementation
    super.onResume();
  }

  /**
   * Only records that state is being retained; the object returned comes from the base class.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Indicate that we plan to keep state during orientation changes
    retainingInstance = true;

    // Refer to base class
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The key names here must match the reads in onCreate(), including "LastBad7Html".
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {

    // Always call the super implementation and go first
    super.onSaveInstanceState(outState);

    // Store pending item
    if (pendingItem != null) {

      // Written only while a fetch is pending; otherwise onCreate() reads null.
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    // Store last bad HTML
    outState.putString("LastBad7Html", lastBadHtml);

    // Store track info dialog state
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is stored only while the dialog is showing. Otherwise the key is absent
    // and onCreate() reads the default 0.
    if (showingTrackInfo) {

      if (trackInfoView != null) {

        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {

          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    // These strings may be null. getString() in onCreate() then returns null, and
    // onPrepareDialog() treats null like empty.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Store flag for progress indicator
    outState.putBoolean("StartProgressWhenActionReady", progressPending);

    // Store state of refresh action menu item
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    // Store playlist expandability flag
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Store status text
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds to AudioService once and registers the three receivers. Every
   * step here is undone in onStop().
   */
  @Override
  protected void onStart() {

    // Call parent's implementation
    super.onStart();

    // Load player type preference
    playerType = PodcastPreferences.getPlayerType(this);

    // Start and bind to the service
    if ((!serviceBound) && (!serviceBinding)) {

      // Set before bindService() so a second onStart() before the connection arrives does not bind
      // twice.
      serviceBinding = true;
      Intent intent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
      // The player type extra is fixed at 0 here and in onClick(), not taken from the playerType
      // field.
      intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Register the broadcast receiver
    if (audioReceiver == null) {

      // Create action and category filter
      IntentFilter audioFilter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.belmeno.new12.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create and register the receiver
      audioReceiver = new AudioServiceReceiver();
      // Receivers are registered only when their field is null. onStop() unregisters them and
      // nulls the field, so registration and unregistration stay paired.
      if (audioReceiver != null) {

        registerReceiver(audioReceiver, audioFilter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }

    // Register broadcast receiver for ringtone setting service
    if (ringtoneReceiver == null) {

      // Create action and category filter
      IntentFilter ringtoneFilter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create and register the receiver
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {

        registerReceiver(ringtoneReceiver, ringtoneFilter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }

    // Register broadcast receiver for playlist manager service
    if (playlistReceiver == null) {

      // Create action and category filter
      IntentFilter playlistFilter = new IntentFilter("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create and register the receiver
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {

        registerReceiver(playlistReceiver, playlistFilter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }

    // The service may not be bound yet. onServiceConnected() refreshes the seek bar again once it
    // is.
    refreshSeekBar();
  }

  /**
   * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters the
   * receivers and drops cached views.
   */
  @Override
  protected void onStop() {

    // Call parent implementation
    super.onStop();

    // Save playlist to a file
    if ((playlistExpandable) && (!Audio193857_PlaylistManager.isSavingOrExpanding(this))) {

      // A save is skipped while the manager is already saving.
      savePlaylist();
    }

    // Stop any running sync tasks
    if (syncTask != null) {

      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbind from the service
    if (serviceBound || serviceBinding) {

      // Both binding flags are cleared, so the next onStart() binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister any broadcast receiver
    if (audioReceiver != null) {

      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unregister any ringtone change broadcast receiver
    if (ringtoneReceiver != null) {

      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister broadcast receiver for playlist manager service
    if (playlistReceiver != null) {

      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // NULL out views
    trackTitleView = null;
    // Nulling these makes the next use look the views up again. It also stops progressUpdater from
    // rescheduling itself, because it requires a non-null seekBar.
    seekBar = null;

    // Stop showing the progress indicator
    hideProgressIndicator();

    // Stop blinking; onServiceConnected() starts it again after the next bind
    stopBlinking();
  }

  /**
   * A bgColor of -1 leaves the control bar background unchanged. An fgColor of -1 makes
   * applyToolbarColors() take the icon color from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {

    if (bgColor != -1) {

      // Save
      toolbarColor = bgColor;

      // Set background color of music control buttons
      LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
      if (buttons != null) {

        buttons.setBackgroundColor(toolbarColor);
      }
    }

    // Set control labels and indicators
    applyToolbarColors(fgColor);
  }

  /**
   * Negative positions, such as a row with no adapter position, are ignored.
   */
  @Override
  public final void onTrackClick(final int position) {

    // Start playback
    if (position >= 0) {

      playTrack(position);
    }
  }

  /**
   * Every option uses the row position as its item id; onContextItemSelected() relies on this.
   * Groups 6, 1, 2, 3 and 4 are dispatched there.
   */
  @Override
  public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {

    if ((playlist != null) && playlist.isValidIndex(position)) {

      AudioItem item = playlist.getItem(position);
      if (item != null) {

        // Use track title and allow the track info feature
        contextMenu.setHeaderTitle(item.title);
        // The track info option is only offered when the row has an item.
        contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone option
      if (ringtoneEnabled && hasTelephony()) {

        // The ringtone option also requires telephony; notification and alarm options do not.
        contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      // Notification option
      if (notificationEnabled) {

        contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      // Alarm option
      if (alarmEnabled) {

        contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      // Share option
      if (shareEnabled) {

        contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {

    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {

    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {

    return false;
  }

  @Override
  protected boolean isDetailActivity() {

    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {

    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {

    return parentResolver.check(this, "material");
  }

  /**
   * position is a playlist index. The request needs mounted external storage, a valid index and a
   * non-live item, and a ringtone additionally needs telephony. Each failure shows a toast and
   * sends no request.
   */
  private void setRingtone(final int position, final int type) {

    // Check that external storage is available
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      if (playlist != null) {

        // Make sure the long-pressed item is valid
        AudioItem selectedItem;
        if (playlist.isValidIndex(position)) {

          selectedItem = playlist.getItem(position);
        }
        else {

          selectedItem = null;
        }
        if (selectedItem != null) {

          // getTypeName() throws for any type other than ringtone, notification or alarm; every
          // caller passes one of those three.
          if (selectedItem.type.isLiveStream()) {

            // Live streams cannot be used
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {

            // Devices without telephony have no ringtone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {

            // Start background service to set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The folder is sent along with the item, as the item's path may be relative to it.
            intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {

          // Show where we could not retrieve the currently selected item
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {

        // Show no playlist error
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {

      // Show warning
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shows a text message in a reused {@link Toast}
   *
   * @param message The text message to be set and displayed
   */
  private void showToast(final String message) {

    // Check params
    if ((message == null) || (message.length() <= 0)) { return; }

    // Check if there is no toast
    if (toast == null) {

      // Created once with empty text. Later calls only swap the text, so rapid toggles replace the
      // message instead of queueing several toasts.
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    // Make sure our toast isn't null
    if (toast != null) {

      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist. It then restores the saved
   * scroll position and, if a refresh is pending, starts playback.
   */
  private void refreshAdapter() {

    if (recyclerView != null) {

      // Create adapter or update the existing one
      if (recyclerView.getAdapter() == null) {

        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193857));
      }
      else {

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {

          adapter.setPlaylist(playlist);
        }
      }

      // Restore position if possible
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {

        // Position 0 is used when nothing was saved yet.
        final int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {

          layoutManager.scrollToPosition(listIndex);
        }
      }

      // See if a refresh is pending
      if ((refreshPending) && (playlist != null) && (audioService != null)) {

        // In the condition below, && binds tighter than ||, so it reads "stopped, or paused and
        // playing a different list".
        boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());

        // We need to start or alter audio playback to use the latest playlist
        if (audioService.isStopped() || (audioService.isPaused()) && (!matching)) {

          // Start playing
          playTrack(0);
        }

        // Reset flag
        refreshPending = false;
      }
    }
  }

  /**
   * Applies the mode to our list and to the service's list, updates the indicator, persists the
   * mode and optionally toasts.
   */
  private void setShuffleMode(final Playlist.PlaylistMode mode, final String text) {

    // Set mode in the playlist
    if (playlist != null) {

      playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {

        playlist.shuffle();
      }
    }

    // Set mode in the audio service
    Playlist servicePlaylist = null;
    if (audioService != null) {

      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {

      servicePlaylist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {

        boolean needShuffle = true;
        if (playlist != null) {

          // The service's list is reshuffled only when its order differs from ours.
          if (servicePlaylist.hasSameOrder(playlist)) {

            needShuffle = false;
          }
        }
        if (needShuffle) {

          servicePlaylist.shuffle();
        }
      }
    }

    // Show indicator
    updateShuffleIndicator(mode);

    // Save mode to preferences
    SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {

      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {

        editor.putString("PLAYLIST_MODE", mode.name());
        // commit() writes synchronously. The stored value is mode.name(), which loadShuffleMode()
        // parses with valueOf().
        editor.commit();
      }
    }

    // Show toast
    if ((text != null) && (text.length() > 0)) {

      showToast(text);
    }
  }

  /**
   * Same flow as setShuffleMode(): service, playlist, indicator, preferences and toast. The stored
   * name is parsed by loadRepeatMode().
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {

    // Set in the service
    if (audioService != null) {

      audioService.setRepeatMode(mode);
    }

    // Set in the playlist
    if (playlist != null) {

      playlist.repeatMode = mode;
    }

    // Show indicator
    updateRepeatIndicator(mode);

    // Save mode to preferences
    SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {

      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {

        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Show a toast
    if ((text != null) && (text.length() > 0)) {

      showToast(text);
    }
  }

  /**
   * position indexes both the playlist and the adapter. Nothing is sent to the service when the
   * adapter has no item there or the service is not bound.
   */
  private void playTrack(final int position) {

    // Set playlist position
    if (playlist != null) {

      playlist.setCurrentIndex(position);
    }

    // Get the selected AudioItem
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter's item is only checked for null; the service receives the position, not this
    // item.
    AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
    if ((selectedItem != null) && (audioService != null)) {

      // Hand the playlist to the player
      audioService.setPlaylist(playlist);
      // Playback starts at 0 with auto-resume off, so the chosen track plays from the beginning.
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      // Create intent
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", position);
      // trackTitleView is nulled after this so that refreshSeekBar() sets the title from the
      // service; it only does that while the field is null.
      startService(intent);

      // Update track title
      trackTitleView = null;

      // Bind to the service if we need to
      if (!serviceBound) {

        // The play intent itself is used for binding, so the connection also starts the service if
        // needed.
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {

        // Refresh seek bar
        refreshSeekBar();
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and the service holds
   * this same list.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {

    // Determine whether we should show the pause button
    boolean show = isPlaying && isPlayingCurrentPlaylist();

    // Show or hide the play button
    if (playButton == null) {

      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {

      if (show) {

        playButton.setVisibility(View.GONE);
      }
      else {

        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show or hide the pause button
    if (pauseButton == null) {

      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {

      if (show) {

        pauseButton.setVisibility(View.VISIBLE);
      }
      else {

        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is updated even if the view is missing, so the saved state keeps the latest title.
   */
  private void setTrackTitle(final String text) {

    // Save to member variable
    statusText = text;

    // Set text in view
    if (trackTitleView == null) {

      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {

      trackTitleView.setText(text);
    }
  }

  private void setCurrentTime(final String text) {

    // Set current time text in layout
    if (blinkText == null) {

      blinkText = (TextView) findViewById(R.id.time_current);
    }
    if (blinkText != null) {

      blinkText.setText(text);
    }
  }

  private void setTotalTime(final String text) {

    // Set total time text in layout
    if (totalTimeView == null) {

      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {

      totalTimeView.setText(text);
    }
  }

  /**
   * code is 1, 2 or 3 and objectIndex is the track position. When storage permission is already
   * granted the action runs at once and the pending values are cleared; otherwise the result comes
   * back through onRequestPermissionsResult() with the same code.
   */
  private void requestMediaPermission(final int code, final int objectIndex) {

    // Save outstanding values
    pendingRequestCode = code;
    pendingPosition = objectIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // WRITE_EXTERNAL_STORAGE is requested because setting a ringtone requires mounted external
    // storage (see setRingtone()).
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show confirm dialog
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {

            switch (which) {

              case DialogInterface.BUTTON_NEGATIVE:

                // Reset flags
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:

                // pendingRequestCode equals code at this point, since it was set above.
                ActivityCompat.requestPermissions(Audio193857.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;

              default:

                // Reset flags
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }

        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(final DialogInterface dialog) {

            // Reset flags
            pendingRequestCode = -1;
            pendingPosition = -1;
          }

        });
      }
      else {

        // No explanation needed, we can request the permission
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
      }
    }
    else {

      // Codes outside 1 to 3 do nothing but still clear the pending values.
      switch (code) {

      case 1:

        setRingtone(objectIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:

        setRingtone(objectIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:

        setRingtone(objectIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:

        // Nothing to do
        break;
      }

      // Reset flags
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Stores the request and asks for confirmation. A positive answer opens the system
   * write-settings screen for this package, and onActivityResult() retries on return. Negative or
   * cancel drops the request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int objectIndex) {

    // Save outstanding values
    pendingRequestCode = requestCode;
    pendingPosition = objectIndex;

    // Show confirm dialog
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {

        switch (which) {

          case DialogInterface.BUTTON_NEGATIVE:

            // Reset flags
            pendingRequestCode = -1;
            pendingPosition = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:

            // Open Settings Activity
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // This URI scopes the settings screen to this package.
            intent.setData(Uri.parse("package:com.belmeno.new12"));
            startActivityForResult(intent, 50);
            break;

          default:

            // Reset flags
            pendingRequestCode = -1;
            pendingPosition = -1;
            break;
        }
      }

    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(final DialogInterface dialog) {

        // Reset flags
        pendingRequestCode = -1;
        pendingPosition = -1;
      }

    });
  }

  /**
   * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Artist
   * and year only give "Song (B, 1999)", and title only gives "Song". Without a title the URI is
   * used. A non-empty result passes through the listening_to string.
   */
  private String buildNowPlayingText(final AudioItem item) {

    String message;
    if (item != null) {

      String title = item.title;
      if ((title != null) && (title.length() > 0)) {

        // See which fields are not null or empty
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean showAlbum = (album != null) && (album.length() > 0);
        boolean showArtist = (artist != null) && (artist.length() > 0);
        boolean showYear = (year != null) && (year.length() > 0);

        // Construct message
        if (showAlbum || showArtist || showYear) {

          // Present fields appear in the order album, artist, year, separated by ", ".
          message = title + " (";
          if (showAlbum) {

            message += album;
            if (showArtist) {

              message += (", " + artist);
            }
            if (showYear) {

              message += (", " + year);
            }
          }
          else if (showArtist) {

            message += artist;
            if (showYear) {

              message += (", " + year);
            }
          }
          else if (showYear) {

            message += year;
          }
          message += ")";
        }
        else {

          message = title;
        }

        // Append the URL, if applicable
        if (item.hasShareableUri()) {

          // The shareable URL is appended after a space.
          if (message.length() > 0) { message += " "; }
          message += item.uri;
        }
      }
      else {

        // Use path
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {

          // Without a title the URI is used as is, and no URL is appended.
          message = item.uri;
        }
        else {

          message = "";
        }
      }
    }
    else {

      message = "";
    }

    // Return result
    return (message.length() > 0) ? getString(R.string.listening_to, message) : message;
  }

  /**
   * fgColor -1 means no swatch color: the icon color is read from the toolbar theme, and it keeps
   * its previous value if the theme attribute is missing. Shuffle and repeat use a dimmer tint so
   * that their active state can be highlighted.
   */
  private void applyToolbarColors(final int fgColor) {

    // Fetch the current icon color
    if (fgColor == -1) {

      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {

        iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
      }
    }
    else {

      // Use provided color
      iconColor = fgColor;
    }
    // The tint falls back to the icon color when no toolbar theme resolves.
    tintColor = iconColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {

      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), iconColor);
    }

    // Play icon
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {

      play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    // Pause icon
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {

      pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    // Track title
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {

      trackTitle.setTextColor(iconColor);
    }

    // Time text
    TextView currTime = (TextView) findViewById(R.id.time_current);
    if (currTime != null) {

      currTime.setTextColor(iconColor);
    }

    // Skip to previous icon
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {

      prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    // Skip to next icon
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {

      next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle indicator
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {

      shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Repeat indicator
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {

      repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Total time text
    TextView totTime = (TextView) findViewById(R.id.time_total);
    if (totTime != null) {

      totTime.setTextColor(iconColor);
    }
  }

  /**
   * Shuffle on uses the full icon color; off and unknown modes use the dimmer tint with the plain
   * shuffle icon.
   */
  private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {

    // Check UI element
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {

      switch (mode) {

        case SEQUENTIAL:

          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        // The drawable is left as it is and only the color changes.
        case SHUFFLE:

          // Highlight the shuffle icon
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:

          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK gets its own icon. ALL_TRACKS uses the same icon as OFF but in the full icon color,
   * which tells the two apart.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

    // Check UI element
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {

      switch (mode) {

        case OFF:

          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:

          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        // The final setColorFilter() with iconColor is the one that takes effect.
        case ALL_TRACKS:

          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:

          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Accepts only the three RingtoneManager types.
   */
  private String getTypeName(final int type) {

    // Build string
    String result;
    switch (type) {

      case RingtoneManager.TYPE_RINGTONE:

        result = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:

        result = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:

        result = getString(R.string.alarm_sound);
        break;

      default:

        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    // Return built string
    return result;
  }

  /**
   * Stores the first fully visible row as listIndex, plus the playlist's state and current track.
   * A playlist that is absent leaves the last two keys unchanged.
   */
  private void savePlaylistPosition() {

    // Save current playlist position
    if (layoutManager != null) {

      // Get position
      int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, so 0 is stored instead.
      if (currentPos == RecyclerView.NO_POSITION) { currentPos = 0; }

      // Obtain access to the preferences
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {

          // Save list index
          editor.putInt("listIndex", currentPos);

          // Save playlist state
          if (playlist != null) {

            // The state is stored by enum name.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // Commit result
          editor.commit();
        }
      }
    }
  }

  /**
   * The manager receives an empty playlist carrying the current id and modes, together with the
   * resource arrays to expand from. The spinner stays until an EXPANDED broadcast, or an ERROR
   * broadcast with ERROR_EXPANDING, hides it.
   */
  private void startPlaylistExpand() {

    // Start playlist expander
    Intent intent = new Intent("com.belmeno.new12.Audio193857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193857_PlaylistManager.class);

    // Hand over an empty playlist with current settings
    Playlist.PlaylistExpander forUpdate = new Playlist.PlaylistExpander(this);
    // Same id as the playlist built in onCreate().
    forUpdate.playlistId = "Audio193857/playlist_667374_657151_193857";
    forUpdate.loadMode = Playlist.LoadMode.AUTOMATIC;
    forUpdate.playlistMode = loadShuffleMode();
    forUpdate.repeatMode = loadRepeatMode();
    forUpdate.ownerClassName = getClass().getName();
    // Handed over through the manager's static setter, not through the intent.
    Audio193857_PlaylistManager.setCurrentPlaylist(forUpdate.build());
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193857_track_files);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193857_track_titles);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193857_track_descriptions);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193857_track_types);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193857_playlist.json");
    // Asks the manager to save the expanded list afterwards.
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Start
    startService(intent);
    showProgressIndicator();
  }

  /**
   * maxAge is in milliseconds. onCreate() and onRestart() pass 86400000 (24 hours), or 0 when a
   * refresh is forced.
   */
  private void startPlaylistLoad(final long maxAge) {

    // Start playlist loader
    Intent intent = new Intent("com.belmeno.new12.Audio193857.PlaylistManager.action.LOAD", null, this, Audio193857_PlaylistManager.class);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193857_playlist.json");
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private boolean isPlayingCurrentPlaylist() {

    // Compare the playlist being used by the service to ours
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {

    // System settings need explicit permission from Android 6.0 on
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {

    // Assume telephony when it can't be checked
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * A null URI returns false, so such a live item is shown empty without a request.
   */
  private boolean isDifferentHtml(final String uri) {

    // Compare with the last bad HTML
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * Returns false without a bound cache service or for a null or empty URI.
   */
  private boolean isCachedFileAvailable(final String uri) {

    // Check that the cached file exists on disk
    return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * If the menu item does not exist yet, the request is remembered in progressPending and
   * onCreateOptionsMenu() shows the spinner later.
   */
  private void showProgressIndicator() {

    // See if action item is available
    if (refreshMenuItem != null) {

      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

      // Clear pending flag
      progressPending = false;
    }
    else {

      // Indicate that we should automatically show it once the UI is ready
      progressPending = true;
    }
  }

  /**
   * Also clears a request that was deferred through progressPending.
   */
  private void hideProgressIndicator() {

    // Stop animating the icon
    if (refreshMenuItem != null) {

      // Remove action view
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    // Reset flag
    progressPending = false;
  }

  /**
   * The preference always holds a value, because it defaults to SEQUENTIAL, so the playlist and
   * service fallbacks below are only used when no preferences object is returned.
   */
  private Playlist.PlaylistMode loadShuffleMode() {

    // Load from preferences
    Playlist.PlaylistMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {

      String asString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
      // valueOf() throws IllegalArgumentException for a stored name that is not a PlaylistMode
      // constant.
      result = Playlist.PlaylistMode.valueOf(asString);
    }

    // If still null, use current playlist's mode
    if (result == null) {

      if (playlist != null) {

        result = playlist.playlistMode;
      }
      else if (audioService != null) {

        result = audioService.getPlaylistMode();
      }
      else {

        // Default is sequential playback
        result = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }

    // Return result
    return result;
  }

  /**
   * Same lookup as loadShuffleMode(), with a default of OFF.
   */
  private Playlist.RepeatMode loadRepeatMode() {

    // Load from preferences
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {

      String asString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf() throws IllegalArgumentException for a stored name that is not a RepeatMode
      // constant.
      result = Playlist.RepeatMode.valueOf(asString);
    }

    // If still null, use current playlist's mode
    if (result == null) {

      if (playlist != null) {

        result = playlist.repeatMode;
      }
      else if (audioService != null) {

        result = audioService.getRepeatMode();
      }
      else {

        // Default is repeat off
        result = Playlist.RepeatMode.OFF;
      }
    }

    // Return result
    return result;
  }

  /**
   * Hands the current playlist to the manager and asks it to write the JSON file.
   */
  private void savePlaylist() {

    // Start playlist saver
    Intent intent = new Intent("com.belmeno.new12.Audio193857.PlaylistManager.action.SAVE", null, this, Audio193857_PlaylistManager.class);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193857_playlist.json");
    // Must be set before startService(), since the manager reads the list from this static slot.
    Audio193857_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds the dialog texts. Artist, album and year come from a file's tags and are otherwise
   * cleared, and the description comes from the item.
   */
  private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata, final AudioMetadata tags) {

    // The comparison is by reference, so only the instance from TrackMetadata.empty() counts as
    // empty here.
    if ((metadata != null) && (metadata != TrackMetadata.empty())) {

      String separator = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0) {

        // Example: item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
        trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
      }
      else {

        trackInfoTitle = item.title;
      }

      // Build the stream statistics text
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    }
    else {

      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = ((tags == null) || (tags.getArtist() == null)) ? "" : tags.getArtist();
    trackInfoAlbum = ((tags == null) || (tags.getAlbum() == null)) ? "" : tags.getAlbum();
    trackInfoYear = ((tags == null) || (tags.getYear() == null)) ? "" : tags.getYear();
    trackInfoDescription = item.description;
  }

  /**
   * May be called from any thread. The dialog work is posted to the handler created on the UI
   * thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final AudioMetadata tags) {

    // Clear task state
    infoTask = null;
    pendingItem = null;

    if (handler != null) {

      // Closes dialog 3, fills the fields and opens dialog 2 with its scroll reset to the top.
      handler.post(new Runnable() {

        @Override
        public void run() {

          // Replace the waiting dialog with the track info dialog
          removeDialog(3);
          fillTrackInfo(item, metadata, tags);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentHtml(item.uri);
        }

      });
    }
  }

  /**
   * Adopts newPlaylist in the service when the service plays the same list. The service's current
   * track is carried over into newPlaylist first.
   */
  private void syncWithServicePlaylist(final Playlist newPlaylist) {

    if ((audioService != null) && (newPlaylist != null)) {

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {

        Playlist.prepareComparison();
        // When the service already holds our own instance, the current index is left as it is.
        if (!servicePlaylist.isSameInstance(playlist)) {

          // A service playing a different list is left untouched; setPlaylist() below is skipped
          // too.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {

            return;
          }

          // Find the track the service is on
          int idx = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if the item at that index is the one playing.
          // Otherwise the playing item is looked up in newPlaylist, first by equality and then by
          // URI.
          if ((idx == -1) || (!AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem()))) {

            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {

              idx = newPlaylist.indexOf(playingItem);
              if (idx == -1) {

                // Attempt to locate the audio service's track by URI
                idx = newPlaylist.indexOfUri(playingItem.uri);
              }
            }
            else {

              idx = -1;
            }
          }

          // Select that track if it exists
          if (newPlaylist.isValidIndex(idx)) {

            // An index of -1 or one out of range leaves the selection unchanged.
            newPlaylist.setCurrentIndex(idx);
          }
        }

        // Set list state
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Synchronize back the audio service
      audioService.setPlaylist(newPlaylist);
      // The playback state was copied over above, before the service takes the new list.
      audioService.startPosition = 0;
    }
  }

  private void updateIndicators() {

    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  private void startBlinking() {

    if (blinker != null) {

      blinker.start();
    }
  }

  /**
   * Stopping always leaves the time text visible, never in the hidden half of the blink.
   */
  private void stopBlinking() {

    if ((blinker != null) && (blinkText != null)) {

      blinker.stop();
      blinkText.setVisibility(View.VISIBLE);
    }
  }

  private void resetPosition() {

    if (seekBar == null) {

      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {

      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The seek bar is looked up again on each call. It is enabled only while the service plays this
   * list.
   */
  private void refreshSeekBar() {

    // Update SeekBar
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {

      // Check for active playlist
      if ((audioService != null) && (isPlayingCurrentPlaylist())) {

        // Enable it
        seekBar.setEnabled(true);

        // Update it
        if (audioService.hasCurrentTrack()) {

          // The maximum is the track duration, in the same units as getCurrentPosition().
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {

            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          // A position or duration of -1 is shown as "0:00".
          if (position != -1) {

            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {

            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {

            setTotalTime(TimeFormatter.format(total));
          }
          else {

            setTotalTime("0:00");
          }

          // Keep updating the progress while playing
          if (audioService.isPlaying()) {

            // Starts the 1000 ms polling loop in progressUpdater. It continues only while playback
            // runs.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {

          // Reset to blank
          seekBar.setProgress(0);
        }

        // Add a notification listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

            // Only drags by the user seek, and only while the service plays this list.
            // Programmatic setProgress() calls never seek.
            if (fromUser && (audioService != null)) {

              // Check whether to call the seek method
              if (isPlayingCurrentPlaylist()) {

                audioService.seekTo(progress);
              }

              // Update UI
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        // Update UI
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {

        // Disable it
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Periodically updates the seek bar and current time while playing
   */
  private Runnable progressUpdater = new Runnable() {

    // Reschedules itself every 1000 ms while playing. The loop ends when playback stops, the
    // service reference is gone or onStop() has nulled seekBar.
    @Override
    public void run() {

      if (audioService != null) {

        // Update progress bar and current time text
        if (seekBar != null) {

          int position = audioService.getCurrentPosition();
          if (position != -1) {

            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {

            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          // Continue the progress bar cycle
          if (audioService.isPlaying()) {

            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }

  };

  /**
   * The {@link ServiceConnection} to use with the bind method
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Takes the service from the binder, refreshes the UI and reconciles playlists: a matching
    // non-empty service list is adopted, otherwise our list is pushed to the service.
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder boundService) {

      // Get the service instance from the binder
      audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
      serviceBound = true;

      // Update the seek bar
      refreshSeekBar();

      // Blink the current time while paused
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) {

        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service list counts as none, so ours is pushed in that case.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

          // When the lists match, the service's instance is used, so both share one current index
          // and state.
          if (playlist.isSamePlaylist(servicePlaylist)) {

            // Use the service's copy of the list
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Refresh UI
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {

              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {

          // Set playlist of current activity
          audioService.setPlaylist(playlist);
          // Pushing our list resets the start position and auto-resume, as in playTrack().
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }

        // Start playing if a refresh was requested
        if (refreshPending) {

          // A pending refresh starts playback from the first track once the service is known.
          playTrack(0);
          refreshPending = false;
        }
      }

      // Update indicators
      updateIndicators();
    }

    // Only serviceBound is cleared; audioService keeps its last reference.
    @Override
    public final void onServiceDisconnected(final ComponentName className) {

      serviceBound = false;
    }

  };

  /**
   * Handles events broadcast by the audio service component
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

      String action = intent.getAction();

      // Only react when the service plays our playlist
      if (isPlayingCurrentPlaylist()) {

        if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action)) {

          String state = intent.getStringExtra("com.belmeno.new12.extra.STATE");
          intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
          // valueOf() throws IllegalArgumentException if the STATE extra is missing or not a
          // PlaybackState name.
          switch (AudioService.PlaybackState.valueOf(state)) {

            case Preparing:

              // Show current track title
              if (audioService != null) {

                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();

              // Clear position
              if (seekBar != null) { seekBar.setProgress(0); }
              setCurrentTime("0:00");
              break;

            case Stopped:

              resetPosition();
              updatePlayPauseButtons(false);
              stopBlinking();

              // Clear title
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                // The title is blanked on stop unless it already shows the "no track" text.
                setTrackTitle("");
              }
              break;

            case Playing:

              // Setup UI again
              refreshSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            case Paused:

              updatePlayPauseButtons(false);
              startBlinking();
              break;

            default:
              break;
          }

          // Refresh adapter contents and thus the track's play button
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {

            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action)) {

          // Update time text
          if (seekBar != null) {

            int position = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

          String nowPlayingText = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the "no track" string. A non-empty text is blanked while the
          // service is stopped, unless the title already shows "no track".
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {

            // Use what we have unless the service is stopped
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {

              nowPlayingText = "";
            }
          }
          else {

            // Use default
            nowPlayingText = getString(R.string.no_track);
          }

          // Update status text
          setTrackTitle(nowPlayingText);
        }
        else if (!"com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action)
            && "com.belmeno.new12.broadcast.ERROR".equals(action)) {

          // Show new message
          String message = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");
          if (message != null) {

            setTrackTitle(message);
          }
        }
      }
    }

  }

  /**
   * Receiver for events broadcast by the audio cache service
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }

  }

  /**
   * Handles events broadcast by the set ringtone service
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

      String action = intent.getAction();
      if (!"com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(action)) {

        "com.belmeno.new12.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  /**
   * Handles events broadcast by the playlist manager service
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * LOADED and EXPANDED install the manager's list. NOT_LOADED falls back to expanding. ERROR
     * with ERROR_EXPANDING hides the spinner.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

      String action = intent.getAction();
      if ("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // See whether the service should take over the new list
        boolean serviceTakesList = false;
        // Computed before playlist is replaced, so the comparison is against the list that was
        // shown before.
        if (audioService != null) {

          Playlist sPlaylist = audioService.getPlaylist();
          serviceTakesList = (sPlaylist == null) || (sPlaylist.isSamePlaylist(playlist));
        }

        // Get shuffle and repeat modes
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistMode shuffleMode = loadShuffleMode();

        // Get the loaded list
        Playlist extractedPlaylist = Audio193857_PlaylistManager.getCurrentPlaylist();
        if (extractedPlaylist != null) {

          // The persisted shuffle and repeat modes override whatever the loaded list carried.
          playlist = extractedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          // Refresh the list
          refreshAdapter();

          // Update indicators
          updateIndicators();

          // Resave playlist
          savePlaylist();

          // The service takes the new list when it had none or held the previous version of this
          // list.
          if (serviceTakesList) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Update the seek bar
          refreshSeekBar();

          // Blink the current time while paused
          if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {

            startBlinking();
          }
        }
      }
      else if ("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // Expand the playlist
        startPlaylistExpand();
      }
      else if ("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // See whether the service should take over the new list
        boolean serviceTakesList = false;
        if (audioService != null) {

          Playlist sPlaylist = audioService.getPlaylist();
          serviceTakesList = (sPlaylist == null) || (sPlaylist.isSamePlaylist(playlist));
        }

        // Get shuffle and repeat modes
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistMode shuffleMode = loadShuffleMode();

        // Get the expanded list
        Playlist extractedPlaylist = Audio193857_PlaylistManager.getCurrentPlaylist();
        if (extractedPlaylist != null) {

          playlist = extractedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          // Refresh the list
          refreshAdapter();

          // Update indicators
          updateIndicators();

          if (serviceTakesList) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Hide expander progress indicator
        hideProgressIndicator();
      }
      else if (!"com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.belmeno.new12.Audio193857.PlaylistManager.broadcast.ERROR".equals(action)) {

        // Check status
        String status = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");
        // valueOf() throws IllegalArgumentException for a status that is not a PlaylistStatus
        // name.
        if (status != null) {

          PlaylistStatus state = PlaylistStatus.valueOf(status);
          switch (state) {

            case ERROR_EXPANDING:

              // Hide indeterminate progress
              hideProgressIndicator();
              break;

            default:

              break;
          }
        }
      }
    }

  }

  /**
   * The {@link ServiceConnection} to use with the bind method for the cache service
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Selects this activity's cache file as soon as the service is bound.
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder boundService) {

      // Get the service instance from the binder
      cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
      // The service reference comes from a reference held by the binder.
      cacheBound = true;

      // Switch the cache
      cacheService.switchCache("Audio193857_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {

      cacheBound = false;
      pendingLoader = null;
    }

  };

  /**
   * Each run flips the time text between visible and INVISIBLE. INVISIBLE keeps its space, so the
   * control row does not shift.
   */
  private Runnable blinkRunnable = new Runnable() {

    @Override
    public void run() {

      if (blinkText != null) {

        if (blinkVisible) {

          // Show
          blinkText.setVisibility(View.VISIBLE);
        }
        else {

          // Hide (leaving space)
          blinkText.setVisibility(View.INVISIBLE);
        }

        // Alternate
        blinkVisible = !blinkVisible;
      }
    }

  };

  /**
   * Declared after blinkRunnable so that blinkRunnable is already set when this initializer runs.
   */
  private BlinkTimer blinker = new BlinkTimer(blinkRunnable);

  /**
   * Walks the playlist in the background and brings cache entries in line with the files on disk
   * and with playback. It returns true when anything changed, and onPostExecute() then redraws the
   * list.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be set before execute(); doInBackground() dereferences it.
     */
    Audio193857 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {

      boolean changed;

      // Synchronize playlist and cache service
      if ((activity.playlist != null) && (activity.cacheService != null)) {

        // With caching disabled, every entry marked cached is unmarked.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {

          // See if audio service is playing the current playlist
          boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is used as the current item.
          AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int max = activity.playlist.size();
          changed = false;
          // Cancellation is checked before each item, so cancel() stops the walk between items.
          for (int index = 0; (index < max) && (!isCancelled()); index++) {

            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {

              String uri = item.uri;
              boolean audioItemIsCurrent = item.isSameTrack(currentItem);

              // Check whether info exists for this URI
              if (activity.cacheService.containsItem(uri)) {

                // An entry marked cached is unmarked if caching is off or its file is missing.
                CacheItem cItem = activity.cacheService.getItem(uri);

                // Drop cached entries whose file is gone
                if (cItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {

                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }

                CacheItem.CacheItemState state = cItem.state;
                // With auto-download on, QUEUED entries start downloading without autoplay.
                // Entries marked PLAYING or STREAMING that are not the current track are reset to
                // STOPPED.
                if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {

                  if (item.isCacheable() && !item.type.isLiveStream()) {

                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && ((!match) || (!audioItemIsCurrent))) {

                  activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }

              // Update the state of the current item
              if (match && audioItemIsCurrent) {

                // The current track is marked STREAMING, PLAYING or PAUSED to match the service.
                // Any other state leaves it unchanged.
                if (activity.audioService.isPlaying()) {

                  if (activity.audioService.isStreaming()) {

                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  }
                  else {

                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {

                  activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {

          // Without the audio service only the cached-file check runs.
          int max = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < max) && (!isCancelled()); index++) {

            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {

              String uri = item.uri;

              // Drop cached entries whose file is gone
              if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {

                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {

        if (activity.playlist != null) {

          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }

      // Return result
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(final Object sResult) {

      // The list is redrawn only when the task was not cancelled and reported a change.
      Boolean result = (Boolean) sResult;

      // Refresh the list if anything changed
      if ((!isCancelled()) && (result) && (activity.recyclerView != null)) {

        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {

          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
