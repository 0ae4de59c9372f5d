/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService instead of playing audio itself. The
 * playlist is either built directly from resource arrays or, when expandable, obtained from
 * Audio193874_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into button, seek bar and title updates, but only while the service is playing this
 * same playlist. Shuffle and repeat choices persist in shared preferences and are pushed to both
 * the local and the service playlist. Receivers and the service binding are set up in onStart and
 * released in onStop, so audioService can be null in many callbacks and most paths check it first.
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

import java.io.File;
import java.io.IOException;

public class Audio193874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
				     PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether the parent screen
   * can be reached for the "material" style.
   */
  private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();
  private static final int REQUEST_CHECK_SETTINGS = 50;
  /**
   * The three permission request codes double as context menu group ids and as the pickerType
   * carried through the permission flow, so a chosen menu group can be passed to
   * requestPermissions unchanged and recognised again in onRequestPermissionsResult.
   */
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_SET_ALARM = 3;
  /**
   * Passed to Audio193874_PlaylistManager for loading, saving and expanding, and to
   * AudioCacheService.switchCache when the cache service connects.
   */
  private static final String FILE_PLAYLIST = "Audio193874_playlist.json";
  private static final String FILE_CACHE = "Audio193874_cache.dat";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
   * track info dialog, the status line and the refresh spinner survive recreation of the activity.
   */
  private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SAVED_STATUS_TEXT = "StatusText";
  /**
   * REPEAT_MODE and PLAYLIST_MODE are stored as enum names in the preferences file named
   * PREFERENCES_NAME, while PREF_LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to this activity's
   * own getPreferences file; the two sets live in different files.
   */
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREFERENCES_NAME = "com.belmeno.new12.AudioActivity";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  /**
   * Ids of the managed dialogs built in onCreateDialog and filled each time they are shown in
   * onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Stays -1 until onCreate looks up the app name resource id; used for the fallback share text.
   */
  private int appSource = -1;
  private int toolbarColor;
  /**
   * Both hold -1 when no ringtone, notification or alarm request waits for a permission answer;
   * otherwise they hold the request code and the playlist position to act on once permission
   * arrives.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private String statusText;
  /**
   * Placeholders until applyColorTheme runs at the end of onCreate and again from
   * onToolbarSwatchReady.
   */
  private int accentColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Set by playerConnection on connect and nulled in onDestroy; it is null until the first bind
   * completes.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Marks a bind that has been requested but not confirmed, which stops onStart and playTrack from
   * binding a second time and tells onStop that it must unbind.
   */
  private boolean serviceStarted = false;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled are each checked both when
   * the track context menu is built and again when an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when the track list comes from the playlist manager instead of straight from resources;
   * it decides whether onStop saves the list and onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first point where both a playlist and the service are present starts track 0 and
   * clears the flag; onCreate resets it to false.
   */
  private boolean refreshOnResume;
  private boolean retainingConfiguration;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioCacheStore cacheState;
  /**
   * Non-null only while the options menu contains the refresh item.
   */
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;
  /**
   * Records that the spinner was requested before the refresh item existed; onCreateOptionsMenu
   * replays the request, and the flag is saved across recreation.
   */
  private boolean progressActive;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Phase of the pause blink, flipped on every tick of progressBlinker.
   */
  private boolean blinkVisible = false;
  // Toggles the current time on and off while playback is paused.
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created while the activity is constructed, so runnables posted to it run on the main thread;
   * the metadata listeners and showTrackInfo route all dialog changes through it.
   */
  private final Handler handler = new Handler();
  /**
   * Root of the track info dialog layout, inflated in onCreateDialog and reused by onPrepareDialog
   * and onSaveInstanceState.
   */
  View trackInfoView;
  int trackInfoScrollY;
  /**
   * Texts shown by the track info dialog; showTrackInfo fills them and onSaveInstanceState saves
   * them so a recreated dialog can be filled again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set when the info menu entry is chosen and cleared when the
   * fetch ends, fails or is cancelled, and saved as a Parcelable across recreation.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri compared by hasNewHtml; a stream whose uri equals it is shown with empty metadata instead
   * of being fetched. Declared volatile so a write on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  /**
   * Display rotation sampled at the end of onCreate.
   */
  private int lastRotation = -1;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isDetailActivity() {
    return false;
  }

  private static boolean seekBarTrace() {
    return false;
  }

  private static boolean cacheTrace() {
    return false;
  }

  private static boolean playbackTrace() {
    return true;
  }

  private static boolean nowPlayingTrace() {
    return true;
  }

  /**
   * Reads the stored enum name with OFF as the default, so a mode is found whenever preferences
   * are returned; the fallbacks to the playlist, the service and then OFF only apply when
   * getSharedPreferences returns null. A stored name that is not a RepeatMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPref =
	getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      String repeatModeString =
	  sharedPref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatModeString);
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
   * Same lookup as getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL; an unknown
   * stored name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.PlaylistMode getShuffleMode() {
    Playlist.PlaylistMode mode = null;
    SharedPreferences sharedPref =
	getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      String playlistModeString =
	  sharedPref.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
      mode = Playlist.PlaylistMode.valueOf(playlistModeString);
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
   * Records the first fully visible row, or 0 when no row is fully visible, plus the playback
   * state name and current index when a playlist exists. commit writes synchronously, so the
   * values are stored before onPause returns; refreshPlaylistView reads PREF_LIST_INDEX back to
   * restore the scroll.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int listIndex = 0;
      int firstCompletelyVisibleItem =
	  layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstCompletelyVisibleItem != RecyclerView.NO_POSITION) {
        listIndex = firstCompletelyVisibleItem;
      }
      SharedPreferences sharedPref =
	  getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        if (sharedPrefEd != null) {
	  sharedPrefEd.putInt(PREF_LIST_INDEX, listIndex);
	  if (playlist != null) {
	    sharedPrefEd.putString(PLAYER_STATE, playlist.playbackState.name());
	    sharedPrefEd.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	  }
	  sharedPrefEd.commit();
        }
      }
    }
  }

  /**
   * False when either side is missing; otherwise asks the local playlist whether the service's
   * playlist is the same one. This check gates every playback broadcast this screen reacts to.
   */
  private boolean isPlayingThisPlaylist() {
    if ((audioService != null) && (playlist != null)) {
      return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return false;
  }

  /**
   * When the options menu has not been built yet, the request is parked in progressActive;
   * otherwise the refresh item's action view is swapped for an indeterminate progress layout.
   */
  private void startProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressActive = false;
    } else {
      progressActive = true;
    }
  }

  /**
   * Clearing the action view restores the plain refresh icon; progressActive is cleared in both
   * cases so a later menu rebuild does not restart the spinner.
   */
  private void stopProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressActive = false;
  }

  private void refreshIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Exactly one of play and pause ends up visible. A true isPlaying is turned false when the
   * service is playing some other playlist, so this screen then offers play instead of pause.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops the timer and forces the time label visible, so a blink phase that left it hidden does
   * not stick. Does nothing while the time view has not been looked up yet.
   */
  private void stopBlinking() {
    if ((progressBlinker != null) && (currentTimeView != null)) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  /**
   * statusText is updated even when the view is missing; it is what onSaveInstanceState stores and
   * what the Stopped handling compares against no_track.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * SEQUENTIAL and unknown modes reset the shuffle drawable and use the inactive tint; SHUFFLE
   * only switches to the accent tint and keeps whatever drawable is already shown.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
	  shuffleButton.setImageDrawable(
	      getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	  shuffleButton.setColorFilter(inactiveColor,
				       PorterDuff.Mode.SRC_IN);
	  break;
        case SHUFFLE:
	  shuffleButton.setColorFilter(accentColor,
				       PorterDuff.Mode.SRC_IN);
	  break;
        default:
	  shuffleButton.setImageDrawable(
	      getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	  shuffleButton.setColorFilter(inactiveColor,
				       PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * OFF uses the plain repeat icon in the inactive tint and ONE_TRACK the repeat-one icon in the
   * accent tint. In ALL_TRACKS the second setColorFilter replaces the primary-color filter, so the
   * plain icon ends up in the accent tint, which is what tells it apart from OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (mode) {
        case OFF:
	  repeatView.setImageDrawable(
	      getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	  repeatView.setColorFilter(inactiveColor,
				    PorterDuff.Mode.SRC_IN);
	  break;
        case ONE_TRACK:
	  repeatView.setImageDrawable(
	      getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	  repeatView.setColorFilter(accentColor,
				    PorterDuff.Mode.SRC_IN);
	  break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(
             getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	  int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
	  repeatView.setColorFilter(primaryColor);
	  repeatView.setColorFilter(accentColor,
				    PorterDuff.Mode.SRC_IN);
	  break;
        default:
	  repeatView.setImageDrawable(
	      getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	  repeatView.setColorFilter(inactiveColor,
				    PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, retints the indicator, then stores the
   * enum name under REPEAT_MODE so the next getRepeatMode returns it. A null or empty message
   * shows no toast, which keeps the options menu path silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences sharedPref =
	getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
      if (sharedPrefEd != null) {
	sharedPrefEd.putString(REPEAT_MODE, mode.name());
	sharedPrefEd.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The local list is shuffled first; the service's list is shuffled again only when there is no
   * local list or hasSameOrder reports that the two orders differ, so a service already holding
   * the same order keeps it. The choice is then stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
    if (playlist != null) {
      playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
	playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
	if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
	  servicePlaylist.shuffle();
	}
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sharedPref =
	getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
      if (sharedPrefEd != null) {
	sharedPrefEd.putString(PLAYLIST_MODE, mode.name());
	sharedPrefEd.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One Toast is created on first use and reused, so a new message replaces the previous text
   * instead of queueing another toast; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "",
			       Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Puts the bar at 0 and the time label at 0:00; used when the Stopped state arrives.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The playlist object goes to the manager through its static setter before the service starts,
   * because the intent carries only the file name; the manager answers with a PLAYLIST_SAVED
   * broadcast that this screen accepts without action.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.belmeno.new12.Audio193874.PlaylistManager.action.SAVE",
			       null, Audio193874.this,
			       Audio193874_PlaylistManager.class);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME",
		    FILE_PLAYLIST);
    Audio193874_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * maxAge is passed to the manager in milliseconds along with the file name. The answer is a
   * PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.belmeno.new12.Audio193874.PlaylistManager.action.LOAD",
			       null, Audio193874.this,
			       Audio193874_PlaylistManager.class);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME",
		    FILE_PLAYLIST);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    maxAge);
    startService(intent);
  }

  /**
   * Builds a playlist shell carrying the id, load mode, current shuffle and repeat modes and owner
   * class, parks it in the manager, and passes the four resource array ids for the manager to fill
   * it from. SAVE_AFTER_EXPANDING asks the manager to write the file itself. The spinner started
   * here is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.belmeno.new12.Audio193874.PlaylistManager.action.EXPAND",
			       null, getApplicationContext(),
			       Audio193874_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.playlistId = "Audio193874/playlist_667374_657151_193874";
    pe.loadMode = Playlist.LoadMode.AUTOMATIC;
    pe.playlistMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.ownerClassName = this.getClass().getName();
    Audio193874_PlaylistManager.setPlaylist(pe.build());
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID",
		    R.array.Audio193874_track_files);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID",
		    R.array.Audio193874_track_titles);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    R.array.Audio193874_track_descriptions);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		    R.array.Audio193874_track_types);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME",
		    FILE_PLAYLIST);
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		    true);
    startService(intent);
    startProgressIndicator();
  }

  /**
   * Maps the three RingtoneManager types to the labels used in error toasts; any other value
   * throws IllegalArgumentException, so callers must pass one of those three.
   */
  private String getSoundTypeName(int soundType) {
    String result;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return result;
  }

  /**
   * Below API level M write-settings access needs no runtime grant, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  /**
   * Receives the service through the binder's serviceRef. On connect it refreshes the seek bar,
   * resumes blinking for a paused service and reconciles playlists: an empty service list receives
   * this screen's list, while a service already holding the same playlist lends its instance to
   * this screen and the adapter. A service playing some other playlist keeps it untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Audio193874.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Audio193874.this.serviceBound = true;
      updateSeekBar();
      seekBarTrace();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	startBlinking();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has no tracks, so this screen's playlist is handed over with a start
        // position of 0.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
	  audioService.setPlaylist(playlist);
	  audioService.startPosition = 0;
	  audioService.setResumePlayback(cacheTrace());
	} else {
          // Adopting the service's own instance means index and state changes the service makes
          // later are seen here directly, with no copying between two objects.
          if (playlist.isSamePlaylist(servicePlaylist)) {
	    playlist = servicePlaylist;
	    audioService.startPosition = 0;
	    audioService.setResumePlayback(cacheTrace());
	    cacheTrace();
            PlaylistAdapter adapter =
		(PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
	      adapter.setPlaylist(servicePlaylist);
	    }
	  }
	}
	cacheTrace();
	if (refreshOnResume) {
	  playTrack(0);
	  refreshOnResume = false;
	}
      }
      refreshIndicators();
    }

    // Only clears the bound flag; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio193874.this.serviceBound = false;
    }
  };
  /**
   * On connect it points the cache service at this screen's cache file; on disconnect it drops the
   * bound flag and cacheState.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Audio193874.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio193874.this.cacheBound = true;
      Audio193874.this.cacheService.switchCache(FILE_CACHE);
      cacheTrace();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio193874.this.cacheBound = false;
      Audio193874.this.cacheState = null;
      cacheTrace();
    }
  };

  /**
   * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's list, reapply the
   * stored modes, attach it to the service and refresh the list and indicators; only LOADED saves
   * the list back and only EXPANDED stops the spinner. NOT_LOADED starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	// Decided before playlist is replaced, because the check has to compare the service's list
	// with the old local one; afterwards it would compare against the new list.
	boolean updateService = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) ||
	    audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = true;
        }
	Playlist.RepeatMode mode = getRepeatMode();
	Playlist.PlaylistMode playlistMode = getShuffleMode();
	Playlist pl = Audio193874_PlaylistManager.getPlaylist();
	if (pl != null) {
	  playlist = pl;
	  // The stored preferences override the modes carried in the loaded list, so the list and the
	  // on-screen indicators agree.
	  playlist.repeatMode = mode;
	  playlist.playlistMode = playlistMode;
	  attachPlaylist(playlist);
	  Audio193874.this.refreshPlaylistView();
	  refreshIndicators();
	  savePlaylist();
          if (updateService) {
	    audioService.setPlaylist(playlist);
	    audioService.startPosition = 0;
          }
          playbackTrace();
          updateSeekBar();
          seekBarTrace();
          // A paused service that is playing this list gets the paused blink back after the list
          // is replaced.
          if ((audioService != null) && isPlayingThisPlaylist() &&
	      (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
	    startBlinking();
	  }
	  cacheTrace();
	}
      } else if ("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
		     action)) {
	// No usable saved file was found, so the list is rebuilt from the resource arrays.
	expandPlaylist();
      } else if ("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) ||
	    audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = true;
        }
	Playlist.RepeatMode mode = getRepeatMode();
	Playlist.PlaylistMode playlistMode = getShuffleMode();
	Playlist pl = Audio193874_PlaylistManager.getPlaylist();
	if (pl != null) {
	  playlist = pl;
	  playlist.repeatMode = mode;
	  playlist.playlistMode = playlistMode;
	  attachPlaylist(playlist);
	  refreshPlaylistView();
	  refreshIndicators();
          if (updateService) {
	    audioService.setPlaylist(playlist);
	    audioService.startPosition = 0;
          }
	  cacheTrace();
	}
        // Stopped even when the manager returned no playlist, so the spinner does not stay on
        // after an expansion ends.
        stopProgressIndicator();
      } else if ("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the status string is not a PlaylistStatus name; only ERROR_EXPANDING
          // has an effect, ending the spinner started by expandPlaylist.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              stopProgressIndicator();
	      break;
            default:
	      break;
          }
        }
      }
    }
  }

    /**
     * Both recognised actions are accepted without any effect on this screen.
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      cacheTrace();
    }
  }

  /**
   * Every playback broadcast is dropped unless the service is playing this screen's playlist, so
   * playback of another playlist never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
	if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.belmeno.new12.extra.STATE");
	  intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
          // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
          AudioService.PlaybackState state =
	      AudioService.PlaybackState.valueOf(stateName);
	  switch (state) {
	    // Preparing shows pause and puts progress back at 0:00 before the new track reports a
	    // position.
	    case Preparing:
	      if (audioService != null) {
		setTrackTitle(audioService.getNowPlayingText());
	      }
	      updatePlayPauseButtons(true);
	      stopBlinking();
	      if (seekBar != null) {
		seekBar.setProgress(0);
	      }
	      setCurrentTimeText("0:00");
	      break;
	    // Stopped clears the title unless it already reads no_track: a title "Song A" becomes
	    // empty, while the no_track placeholder stays on screen.
	    case Stopped:
	      resetProgress();
	      updatePlayPauseButtons(false);
	      stopBlinking();
	      if ((statusText != null) && (!statusText.equals(getString(
                                             R.string.no_track)))) {
	        setTrackTitle("");
	      }
	      break;
	    case Playing:
	      playbackTrace();
	      updateSeekBar();
	      updatePlayPauseButtons(true);
	      stopBlinking();
	      break;
	    case Paused:
	      updatePlayPauseButtons(false);
	      startBlinking();
	      break;
	    default:
	      // Ignore other states.
	      break;
	  }
          // Any state change redraws every row so per-track state shown in the list follows the
          // service.
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
	    adapter.notifyDataSetChanged();
	  }
	} else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action)) {
          // The position is shown both on the bar and, formatted by TimeFormatter, in the current
          // time label; before the bar has been looked up the update is skipped.
          if (seekBar != null) {
	    int seekPosition = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
	    seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
	  } else {
	    seekBarTrace();
	  }
	} else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	  nowPlayingTrace();
          // An empty text becomes the no_track string. A non-empty text is blanked while the
          // service is stopped and the label is not no_track, so a stale title does not come back
          // after stopping.
          String text = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");
          if ((text == null) || (text.length() == 0)) {
	    text = getString(R.string.no_track);
          } else if ((audioService != null) &&
		     (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
		     ((statusText != null) && (!statusText.equals(getString(
                                            R.string.no_track))))) {
	    text = "";
	  }
	  setTrackTitle(text);
	} else if ("com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.belmeno.new12.broadcast.ERROR".equals(action)) {
          // Errors replace the title line; a missing message leaves it unchanged.
          String errorMessage =
	      intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
	    setTrackTitle(errorMessage);
	  }
	}
      }
    }
  }

  /**
   * Non-null only between onStart and onStop, which register and unregister them.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Moves the playlist cursor, hands the whole playlist to the service and starts it with
   * TRACK_INDEX. titleView is cleared so the next updateSeekBar fetches the now-playing text
   * again. With no confirmed bind a bind is requested and onServiceConnected refreshes the bar;
   * otherwise it is refreshed here. Nothing is started when the adapter has no item at that index
   * or the service is not available yet.
   */
  private void playTrack(int trackToPlay) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackToPlay);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackToPlay);
      if (item != null) {
        if (audioService != null) {
	  audioService.setPlaylist(playlist);
	  audioService.startPosition = 0;
	  audioService.setResumePlayback(false);
	  Intent playIntent = new Intent(audioService.getPlayAction(),
				         null, this,
				         audioService.getClass());
	  playIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX",
			      trackToPlay);
	  startService(playIntent);
	  titleView = null;
	  if (serviceBound == false) {
	    serviceStarted = true;
	    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	  } else {
	    updateSeekBar();
	  }
	}
      }
    }
  }

  /**
   * Polls the service once a second while it plays, moving the bar and the time label; it stops
   * rescheduling itself as soon as isPlaying returns false. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
	    seekBar.setProgress(position);
	    setCurrentTimeText(TimeFormatter.format(position));
          } else {
	    seekBar.setProgress(position);
	    setCurrentTimeText("0:00");
	  }
          if (audioService.isPlaying()) {
	    seekBar.postDelayed(this, 1000);
	  }
	} else {
	  seekBarTrace();
	}
      }
    }
  };

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a Wi-Fi only
   * device, gives false. The result hides and refuses the ringtone option.
   */
  private boolean hasPhone() {
    boolean res;
    TelephonyManager telephonyManager =
	(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      res = true;
    } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      res = false;
    } else {
      res = true;
    }
    return res;
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
   * stream, and a phone when the target is the ringtone. Each failure shows a long toast naming
   * the problem; otherwise SetRingtoneService receives the item, the playlist folder and the sound
   * type.
   */
  private void setAsSound(int position, int soundType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
			   Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			   Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(Audio193874.this, SetRingtoneService.class);
            intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
	  }
        } else {
	  Toast.makeText(this, R.string.error_could_not_get_selected_item,
			 Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
		     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The OK listener is also attached to Cancel, so it must branch on which; dismissing the dialog
   * any other way goes to cancelListener.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener,
			         DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg).setPositiveButton(android.R.string.ok, okClickListener)
						     .setNegativeButton(android.R.string.cancel, okClickListener)
						     .setOnCancelListener(cancelListener)
						     .create().show();
  }

  private void setRingtoneWithPermission(int pickerType, int pos) {
    // The pending pair is stored first because the permission answer arrives later in
    // onRequestPermissionsResult or onActivityResult, which read pendingPermissionPosition. Every
    // exit path resets both to -1, meaning nothing pending.
    pendingPermissionRequest = pickerType;
    pendingPermissionPosition = pos;

    // Storage permission is missing. If the system says a rationale should be shown, the request
    // is made only after the user confirms; otherwise it is made at once with pickerType as the
    // request code, so onRequestPermissionsResult can tell which sound was wanted.
    if (ContextCompat.checkSelfPermission(this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	    PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	// Explain why the permission is needed before asking again.
	showConfirmDialog(getString(R.string.file_save_permission_request),
	   new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	      switch (which) {
	        case DialogInterface.BUTTON_POSITIVE:
		  // Reads the stored code instead of pickerType because this answer arrives after the
		  // method has returned.
		  ActivityCompat.requestPermissions(Audio193874.this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			pendingPermissionRequest);
		  break;
	        case DialogInterface.BUTTON_NEGATIVE:
		  pendingPermissionRequest = -1;
		  pendingPermissionPosition = -1;
		  break;
	        default:
		  pendingPermissionRequest = -1;
		  pendingPermissionPosition = -1;
		  break;
	      }
	    }
	  }, new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
	      pendingPermissionRequest = -1;
	      pendingPermissionPosition = -1;
	    }
	  }
	);
      } else {
	ActivityCompat.requestPermissions(this,
		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		pickerType);
      }
    } else {
      // Permission is already granted, so the sound is set at once and the pending pair is
      // cleared, since no callback will follow.
      switch (pickerType) {
        case REQUEST_PERMISSION_SET_RINGTONE:
          setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
	  break;
        case REQUEST_PERMISSION_SET_NOTIFICATION:
          setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
	  break;
        case REQUEST_PERMISSION_SET_ALARM:
          setAsSound(pos, RingtoneManager.TYPE_ALARM);
	  break;
        default:
          // Ignore.
	  break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionPosition = -1;
    }
  }

  /**
   * Parks the request, then asks the user to open the system write-settings screen for this
   * package. Confirming starts it for REQUEST_CHECK_SETTINGS and onActivityResult continues the
   * flow; any other answer clears the pending pair.
   */
  private void requestWriteSettingsPermission(int pickerType, int pos) {
    pendingPermissionRequest = pickerType;
    pendingPermissionPosition = pos;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
       new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
	  switch (which) {
	    case DialogInterface.BUTTON_POSITIVE:
	      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	      // The package: uri has to name this app's installed package for the settings screen to
	      // open its own toggle.
	      intent.setData(Uri.parse("package:com.belmeno.new12"));
	      startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
	      break;
	    case DialogInterface.BUTTON_NEGATIVE:
	      pendingPermissionRequest = -1;
	      pendingPermissionPosition = -1;
	      break;
	    default:
	      pendingPermissionRequest = -1;
	      pendingPermissionPosition = -1;
	      break;
	  }
	}
      }, new DialogInterface.OnCancelListener() {
	@Override
	public void onCancel(DialogInterface dialog) {
	  pendingPermissionRequest = -1;
	  pendingPermissionPosition = -1;
	}
      }
    );
  }

  /**
   * The result code is not consulted; canWriteSettings is checked again, and when access is now
   * granted and both pending values are set, the parked request continues with the storage
   * permission step. Without access the parked pair is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
				  Intent intent) {
    switch (requestCode) {
      case REQUEST_CHECK_SETTINGS:
	if (canWriteSettings()) {
	  if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1)) {
	    setRingtoneWithPermission(pendingPermissionRequest,
				      pendingPermissionPosition);
	  }
	} else {
	  pendingPermissionRequest = -1;
	  pendingPermissionPosition = -1;
	}
	break;
      default:
	// Ignore.
	break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * Each entry uses the track position as its item id and the action as its group id, which is how
   * onContextItemSelected recovers both. An invalid position gives an empty menu. The info entry
   * appears only when the item exists, and the ringtone entry only when hasPhone is true.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled) {
        if (hasPhone()) {
          menu.add(REQUEST_PERMISSION_SET_RINGTONE, position, Menu.NONE,
	           R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(REQUEST_PERMISSION_SET_NOTIFICATION, position, Menu.NONE,
	         R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(REQUEST_PERMISSION_SET_ALARM, position, Menu.NONE,
	         R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, Menu.NONE,
	         R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on group id with the item id as the playlist position; an id of -1 and unknown
   * groups go to the superclass. The sound groups first make sure of write-settings access and
   * then storage permission. Known groups return true even when their action was skipped because a
   * switch was off or data was missing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean value = false;
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        case REQUEST_PERMISSION_SET_RINGTONE:
	  if (ringtoneEnabled) {
	    if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
	    } else {
	      requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
	    }
	  }
	  value = true;
	  break;
        case REQUEST_PERMISSION_SET_NOTIFICATION:
	  if (notificationEnabled) {
	    if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
	    } else {
	      requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
	    }
	  }
	  value = true;
	  break;
        case REQUEST_PERMISSION_SET_ALARM:
	  if (alarmEnabled) {
	    if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM, index);
	    } else {
	      requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, index);
	    }
	  }
	  value = true;
	  break;
        // buildNowPlayingText already wraps its result in listening_to; an empty result is
        // replaced by listening_to with the app name, so a share that is started always carries
        // text.
        case 4: {
	  if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                  shareText = AppUtils.getAppName(this, appSource);
                  shareText = getString(R.string.listening_to, shareText);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(Audio193874.this, R.string.error_could_not_get_selected_item,
			       Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio193874.this, R.string.error_no_playlist,
			     Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
	      startActivity(intent);
	    }
	  }
          value = true;
	}
	  break;
        // Stores the item and opens the progress dialog; onPrepareDialog then starts the metadata
        // fetch for it.
        case 6: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                audioItem.type.isLiveStream();
                pendingTrackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
            value = true;
	  }
	  break;
        // Downloads go straight to the bound cache service when one is available, otherwise
        // through a DOWNLOAD intent that starts the service; live streams and non-cacheable items
        // are skipped. The third download argument and AUTOPLAY are true here and false in the
        // next case.
        case 11: { // download and play
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
		if (audioItem.isCacheable()) {
                  if (!audioItem.type.isLiveStream()) {
		    if (cacheService != null) {
		      cacheService.download(audioItem.uri, false, true);
		    } else {
		      Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null,
						 Audio193874.this.getApplicationContext(),
						 AudioCacheService.class);
		      intent.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
		      intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
		      startService(intent);
		    }
		  }
		}
	      }
            }
            value = true;
	  }
	  break;
        case 12: { // download
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
		if (audioItem.isCacheable()) {
                  if (!audioItem.type.isLiveStream()) {
		    if (cacheService != null) {
		      cacheService.download(audioItem.uri, false, false);
		    } else {
		      Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null,
						 Audio193874.this.getApplicationContext(),
						 AudioCacheService.class);
		      intent.putExtra("com.belmeno.new12.extra.FROM_URI", audioItem.uri);
		      intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
		      startService(intent);
		    }
		  }
		}
	      }
            }
            value = true;
	  }
	  break;
        // Cancelling needs the bound cache service; without a binding nothing is sent.
        case 13: { // cancel download
            if ((playlist != null) && (cacheService != null)) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
		cacheService.cancelDownload(audioItem.uri);
              }
            }
            value = true;
	  }
	  break;
        case 14: // play track
          playTrack(index);
	  value = true;
	  break;
        case 15: // play track
          playTrack(index);
	  value = true;
	  break;
        // Pause here and stop in the next case act only when the chosen row is the current track
        // of the playlist the service is playing.
        case 16: {
	    if (audioService != null) {
	      if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(index)) {
	          audioService.startPosition = 0;
                  audioService.setResumePlayback(false);
		  Intent pauseIntent = new Intent(audioService.getPauseAction(),
						  null, this,
						  audioService.getClass());
		  startService(pauseIntent);
                }
	      }
	    }
	  }
	  value = true;
	  break;
        case 17: {
	    if (audioService != null) {
	      if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                if (playlist.isCurrentIndex(index)) {
	          audioService.startPosition = 0;
                  audioService.setResumePlayback(false);
		  Intent stopIntent = new Intent(audioService.getStopAction(),
						 null, this,
						 audioService.getClass());
		  startService(stopIntent);
                }
	      }
	    }
	  }
	  value = true;
	  break;
        // Rewinds a track: for the current track of the service's playlist both the player and the
        // cached position go to 0; for any other track only the cached position is reset, which
        // needs the cache service. The list is redrawn only when something changed.
        case 18: {
	    if ((audioService != null) && (playlist != null)) {
              boolean didSomething = false;
	      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        audioService.startPosition = 0;
                audioService.setResumePlayback(false);
	        audioService.seekTo(0);
		if (cacheService != null) {
		  cacheService.setPosition(playlist.getUri(index), 0);
		}
                didSomething = true;
              } else if (cacheService != null) {
		cacheService.setPosition(playlist.getUri(index), 0);
		didSomething = true;
	      }
	      if (didSomething) {
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null) {
		  adapter.notifyDataSetChanged();
		}
	      }
	    }
	  }
	  value = true;
	  break;
        // Deletes the cached copy through the bound service, or by starting the service with a
        // DELETE intent.
        case 19: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
		if (cacheService != null) {
		  cacheService.deleteCachedFile(audioItem.uri);
		} else {
		  Intent deleteIntent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null,
						   Audio193874.this.getApplicationContext(),
						   AudioCacheService.class);
		  deleteIntent.putExtra("com.belmeno.new12.extra.FROM_URI",
					audioItem.uri);
		  startService(deleteIntent);
		}
              }
            }
            value = true;
	  }
	  break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      value = super.onContextItemSelected(item);
    }
    return value;
  }

  /**
   * Delegates to the shared ThemeChecker with the "material" style name.
   */
  @Override
  protected boolean isParentReachable() {
    return parentHelper.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * A toolbarBg of -1 leaves the controls' background unchanged; coreColor goes to
   * applyColorTheme, where -1 selects the theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarBg, int coreColor) {
    if (toolbarBg != -1) {
      this.toolbarColor = toolbarBg;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(coreColor);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The share item is forced into the toolbar with its icon when sharing is on and removed
   * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
   * requested earlier is started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share
    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startProgressIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Shuffle choices leave value false, so the superclass also sees those items. Repeat choices act
   * only with a playlist loaded. goto_current_track always reports that there is no current track.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean value = false;
    switch (id) {
      case R.id.refresh:
	savePlaylistPosition();
	expandPlaylist();
	value = true;
	break;
      case R.id.shuffle_mode_on:
	setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
	break;
      case R.id.shuffle_mode_off:
	setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
	break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
	  setRepeatMode(Playlist.RepeatMode.OFF, null);
	  value = true;
	}
	break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
	  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	  value = true;
	}
	break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
	  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	  value = true;
	}
	break;
      case R.id.goto_current_track:
	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
	     .show();
	value = true;
	break;
      case R.id.stop:
	if (audioService != null) {
	  Intent stopIntent = new Intent(audioService.getStopAction(),
					 null, this,
					 audioService.getClass());
	  startService(stopIntent);
	}
	value = true;
	break;
      // The text prefers the service's current track: its now-playing title when it is not
      // no_track, then a shareable uri after a space. Example: title "Song" and uri "u" give
      // listening_to applied to "Song", followed by " u". Without a service track it uses the
      // playlist's current item, then listening_to with the app name.
      case R.id.share:
	  {
            String shareText = "";
            if ((audioService != null) && audioService.hasCurrentTrack()) {
	      String title = audioService.getNowPlayingText();
              if ((title != null) && (title.length() > 0) &&
		  (!title.equals(getString(R.string.no_track)))) {
	        shareText = getString(R.string.listening_to, title);
	      }
              AudioItem audioItem = audioService.getCurrentItem();
              if ((audioItem != null) && (audioItem.hasShareableUri())) {
                if (shareText.length() > 0) {
                  shareText += " ";
		}
		shareText += audioItem.uri;
	      }
	    } else {
              if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
              }
	    }
            if (shareText.length() == 0) {
	      shareText =
		  getString(R.string.listening_to, AppUtils.getAppName(Audio193874.this, appSource));
	    }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
	    value = true;
	  }
	  break;
      default:
	// Ignore
    }
    return value || super.onOptionsItemSelected(item);
  }

  /**
   * Example: title "T", artist "B" and year "Y" with no album give "T (B, Y)". A shareable uri is
   * appended after a space. Without a title, only the uri is used. A non-empty result is wrapped in
   * listening_to; the result is never null.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        text = item.title;
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.hasShareableUri()) {
	  if (text.length() > 0) {
	    text += " ";
	  }
	  text += item.uri;
        }
      } else {
	String uri = item.uri;
	if ((uri != null) && (uri.length() > 0)) {
	  text = item.uri;
	}
      }
    }
    if (text.length() > 0) {
      text = getString(R.string.listening_to, text);
    }
    return text;
  }

  /**
   * Overridden with an empty body, so the superclass's handling does not run.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio193874_activity_title);

    // The music controls stub must be inflated before the play and pause lookups below, or those
    // lookups find nothing. setInflatedId(View.NO_ID) keeps the inflated root's own id.
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(View.NO_ID);
      View inflated = musicStub.inflate();
      if (inflated == null) {
        musicStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must provide the recycler; there is no null check before it is configured.
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appSource == -1) {
      appSource = AppUtils.getAppNameResId(this);
    }

    // Ends up true when a fetch was pending or the info dialog was open at save time; its only use
    // is to shorten the playlist cache age below.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      boolean showTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      showingTrackInfo = showTrackInfo;
      lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
      pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
      gettingTrackInfo = (pendingTrackInfoItem != null);
      gettingTrackInfo = gettingTrackInfo || showTrackInfo;
      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
    }
    refreshOnResume = false;

    // When the manager is idle, an expandable playlist is loaded from its saved file and a fixed
    // one is built straight from the four resource arrays. When the manager is busy its broadcast
    // will deliver the list; a fresh start only recomputes the expandable flags, and a running
    // expansion gets its spinner back.
    if (Audio193874_PlaylistManager.isLoading(this) == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio193874_track_types,
							R.array.Audio193874_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 1440 * 60 * 1000 = 86,400,000 ms, one day; with a track info dialog open or pending the
        // age passed is 0 instead.
        long maxAge = !showingTrackInfo && !gettingTrackInfo ? 1440 * 60 * 1000 : 0;
        loadPlaylist(maxAge);
      } else {
	// Not expandable.
	Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
	pe.playlistId = "Audio193874/playlist_667374_657151_193874";
	Playlist.PlaylistExpander filled = pe.fromResources(this, R.array.Audio193874_track_files,
			  R.array.Audio193874_track_titles,
			  R.array.Audio193874_track_descriptions,
			  R.array.Audio193874_track_types);
	filled.loadMode = Playlist.LoadMode.AUTOMATIC;
	filled.playlistMode = getShuffleMode();
	filled.repeatMode = getRepeatMode();
	filled.ownerClassName = this.getClass().getName();
	playlist = filled.build();
	refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
	playlistExpandable = Playlist.isExpandable(this, R.array.Audio193874_track_types,
							  R.array.Audio193874_track_files);
	needRefreshAction = playlistExpandable;
      }
      if (Audio193874_PlaylistManager.isExpanding(this)) {
        startProgressIndicator();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final WindowManager windowManager =
	(WindowManager)getSystemService(WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies a color.
    applyColorTheme(-1);
  }

  /**
   * The bar is enabled only while the service plays this screen's playlist. Its maximum is the
   * track duration, and a -1 position or duration shows 0:00. The title is fetched again only when
   * titleView was cleared, as playTrack and onStop do. While playing, progressUpdater is posted to
   * start the one-second polling.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
	  seekBar.setMax(audioService.getDuration());
	  if (titleView == null) {
	    setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
	    seekBar.setProgress(position);
	    setCurrentTimeText(TimeFormatter.format(position));
          } else {
	    seekBar.setProgress(0);
	    setCurrentTimeText("0:00");
	  }
	  int duration = audioService.getDuration();
	  if (duration != -1) {
	    setTotalTimeText(TimeFormatter.format(duration));
	  } else {
	    setTotalTimeText("0:00");
	  }
	  if (audioService.isPlaying()) {
	    seekBar.postDelayed(progressUpdater, 1000);
	  }
	} else {
	  seekBar.setProgress(0);
	}
        // Only user drags seek, and only while the service plays this list; the time label follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	  @Override
	  public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
	    if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
	        audioService.seekTo(progress);
              }
	      setCurrentTimeText(TimeFormatter.format(progress));
	    }
	  }

	  @Override
	  public void onStartTrackingTouch(SeekBar seekBar) {
	  }

	  @Override
	  public void onStopTrackingTouch(SeekBar seekBar) {
	  }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
	seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Checks the submenu entry matching the stored shuffle and repeat modes, so the menu reflects
   * the saved preferences each time it opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shuffle mode
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.PlaylistMode mode = getShuffleMode();
        int itemId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
	             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeMenuItem = subMenu.findItem(itemId);
        if (modeMenuItem != null) {
	  modeMenuItem.setChecked(true);
	}
      }
    }
    // Repeat mode
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
	int itemId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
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
	}
        MenuItem modeMenuItem = subMenu.findItem(itemId);
        if (modeMenuItem != null) {
	  modeMenuItem.setChecked(true);
	}
      }
    }
    return super.onPrepareOptionsMenu(menu); 
  }

  /**
   * Uses the parked position because the callback carries only the request code. An empty
   * grantResults, as when the request is interrupted, or a denial does nothing. The pending pair
   * is cleared for every request code, including codes passed on to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
					 String permissions[],
					 int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSION_SET_RINGTONE: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
	}
	break;
      }
      case REQUEST_PERMISSION_SET_NOTIFICATION: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
	}
	break;
      }
      case REQUEST_PERMISSION_SET_ALARM: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
	}
	break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
					 grantResults);
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves the scroll position and playback snapshot every time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistPosition();
    retainingConfiguration = false;
  }

  /**
   * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
   * Previous and next go through the service when it plays this list; otherwise only the local
   * cursor moves and the list is redrawn, without playback. Shuffle toggles between its two modes
   * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
	if (audioService != null) {
	  audioService.setPlaylist(playlist);
	  audioService.startPosition = 0;
	  Intent playIntent = new Intent(audioService.getPlayAction(),
					 null,
					 this,
					 audioService.getClass());
	  playIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX",
			      (playlist != null) ? playlist.getCurrentIndex() : 0);
	  playIntent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE",
			      0);
	  startService(playIntent);
        }
      } else if (id == R.id.pause) {
	if (audioService != null) {
	  Intent pauseIntent = new Intent(audioService.getPauseAction(),
					  null, this,
					  audioService.getClass());
	  startService(pauseIntent);
	}
      } else if (id == R.id.stop) {
	if (audioService != null) {
	  Intent stopIntent = new Intent(audioService.getStopAction(),
					 null, this,
					 audioService.getClass());
	  startService(stopIntent);
	}
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
	  Intent prevIntent = new Intent(audioService.getPreviousAction(),
					 null, this,
					 audioService.getClass());
	  startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
	    adapter.notifyDataSetChanged();
	  }
	} else {
	  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
	       .show();
	}
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
	  Intent nextIntent = new Intent(audioService.getNextAction(),
					 null, this,
					 audioService.getClass());
	  startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
	    adapter.notifyDataSetChanged();
	  }
	} else {
	  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
	       .show();
	}
      } else if (id == R.id.indicator_shuffle) {
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
	if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
	  setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
			 getString(R.string.audio_shuffle_is_on));
	} else {
	  setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
			 getString(R.string.audio_shuffle_is_off));
	}
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
	    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
			  getString(R.string.repeating_current_song));
	    break;
          case ONE_TRACK:
	    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
			  getString(R.string.repeating_all_songs));
	    break;
          case ALL_TRACKS:
	    setRepeatMode(Playlist.RepeatMode.OFF,
			  getString(R.string.repeat_is_off));
	    break;
          default:
	    // Ignore others.
	}
      }
    }
  }

  /**
   * Binds to AudioService with a START intent unless a bind is done or pending; serviceStarted is
   * set first so another onStart before the connection does not bind again. The three receivers
   * are registered with a broadcast permission, so only senders holding it reach them.
   * updateSeekBar here usually runs before the connection, leaving the bar disabled until
   * onServiceConnected calls it again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((serviceBound == false) && (!serviceStarted)) {
      serviceStarted = true;
      Intent startIntent = new Intent(
	  "com.belmeno.new12.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE",
			  0);
      bindService(startIntent, playerConnection,
		  Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
      filter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
      filter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
      filter.addAction("com.belmeno.new12.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
	registerReceiver(audioServiceReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
	registerReceiver(setRingtoneReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
	registerReceiver(playlistManagerReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache refresh
   * task, unbinds when a bind was requested, and unregisters the receivers. Cached views are
   * cleared so the next start looks them up again, and blinking and the spinner are stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (Audio193874_PlaylistManager.isSaving(this) == false) {
        savePlaylist();
      }
    }
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    if (serviceBound || serviceStarted) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopBlinking();
    stopProgressIndicator();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing. The pending item is
   * written only when present, and onCreate treats its absence as no fetch in progress.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
      	trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressActive);
    outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Cancels a running metadata fetch and drops the pending item and the service reference, so
   * later callbacks that check them find nothing to act on.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * On return from the background an expandable playlist is refreshed according to the manager's
   * last status: EXPANDED expands again, SAVED reloads with a one-day age, and any other status
   * leaves it alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio193874_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
	expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
	long maxAge = 1440 * 60 * 1000;
	loadPlaylist(maxAge);
      }
    }
  }

  /**
   * Runs each time a dialog is shown. For DIALOG_TRACK_INFO each optional section hides its
   * heading, line and text together when its value is null or empty, so missing data leaves no
   * blank rows. For DIALOG_GETTING_TRACK_INFO it starts the fetch for pendingTrackInfoItem, so
   * every showing starts a new task.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	  if (textView != null) {
	    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	      textView.setText(trackInfoTitle);
	    } else {
	      textView.setText(getString(R.string.track_has_no_title));
	    }
	  }

	  View heading = trackInfoView.findViewById(R.id.artist_heading);
	  View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	  if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    if (heading != null) {
	      heading.setVisibility(View.VISIBLE);
	    }
	    if (line != null) {
	      line.setVisibility(View.VISIBLE);
	    }
	    if (textView != null) {
	      textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
	    }
	  } else {
	    if (heading != null) {
	      heading.setVisibility(View.GONE);
	    }
	    if (line != null) {
	      line.setVisibility(View.GONE);
	    }
	    if (textView != null) {
	      textView.setVisibility(View.GONE);
	    }
	  }

	  heading = trackInfoView.findViewById(R.id.album_heading);
	  line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	  if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    if (heading != null) {
	      heading.setVisibility(View.VISIBLE);
	    }
	    if (line != null) {
	      line.setVisibility(View.VISIBLE);
	    }
	    if (textView != null) {
	      textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
	    }
	  } else {
	    if (heading != null) {
	      heading.setVisibility(View.GONE);
	    }
	    if (line != null) {
	      line.setVisibility(View.GONE);
	    }
	    if (textView != null) {
	      textView.setVisibility(View.GONE);
	    }
	  }

	  heading = trackInfoView.findViewById(R.id.year_heading);
	  line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	  if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    if (heading != null) {
	      heading.setVisibility(View.VISIBLE);
	    }
	    if (line != null) {
	      line.setVisibility(View.VISIBLE);
	    }
	    if (textView != null) {
	      textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
	    }
	  } else {
	    if (heading != null) {
	      heading.setVisibility(View.GONE);
	    }
	    if (line != null) {
	      line.setVisibility(View.GONE);
	    }
	    if (textView != null) {
	      textView.setVisibility(View.GONE);
	    }
	  }

	  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	  line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	  if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    if (heading != null) {
	      heading.setVisibility(View.VISIBLE);
	    }
	    if (line != null) {
	      line.setVisibility(View.VISIBLE);
	    }
	    if (textView != null) {
	      textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
	    }
	  } else {
	    if (heading != null) {
	      heading.setVisibility(View.GONE);
	    }
	    if (line != null) {
	      line.setVisibility(View.GONE);
	    }
	    if (textView != null) {
	      textView.setVisibility(View.GONE);
	    }
	  }

	  heading = trackInfoView.findViewById(R.id.description_heading);
	  line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	  if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    if (heading != null) {
	      heading.setVisibility(View.VISIBLE);
	    }
	    if (line != null) {
	      line.setVisibility(View.VISIBLE);
	    }
	    if (textView != null) {
	      textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The saved offset is applied in a posted runnable so it takes effect after the
              // dialog's new content has been set.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(
                  new Runnable() {
                    public void run() {
		      scrollView.scrollTo(0, trackInfoScrollY);
		    }
		  }
                );
	      }
	    }
	  } else {
	    if (heading != null) {
	      heading.setVisibility(View.GONE);
	    }
	    if (line != null) {
	      line.setVisibility(View.GONE);
	    }
	    if (textView != null) {
	      textView.setVisibility(View.GONE);
	    }
	  }
	}
	break;
      case DIALOG_GETTING_TRACK_INFO:
        if (pendingTrackInfoItem != null) {
	  // Streams are fetched only when hasNewHtml accepts the uri; a uri equal to lastBadHtml skips
	  // the fetch and shows the dialog with empty metadata.
	  if (pendingTrackInfoItem.type.isLiveStream()) {
	    String uri = pendingTrackInfoItem.uri;
	    if (hasNewHtml(uri)) {
	      final AudioItem itemFinal = pendingTrackInfoItem;
	      TrackInfoTask.DataListener<TrackMetadata> listener = new TrackInfoTask.DataListener<TrackMetadata>() {
		@Override
		public void dataFailed(TrackMetadata error) {
		  // Failure clears the fetch state; the dialog removal is posted through handler so it
		  // runs on the main thread.
		  trackInfoTask = null;
		  pendingTrackInfoItem = null;
		  if (handler != null) {
		    handler.post(new Runnable() {
		      @Override
		      public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
		      }
		    });
		  }
		}

		@Override
		public void dataAvailable(final TrackMetadata info) {
		  showTrackInfo(itemFinal, info, null);
		}

		@Override
		public void dataCancelled() {
		}
	      };
	      StreamMetadataTask streamTask = new StreamMetadataTask(listener);
	      trackInfoTask = streamTask;
	      streamTask.execute(new String[]{uri});
	    } else {
	      showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty(), null);
            }
	  } else {
            final AudioItem itemFinal = pendingTrackInfoItem;
	    TrackInfoTask.DataListener<AudioMetadata> listener =
		  new TrackInfoTask.DataListener<AudioMetadata>() {
              @Override
              public void dataFailed(AudioMetadata error) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
		if (handler != null) {
		  handler.post(new Runnable() {
		    @Override
		    public void run() {
		      removeDialog(DIALOG_GETTING_TRACK_INFO);
		    }
		  });
		}
	      }

              // File tags have no stream statistics, so the info shows the tags without them.
              @Override
              public void dataAvailable(final AudioMetadata info) {
		showTrackInfo(itemFinal, TrackMetadata.empty(), info);
	      }

              @Override
              public void dataCancelled() {
	      }
	    };
	    // Assets are opened relative to the playlist folder: folder "audio" and uri "a.mp3" open
	    // "audio/a.mp3", while an empty or null folder uses the uri as it is. An IOException ends
	    // the fetch the same way as a failure.
	    if (itemFinal.isAsset()) {
	      AssetMetadataTask assetTask = new AssetMetadataTask(listener);
	      trackInfoTask = assetTask;
	      try {
		String filename = itemFinal.uri;
		String folder = (playlist != null) ? playlist.folder : null;
		if ((folder != null) && (!"".equals(folder))) {
		  filename = folder + "/" + filename;
		}
		AssetFileDescriptor afd = getAssets().openFd(filename);
		assetTask.execute(new AssetFileDescriptor[]{afd});
	      } catch (IOException e) {
		e.printStackTrace();
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
		  handler.post(new Runnable() {
		    @Override
		    public void run() {
		      removeDialog(DIALOG_GETTING_TRACK_INFO);
		    }
                  });
		}
              }
            } else {
	      // Any other item is read by FileMetadataTask from its uri.
	      FileMetadataTask fileTask = new FileMetadataTask(listener);
	      trackInfoTask = fileTask;
	      fileTask.execute(new String[]{itemFinal.uri});
	    }
	  }
        } else if (handler != null) {
          // With no pending item, as after a restore where none was saved, the progress dialog is
          // removed straight away.
          handler.post(new Runnable() {
            @Override
            public void run() {
	      removeDialog(DIALOG_GETTING_TRACK_INFO);
	    }
          });
        }
	break;
      default:
	break;
    }
  }

  /**
   * trackInfoView is inflated when the info dialog is created and filled later by onPrepareDialog.
   * OK and cancel both clear showingTrackInfo so saved state no longer reopens it. Cancelling the
   * progress dialog while a fetch runs cancels the task and removes the dialog, so the next
   * request builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(Audio193874.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = alert.setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
		    showingTrackInfo = false;
                  }
                })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
		    showingTrackInfo = false;
 	          }
                })
                  .create();
      }
      break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(Audio193874.this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
	      if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
	    }
	  }
        );
        break;
      default:
        dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Clears the fetch state at once, then does all dialog work in a runnable posted to the main
   * thread: it closes the progress dialog, fills the trackInfo fields and opens DIALOG_TRACK_INFO,
   * whose onPrepareDialog reads them.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info, final AudioMetadata tags) {

    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
	  removeDialog(DIALOG_GETTING_TRACK_INFO);
	  String sep = System.getProperty("line.separator");
	  // TrackMetadata.empty() is compared by reference, so only that instance or null counts as no
	  // stream data; file and asset results both pass it.
	  if ((info == null) || (info == TrackMetadata.empty())) {
	    // Show a stream with no metadata.
	    trackInfoTitle = item.title;
	    trackInfoShoutcast = "";
	  } else {
	    // Show a stream with metadata.
	    String title = "";
	    String lineOne = "";
	    String lineTwo = "";
	    String lineThree = "";
	    String lineFour = "";
	    String lineFive = "";
	    title = item.title;
	    // Example: item title "Radio" and stream title "Song" give "Radio", two line separators,
	    // then "Song"; an empty stream title leaves just "Radio".
	    if (info.getStreamTitle().length() > 0) {
	      title += sep + sep + info.getStreamTitle();
	    }
	    // A nonzero streamStatus reads as online; the five status lines are joined with the
	    // platform line separator into trackInfoShoutcast.
	    lineOne += getString(info.streamStatus != 0
	      ? R.string.metadata_status_online : R.string.metadata_status_offline);
	    lineTwo = getString(R.string.metadata_current_listeners,
				     Integer.valueOf(info.currentListeners),
				     Integer.valueOf(info.uniqueListeners));
	    lineThree = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
	    lineFour = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
	    lineFive = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
	    trackInfoTitle = title;
	    trackInfoShoutcast = lineOne + sep + lineTwo + sep + lineThree + sep + lineFour + sep + lineFive;
	  }
	  // A file's or asset's tags fill artist, album and year; a missing tag, or a stream, leaves
	  // them empty.
	  trackInfoArtist = ((tags == null) || (tags.getArtist() == null)) ? "" : tags.getArtist();
	  trackInfoAlbum = ((tags == null) || (tags.getAlbum() == null)) ? "" : tags.getAlbum();
	  trackInfoYear = ((tags == null) || (tags.getYear() == null)) ? "" : tags.getYear();
	  trackInfoDescription = item.description;
	  // Reset saved state so track info reset.
	  trackInfoScrollY = 0;
	  showingTrackInfo = true;
	  showDialog(DIALOG_TRACK_INFO);
	  hasNewHtml(item.uri);
        }
      });	
    }
  }

  /**
   * A null uri gives false. With lastBadHtml null every non-null uri gives true; otherwise only a
   * uri equal to it gives false.
   */
  private boolean hasNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is bound, the uri is non-empty and the file at the service's
   * path for that uri exists on disk.
   */
  private boolean cachedFileExists(String uri) {
    return (cacheService != null) && (uri != null) && (uri.length() > 0)
	&& new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Called when the activity is recreated for a configuration change; the flag it sets is cleared
   * again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The first call creates the adapter with this activity as click and context menu listener;
   * later calls swap the playlist into it. The scroll goes to the row saved by
   * savePlaylistPosition, or 0 when none was saved. With refreshOnResume set and a service
   * present, track 0 starts when the service is stopped or paused on a different playlist, and the
   * flag is cleared.
   */
  private void refreshPlaylistView() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        playlistView.setAdapter(new PlaylistAdapter(this, this,
	    this, playlist, R.layout.audio_list_row_audio193874));
      } else {
        PlaylistAdapter adapter =
	    (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
	  adapter.setPlaylist(playlist);
	}
      }
      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
	int listIndex = sharedPref.getInt(PREF_LIST_INDEX, 0);
        if (layoutManager != null) {
	  layoutManager.scrollToPosition(listIndex);
	}
      }
      if (refreshOnResume && playlist != null && audioService != null) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
	  playTrack(0);
        }
        refreshOnResume = false;
      }
    }
  }

  /**
   * Both callers assign playlist to newPlaylist first, so isSameInstance compares the service's
   * list with the new one. A service holding a different object that is not the same playlist
   * keeps it and the method returns. Otherwise the service's current track is made current in the
   * new list, its playback state copied, and the new list handed to the service; a service with no
   * list simply receives it.
   */
  private void attachPlaylist(Playlist newPlaylist) {
    if (audioService != null) {
      if (newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
	  Playlist.prepareComparison();
          if (!servicePlaylist.isSameInstance(playlist)) {
	    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
	      return;
	    }
	    int serviceTrack = servicePlaylist.getCurrentIndex();
            // The service's own index is kept only when its item matches the service's current
            // item; otherwise the item is searched by value, then by uri. Example: index 3 holds
            // another item and the current item sits at 5 in the new list, so 5 becomes current;
            // not found gives -1 and leaves the index as it was.
            if ((serviceTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(serviceTrack),
                                                            audioService.getCurrentItem()))) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                serviceTrack = newPlaylist.indexOf(currentItem);
                if (serviceTrack == -1) {
                  serviceTrack = newPlaylist.indexOfUri(currentItem.uri);
                }
              } else {
                serviceTrack = -1;
              }
            }
	    if (newPlaylist.isValidIndex(serviceTrack)) {
	      newPlaylist.setCurrentIndex(serviceTrack);
	    }
	  }
          newPlaylist.playbackState = audioService.getPlaybackState();
	}
	audioService.setPlaylist(newPlaylist);
	audioService.startPosition = 0;
      }
    }
  }

  /**
   * -1 takes the accent from the toolbar theme's text color, keeping the previous value when no
   * theme attribute exists; any other value is used as given. The inactive color is derived from
   * the accent through the same theme. Transport buttons, title and times get the accent, while
   * shuffle and repeat get the inactive tint until refreshIndicators retints them by mode.
   */
  private void applyColorTheme(int color) {
    if (color == -1) {
      int themeId =
	  ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor =
            ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
      }
    } else {
      accentColor = color;
    }
    inactiveColor = accentColor;
    int themeId =
	ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor =
	  ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
    }

    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Reconciles the cache service's records with the playlist on a background thread and reports
   * whether anything changed; onPostExecute then redraws the list. Both loops stop early once the
   * task is cancelled.
   */
  final class CacheRefreshTask extends AsyncTask {
    Audio193874 activity;

    @Override
    protected final Object doInBackground(Object...params) {
      // Perform on a background thread.
      boolean changed;
      // Repair any cache state mismatches.
      if ((activity.playlist != null) &&
				  (activity.cacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	// With a service: a downloaded flag is cleared when caching is off or the file is gone, auto
	// download picks up QUEUED items, a PLAYING or STREAMING record that is not the service's
	// current item becomes STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED
	// from the service's state.
	if (activity.audioService != null) {
          boolean isPlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	  // When the service plays another list, AudioItem.empty() is compared instead, and the
	  // isPlaylistSame checks below keep every row from being marked current.
	  AudioItem servicePlaylistItem = isPlaylistSame
	      ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
	  for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isPlaylistCurrent = item.isSameTrack(servicePlaylistItem);
              if (activity.cacheService.containsItem(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                  activity.cacheService.setDownloaded(fromUri, false);
                  changed = true;
                }
		// Fix various states.
	        CacheItem.CacheItemState itemState = cacheItem.state;
	        if (autoDownload && (itemState == CacheItem.CacheItemState.QUEUED)) {
		  // If not cached, download.
		  if (item.isCacheable() && !item.type.isLiveStream()) {
		    activity.cacheService.download(item.uri, false, false);
		  }
		} else if (((itemState == CacheItem.CacheItemState.PLAYING) ||
		            (itemState == CacheItem.CacheItemState.STREAMING)) &&
		           (!isPlaylistSame || !isPlaylistCurrent)) {
		  activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
		  changed = true;
		}
              }
              if (isPlaylistSame && isPlaylistCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
	  // No active service.
          int count = activity.playlist.size();
          changed = false;
	  // Without a service only downloaded flags are repaired; play states are left as they are.
	  for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.cacheService.containsItem(fromUri)
                  && activity.cacheService.getItem(fromUri).downloaded
                  && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                activity.cacheService.setDownloaded(fromUri, false);
                changed = true;
              }
	    }
	  }
	}
      } else {
        changed = false;
      }
      // Boxed because the task's result type is Object; onPostExecute casts and unboxes it.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object obj) {
      // The list is redrawn only when the task was not cancelled, something changed and the list
      // view still exists.
      Boolean result = (Boolean)obj;
      // Back on UI thread.
      if (!this.isCancelled() && result && (activity.playlistView != null)) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
      // Back on UI thread.
    }
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheRefreshTask cacheRefreshTask;

}
