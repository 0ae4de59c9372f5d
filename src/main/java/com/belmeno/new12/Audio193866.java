/*
 * Shows one audio playlist with player controls and drives playback through a bound AudioService.
 * onCreate either builds the playlist from resource arrays or asks Audio193866_PlaylistManager to
 * load, expand and save it. Those results arrive as PlaylistManagerReceiver broadcasts, which
 * adopt the playlist, hand it to the service and redraw the RecyclerView. onStart binds the
 * service and registers the receivers, and onStop unbinds, unregisters and saves. Controls send
 * action intents to the service, whose state broadcasts update the seek bar, buttons and title;
 * shuffle and repeat modes persist in shared preferences. Context menus set ringtones through a
 * permission chain, share tracks, or fetch track info through dialogs 2 and 3.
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

public class Audio193866 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;

  /**
   * Shared by every instance; isParentReachable asks it whether the current theme is the
   * "material" one.
   */
  private static ThemeChecker themeChecker = new ThemeChecker();
  /**
   * -1 means not yet resolved; onCreate looks it up once, and the share fallback text uses it to
   * name the app.
   */
  int appNameResId = -1;
  private int toolbarColor;
  private String statusText;
  /**
   * Remembers a pending context-menu request across the write-settings screen and the storage
   * permission prompt: the code (1 ringtone, 2 notification, 3 alarm) and the playlist index. Both
   * reset to -1 once the request succeeds, is denied or is cancelled.
   */
  private int pendingPermissionCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused, so each message updates the same Toast instance.
   */
  private Toast toast = null;
  /**
   * applyToolbarTheme recomputes both tints. Active goes on buttons, time text and enabled
   * indicators, and inactive goes on indicators whose mode is off.
   */
  private int activeTint = 0xDFFFFFFF;
  private int inactiveTint = 0xDFFFFFFF;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
   * soon as bindService is called. onStop unbinds when either is set, which also covers a bind
   * that has not connected yet, and onStart binds only when neither is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which per-track context menu entries onCreateTrackContextMenu adds and
   * onContextItemSelected acts on; shareMenuEnabled governs the share item in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Created on the main thread with the activity, so posts from metadata task callbacks run on the
   * UI thread where dialogs and views can be touched.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private MetadataLoader metadataTask;
  private View trackInfoView;
  /**
   * Content of the track info dialog (id 2). showTrackInfo fills these fields and onPrepareDialog
   * copies them into the views. They are saved and restored with the instance state so the dialog
   * can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
   * reads it to pick a loader, and it is saved as a Parcelable across recreation.
   */
  AudioItem gettingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata request failed. It is written from the task failure
   * callback, hence volatile. isNewHtml compares against it so the same stream is not queried
   * again.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expanding by the playlist manager service. It picks between
   * loading or expanding through broadcasts and building the playlist directly in onCreate, and
   * onStop and onRestart consult it.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate always
   * resets it to false.
   */
  private boolean refreshPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
   * can show it later; it is kept in the instance state.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the options menu; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills the
   * views only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown in the list. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it,
   * and onServiceConnected swaps in the service's own instance when both hold the same playlist,
   * so that index and state are shared.
   */
  private Playlist playlist;
  private AudioCacheStore cacheWatcher;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Blinks the current-time text while paused. Each tick applies blinkVisible and then flips it,
   * so a false value hides the text and the next tick shows it. The code starts it on Paused and
   * stops it, forcing the text visible, on Playing, Stopped, Preparing and onStop.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
   * Polls the service's position once a second. It reposts itself only while isPlaying() holds, so
   * a pause or stop ends the loop until updateSeekBar posts it again. A position of -1 is shown as
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int msec = audioService.getCurrentPosition();
          if (msec != -1) {
            seekBar.setProgress(msec);
            setCurrentTime(TimeFormatter.format(msec));
          } else {
            seekBar.setProgress(msec);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };


  /**
   * Builds the share text. Title "T" with artist "A" and album "B" gives "T (A, B)", and title "T"
   * with only year "Y" gives "T (Y)". A shareable uri is added after a space. Without a title, the
   * uri alone is used; with neither, the result is an empty string.
   */
  private String describeTrack(AudioItem item) {
    String trackText = "";

    if (item != null) {
      String trackName = item.title;

      if (trackName != null && trackName.length() > 0) {
        String artistName = item.artist;
        String albumName = item.album;
        String yearText = item.year;
        boolean hasArtist = (artistName != null && artistName.length() > 0);
        boolean hasAlbum = (albumName != null && albumName.length() > 0);
        boolean hasYear = (yearText != null && yearText.length() > 0);

        // The parenthesised part holds whatever of artist, album and year is present, in that
        // order and separated by commas.
        if (hasArtist || hasAlbum || hasYear) {
          trackName += " (";

          // With an artist, album and year each follow after a comma: artist A and year 1999
          // without an album give "T (A, 1999)".
          if (hasArtist) {
            trackName += artistName;

            if (hasAlbum) {
              trackName += ", " + albumName;
            }

            if (hasYear) {
              trackName += ", " + yearText;
            }
          } else if (hasAlbum) {
            trackName += albumName;

            if (hasYear) {
              trackName += ", " + yearText;
            }
          } else if (hasYear) {
            trackName += yearText;
          }

          trackName += ")";
        }

        // hasShareableUri decides whether the uri is appended; a title without such a uri is
        // shared as text alone.
        if (item.hasShareableUri()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }

          trackName += item.uri;
        }

        trackText = trackName;
      } else {
        String uriString = item.uri;

        if (uriString != null && uriString.length() > 0) {
          trackText = item.uri;
        }
      }
    }

    // The result goes through the listening_to format only when it is not empty.
    if (trackText.length() > 0) {
      trackText = getString(R.string.listening_to, trackText);
    }
    return trackText;
  }

  /**
   * Needs both pending values set before any dialog, because onRequestPermissionsResult reads
   * pendingItemIndex after the system prompt returns. When access is already granted, the code
   * goes to setAsMedia at once. Otherwise it shows a rationale dialog first or requests directly,
   * and in both cases the request code equals the action code.
   */
  private void checkStoragePermission(int code, int index) {
    pendingPermissionCode = code;
    pendingItemIndex = index;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingPermissionCode is the request code, so onRequestPermissionsResult can map
                // it back to the ringtone type.
                ActivityCompat.requestPermissions(Audio193866.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
      }

    } else {

      // Maps the action code to a RingtoneManager type, using the same numbers as the context menu
      // groups 1 to 3.
      switch (code) {
        case 1:
          setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsMedia(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The request was served on the spot, so nothing remains pending.
      pendingPermissionCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the saved json playlist no older than maxAge
   * milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
   * whose handler falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent playlistIntent = new Intent("com.belmeno.new12.Audio193866.PlaylistManager.action.LOAD", null, this, Audio193866_PlaylistManager.class);
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193866_playlist.json");
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }

  /**
   * Clears the task and item references first, so the progress dialog's cancel listener no longer
   * acts on a finished fetch. The rest is posted to the handler because it replaces dialog 3 with
   * dialog 2, and onPrepareDialog then reads the fields set here.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo, final AudioMetadata tags) {
    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler != null) {

      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String newLine = System.getProperty("line.separator");
          // Null or empty stream metadata leaves just the item title and clears the stream
          // section. Otherwise the stream title is added after a blank line: "Radio" with stream
          // title "Song" gives "Radio", two line separators, then "Song".
          if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (trackInfo.getStreamTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + trackInfo.getStreamTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A nonzero streamStatus counts as online; the listener counts, peak, maximum and
            // bitrate follow, one per line.
            String statusText = (trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            String listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = statusText + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
          }

          // Artist, album and year come from a local track's tags. A missing tag, or a stream,
          // clears its section, which onPrepareDialog then hides.
          trackInfoArtist = (tags == null || tags.getArtist() == null) ? "" : tags.getArtist();
          trackInfoAlbum = (tags == null || tags.getAlbum() == null) ? "" : tags.getAlbum();
          trackInfoYear = (tags == null || tags.getYear() == null) ? "" : tags.getYear();
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Set the mode for playing through the playlist (random/shuffle or
   * sequential)
   *
   * @param playlistMode the mode to set
   */
  private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
    Playlist audioServicePlaylist;
    // The activity's playlist is reshuffled each time shuffle is chosen, including when shuffle
    // was already on.
    if (playlist != null) {
      playlist.playlistMode = playlistMode;

      if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }


    // The service's playlist is shuffled only when its order differs from the activity's, so a
    // list already in the same order keeps it; it is always shuffled when the activity has no
    // playlist.
    if (audioServicePlaylist != null) {
      audioServicePlaylist.playlistMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
        if (playlist != null) {
          if (!audioServicePlaylist.hasSameOrder(playlist)) {
            audioServicePlaylist.shuffle();
          }
        } else {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(playlistMode);

    // Persisted under PLAYLIST_MODE in the shared "AudioActivity" preferences; getShuffleMode
    // reads this key back, so the choice outlives the activity.
    SharedPreferences settings = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Update the repeat mode indicator
   *
   * @param repeatMode the current repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatTrackIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    // ALL_TRACKS and ONE_TRACK show their icons in the active tint, while OFF and any other value
    // show the plain repeat icon in the inactive tint.
    if (repeatTrackIndicator != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          repeatTrackIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatTrackIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatTrackIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatTrackIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatTrackIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatTrackIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatTrackIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatTrackIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatTrackIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Set the repeat mode for playing through the playlist (off, repeat one
   * track, or repeat all tracks)
   *
   * @param repeatMode the mode to set
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The mode is set on both the service and the activity's playlist, because either may be the
    // one driving playback.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    // Stored under REPEAT_MODE, the key getRepeatMode reads.
    SharedPreferences settings = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Show a confirm dialog
   *
   * @param confirmMessage the prompt to display for confirmation
   * @param clickListener  the listener to invoke when clicking either button
   */
  private void showConfirmDialog(String confirmMessage, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the button id, while the cancel
    // listener covers back and outside touches; callers reset their pending state in both.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only when the service plays this activity's playlist; when another playlist
    // plays, this screen offers play.
    boolean showPause = isPlaying && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewHtml(String uri) {
    // False for a null uri or for the stream that last failed. So once a stream's metadata request
    // fails, a new info request for it skips the network and shows only the title and description.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Changing system sounds from API 23 on needs the user to grant write-settings access in system
   * settings. The dialog sends the user to that screen for this package with request code 50.
   * onActivityResult then re-checks canWriteSettings and goes on to checkStoragePermission with
   * the stored pending values.
   */
  private void requestWriteSettingsPermission(int code, int index) {
    pendingPermissionCode = code;
    pendingItemIndex = index;
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.belmeno.new12"));
            startActivityForResult(permissionIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    }, cancelListener);
  }

  /**
   * Hand a newly loaded playlist to the AudioService, keeping the current
   * track when the service is already playing from an equivalent playlist
   *
   * @param newPlaylist the loaded playlist
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();

      if (audioServicePlaylist != null) {
        Playlist.prepareComparison();

        // When the service already holds the activity's previous playlist instance, no index
        // mapping is needed. When it holds some other list that differs from the new one, the
        // method returns and leaves the service's playlist alone.
        if (!audioServicePlaylist.isSameInstance(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's index is kept while it still points at the service's current item.
          // Otherwise the item is found in the new list, first by equality and then by uri: a
          // track that moved from index 3 to 5 resolves to 5, and a missing track leaves the new
          // list's index unchanged.
          int index = audioServicePlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            index = -1;

            if (item != null) {
              index = newPlaylist.indexOf(item);

              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Copies the service's playback state so the new list reflects whether it is playing or
        // paused; the list is handed over even when the service had no playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * A tintColor of -1 derives the active tint from the text colour of the toolbar_theme attribute.
   * The inactive tint comes from the same theme and equals the active one when that attribute is
   * missing. Indicators start inactive; updateShuffleIndicator and updateRepeatIndicator later
   * apply the actual mode.
   */
  private void applyToolbarTheme(int tintColor) {
    if (tintColor == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (resId != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
      }
    } else {
      activeTint = tintColor;
    }

    inactiveTint = activeTint;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (resId != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeTint);
    }

    ImageView playTrackButton = (ImageView) findViewById(R.id.play);

    if (playTrackButton != null) {
      playTrackButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseTrackButton = (ImageView) findViewById(R.id.pause);

    if (pauseTrackButton != null) {
      pauseTrackButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView currentTrackView = (TextView) findViewById(R.id.track_title);

    if (currentTrackView != null) {
      currentTrackView.setTextColor(activeTint);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeTint);
    }

    ImageView track_button_prev = (ImageView) findViewById(R.id.prev);
    if (track_button_prev != null) {
      track_button_prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView track_button_next = (ImageView) findViewById(R.id.next);
    if (track_button_next != null) {
      track_button_next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicator_shuffle != null) {
      indicator_shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator_repeat != null) {
      indicator_repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeTint);
    }
  }

  /**
   * Several checks run before SetRingtoneService is started: mounted external storage, a valid
   * index, a track that is not a live stream, and, for ringtones only, a phone radio. The service
   * gets the item, the playlist folder and the type; its result comes back as a broadcast to
   * SetRingtoneReceiver.
   */
  private void setAsMedia(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // getMediaTypeName names the sound type in the message; it throws for any type other than
      // the three RingtoneManager types used here.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String formattedTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(formattedTime);
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry carries the action as its group and the track position as its item id;
    // onContextItemSelected decodes them the same way.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, matching the check in setAsMedia.
      if (ringtoneEnabled) {
        if (hasPhoneService()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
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

  /**
   * Play the track at the specified index
   *
   * @param index the track index
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      // The current index is set before the playlist goes to the service, so the service starts
      // from the chosen track.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = adapter.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      // The play command goes through startService with TRACK_INDEX. If the service is not bound
      // yet, the same intent is also used to bind; onServiceConnected then refreshes the controls,
      // and otherwise updateSeekBar does it now.
      Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      audioIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", index);
      startService(audioIntent);
      // Dropping the cached title view makes updateSeekBar fetch the title again from the
      // service's now-playing text, since it only sets the title when this view is null.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Set the current time text
   *
   * @param formattedTime the formatted string to set
   */
  private void setCurrentTime(String formattedTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(formattedTime);
    }
  }

  /**
   * Get the display name of a ringtone type
   */
  private String getMediaTypeName(int mediaType) {
    String mediaTypeName = "";

    switch (mediaType) {
      case RingtoneManager.TYPE_RINGTONE:
        mediaTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        mediaTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        mediaTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + mediaType);
    }

    return mediaTypeName;
  }

  private void expandPlaylist() {
    // Builds a playlist shell with the persisted modes and this class as owner and stores it in
    // the manager. The intent then passes the resource arrays to expand and asks for a save
    // afterwards. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides the spinner
    // shown here, and onStop hides it too.
    Intent playlistIntent = new Intent("com.belmeno.new12.Audio193866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193866_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio193866/playlist_667374_657151_193866";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.playlistMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio193866_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193866_track_files);
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193866_track_titles);
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193866_track_descriptions);
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193866_track_types);
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193866_playlist.json");
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    showRefreshProgress();
  }

  /**
   * Set the track title text
   *
   * @param trackTitle the track title to set
   */
  private void setTrackTitle(String trackTitle) {
    // statusText keeps the last title for the instance state and for the Stopped checks in
    // AudioServiceReceiver, which compare it with the no_track string.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Refresh the list from the current playlist
   */
  private void refreshList() {
    if (recyclerView != null) {
      // The adapter is created once with this activity as click, context-menu and track listener;
      // later calls only swap its playlist.
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio193866);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restores the scroll position stored under listIndex by savePlaylistPosition in the
      // activity-private preferences.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);

      if (settings != null) {
        int index = settings.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      // An auto-start request starts track 0 only when the service is stopped, or paused on a
      // different playlist; a paused track from this playlist is left for the user to resume.
      if (refreshPending && this.playlist != null && this.audioService != null) {
        boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
          playTrackAt(0);
        }

        refreshPending = false;
      }
    }
  }

  /**
   * Get the current repeat mode for this playlist
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    // The persisted preference decides the mode, and OFF applies when nothing is stored. A stored
    // name that is not a RepeatMode constant makes valueOf throw.
    SharedPreferences settings = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Get the current shuffle/play mode for this playlist
   */
  private Playlist.PlaylistMode getShuffleMode() {
    Playlist.PlaylistMode shuffleMode = null;
    // Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
    SharedPreferences settings = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      shuffleMode = Playlist.PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.playlistMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getPlaylistMode();
      } else {
        shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved, or 0 when no row is fully visible. playerState and
      // currentTrack go into the same activity-private preferences, apart from the shared file
      // that holds the modes.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);

      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistPlaying() {
    boolean playlistPlaying = false;

    if (audioService != null) {
      // True only while the service is bound and holds the same playlist as this activity;
      // seeking, prev/next forwarding, the pause button and every service broadcast depend on it.
      playlistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    return playlistPlaying;
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Write-settings access is a runtime grant only from API 23 on, so older versions always count
    // as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; a device whose phone type is
    // PHONE_TYPE_NONE, such as a tablet without a radio, cannot set a ringtone.
    return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Display the refresh icon indefinitely animation when checking for an
   * update to the playlist
   */
  private void showRefreshProgress() {
    // Before the menu item exists, progressPending records the request so that onCreateOptionsMenu
    // can show the spinner once the item is there.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Revert to the refresh icon when not checking for an update to the
   * playlist
   */
  private void hideRefreshProgress() {
    // Clears the pending flag as well, so a later onCreateOptionsMenu does not bring the spinner
    // back.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }

  private void updateSeekBar() {
    // Looked up on every call because onStop drops the reference. The bar is enabled only while
    // this playlist plays; its max is the track duration, and a duration of -1 shows "0:00".
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Starts the one-second polling loop; it reposts itself only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while this playlist plays, but the time label
            // follows the drag in either case.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        };

        seekBar.setOnSeekBarChangeListener(changeListener);
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist() {
    // Hands the current playlist to the manager through its static holder before the SAVE intent,
    // since the intent carries only the file name.
    Intent playlistIntent = new Intent("com.belmeno.new12.Audio193866.PlaylistManager.action.SAVE", null, this, Audio193866_PlaylistManager.class);
    playlistIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193866_playlist.json");
    Audio193866_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Update the playback mode indicator
   *
   * @param shuffleMode the current playback mode
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
    ImageButton playlistModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (playlistModeIndicator != null) {
      // Shuffle keeps the existing drawable and only switches to the active tint, while sequential
      // restores the shuffle icon in the inactive tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          playlistModeIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          playlistModeIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          playlistModeIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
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

  @Override
  protected boolean isParentReachable() {
    return themeChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Return from the write-settings screen. When access was granted and a request is still
    // pending, the flow goes on to the storage permission step; otherwise the pending request is
    // dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
          checkStoragePermission(pendingPermissionCode, pendingItemIndex);
        }
      } else {
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Play restarts the playlist's current track, or index 0 when there is no playlist, after
      // handing the activity's playlist to the service.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = 0;

          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }

          audioIntent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", index);
          audioIntent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
          startService(audioIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist, prev and next go to the service. Otherwise only
        // the local selection moves and the list is redrawn, without starting playback.
        if (isPlaylistPlaying()) {
          Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(audioIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(audioIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two playlist modes and shows a toast naming the new state.
        if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id is the track position set in onCreateTrackContextMenu, and the group selects the
    // action; an id of -1 goes to the superclass.
    int index = item.getItemId();
    if (index != -1) {
      handled = true;
      switch (item.getGroupId()) {
        // Setting a sound first needs write-settings access and then storage permission;
        // requestWriteSettingsPermission takes a detour through system settings and returns by way
        // of onActivityResult.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                String trackDescription = describeTrack(trackItem);
                // With nothing describable, such as no title and no uri, the share text falls back
                // to the listening_to format with the app name.
                if (trackDescription.length() == 0) {
                  trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              trackItem.type.isLiveStream();
              // Dialog 3 is the progress dialog; its onPrepareDialog reads gettingTrackItem and
              // starts the matching metadata loader.
              gettingTrackItem = trackItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            // Groups 11 and 12 download cacheable, non-live tracks with autoplay on and off
            // respectively. They call the bound cache service directly, or fall back to a DOWNLOAD
            // intent when it is not bound.
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, true);
              } else {
                Intent serviceIntent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.belmeno.new12.extra.FROM_URI", trackItem.uri);
                serviceIntent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, false);
              } else {
                Intent serviceIntent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.belmeno.new12.extra.FROM_URI", trackItem.uri);
                serviceIntent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs a bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              cacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        case 14:
          playTrackAt(index);
          break;
        case 15:
          playTrackAt(index);
          break;
        case 16:
          if (audioService != null && playlist != null) {
            // Pause (16) and stop (17) act only when the selected row is the current track of the
            // playlist the service is playing; startPosition and resume playback are reset first.
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);

            if (isCurrentTrack) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(audioIntent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);

            if (isCurrentTrack) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(audioIntent);
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);

            boolean cacheModified = false;

            // Rewinding the playing track also seeks the service to 0. Any other track only has
            // its cached position reset, which needs the cache service. The list is redrawn
            // whenever a position changed.
            if (isCurrentTrack) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(index), 0);
              }
              cacheModified = true;
            } else if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(index), 0);
              cacheModified = true;
            }

            if (cacheModified) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              if (cacheService != null) {
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                cacheService.deleteCachedFile(trackItem.uri);
              } else {
                Intent serviceIntent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.belmeno.new12.extra.FROM_URI", trackItem.uri);
                startService(serviceIntent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio193866_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    if (viewStub != null) {
      // With View.NO_ID the inflated controls keep the id from their own layout instead of taking
      // one from the stub; onToolbarSwatchReady later finds them by R.id.music_controls.
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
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

    ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);

    if (prevTrackButton != null) {
      prevTrackButton.setOnClickListener(this);
    }

    ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);

    if (nextTrackButton != null) {
      nextTrackButton.setOnClickListener(this);
    }

    ImageButton playlistModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (playlistModeIndicator != null) {
      playlistModeIndicator.setOnClickListener(this);
    }

    ImageButton repeatTrackIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatTrackIndicator != null) {
      repeatTrackIndicator.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; several methods call getAdapter on this view without
    // a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoredTrackInfoExists = false;
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }
    // A restored fetch in progress or an open info dialog counts as restored track info, which
    // changes the maximum age used for the first load.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) {
        restoredTrackInfoExists = true;
      } else {
        restoredTrackInfoExists = showingTrackInfo;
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
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    // When the manager is idle, an expandable playlist is requested from it, and a plain playlist
    // is built at once from the four resource arrays with the persisted modes and shown.
    if (!Audio193866_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio193866_track_types, R.array.Audio193866_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long expiration = 0;
        if (!showingTrackInfo && !restoredTrackInfoExists) {
          // 86400000 ms is 24 hours. Restored track info instead passes a maximum age of 0.
          expiration = 86400000;
        }
        loadPlaylist(expiration);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio193866/playlist_667374_657151_193866";
        expander = expander.fromResources(this, R.array.Audio193866_track_files, R.array.Audio193866_track_titles, R.array.Audio193866_track_descriptions, R.array.Audio193866_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        refreshList();
      }
    } else {
      // The manager is still busy, for example from an earlier instance of this screen. Only a
      // fresh start recomputes the flags, and an expansion in progress shows the spinner; the
      // result arrives through the receiver registered in onStart.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193866_track_types, R.array.Audio193866_track_files);
      }
      if (Audio193866_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case 2:
        // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
        // reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // restore a dismissed dialog.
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
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling an active fetch stops the task and removes the managed dialog, so a later
            // showDialog(3) builds a new one whose onPrepareDialog starts a new loader.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists. A spinner requested before the menu
    // existed is shown now that the item is available.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops a running metadata fetch so its callbacks do not act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        String trackDescription = "";
        // The service's now-playing text is preferred unless it is the no_track placeholder, and a
        // shareable uri is appended after a space. Without a current track in the service, the
        // playlist's current item is described instead.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
                  && !title.equals(getString(R.string.no_track))) {
            trackDescription = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (trackDescription.length() > 0) {
              trackDescription += " ";
            }
            trackDescription += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackDescription = describeTrack(playlist.getCurrentItem());
        }
        if (trackDescription.length() == 0) {
          trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(audioIntent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the refresh so refreshList can restore it when the
        // expanded list arrives.
        savePlaylistPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and current track each time the screen leaves the foreground.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == 2) {

      // Each section (artist, album, year, stream details, description) shows its heading, divider
      // and text only when its field is non-empty and is hidden otherwise; an empty title shows
      // the track_has_no_title text.
      if (showingTrackInfo && trackInfoView != null) {
        TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (infoText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            infoText.setText(trackInfoTitle);
          } else {
            infoText.setText(getString(R.string.track_has_no_title));
          }
        }

        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View dividerView = trackInfoView.findViewById(R.id.artist_line);
        infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }

          if (infoText != null) {
            infoText.setText(trackInfoArtist);
            infoText.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }

          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.album_heading);
        dividerView = trackInfoView.findViewById(R.id.album_line);
        infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }

          if (infoText != null) {
            infoText.setText(trackInfoAlbum);
            infoText.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }

          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.year_heading);
        dividerView = trackInfoView.findViewById(R.id.year_line);
        infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }

          if (infoText != null) {
            infoText.setText(trackInfoYear);
            infoText.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }

          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
        infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }

          if (infoText != null) {
            infoText.setText(trackInfoShoutcast);
            infoText.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }

          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.description_heading);
        dividerView = trackInfoView.findViewById(R.id.description_line);
        infoText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }

          if (infoText != null) {
            infoText.setText(trackInfoDescription);
            infoText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because the text was just set and the scroll view has not
              // laid it out yet; trackInfoScrollY restores the offset saved across recreation.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }

          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == 3) {
      // Dialog 3 starts the loader that fits the track: stream metadata for live streams, asset
      // metadata for bundled files, file metadata otherwise. Each success ends in showTrackInfo,
      // which swaps the progress dialog for the info dialog.
      final AudioItem trackItem = gettingTrackItem;

      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (isNewHtml(trackItem.uri)) {
            gettingTrackItem = trackItem;
            TrackInfoTask.DataListener<TrackMetadata> streamCallback = new TrackInfoTask.DataListener<TrackMetadata>() {
              @Override
              public final void dataAvailable(TrackMetadata response) {
                showTrackInfo(trackItem, response, null);
              }

              @Override
              public final void dataFailed(TrackMetadata response) {
                // remember the failing address so it is not queried again
                lastBadHtml = trackItem.uri;
                showTrackInfo(trackItem, TrackMetadata.empty(), null);
              }

              @Override
              public final void dataCancelled() {
              }
            };

            StreamMetadataTask loader = new StreamMetadataTask(streamCallback);
            trackInfoTask = loader;
            loader.execute(new String[]{trackItem.uri});
          } else {
            // A stream whose metadata failed before shows only the item's own title and
            // description, without another request.
            showTrackInfo(trackItem, TrackMetadata.empty(), null);
          }
        } else {
          gettingTrackItem = trackItem;
          TrackInfoTask.DataListener<AudioMetadata> localCallback = new TrackInfoTask.DataListener<AudioMetadata>() {
            @Override
            public final void dataFailed(AudioMetadata response) {
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio193866.this, R.string.error_local_file, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }

            @Override
            public final void dataAvailable(AudioMetadata response) {
              // A local track shows its tags with its title and description.
              showTrackInfo(trackItem, TrackMetadata.empty(), response);
            }

            @Override
            public final void dataCancelled() {
            }
          };

          if (trackItem.isAsset()) {
            AssetMetadataTask loader = new AssetMetadataTask(localCallback);
            trackInfoTask = loader;
            try {
              String fileName = trackItem.uri;
              String folder = (this.playlist != null) ? this.playlist.folder : null;
              // A playlist folder is prefixed to the asset name: folder "audio" and uri "a.mp3"
              // open "audio/a.mp3".
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio193866.this, R.string.error_local_file_not_found, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            FileMetadataTask loader = new FileMetadataTask(localCallback);
            trackInfoTask = loader;
            loader.execute(new String[]{trackItem.uri});
          }
        }
      } else if (handler != null) {
        // Without a track there is nothing to fetch, so the progress dialog is removed again.
        handler.post(new Runnable() {

          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu is prepared.
        int subItemId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleSubItem = shuffleModeMenu.findItem(subItemId);
        if (shuffleSubItem != null) {
          shuffleSubItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int subItemId;
        switch (repeatMode) {
          case ALL_TRACKS:
            subItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            subItemId = R.id.repeat_mode_single;
            break;
          case OFF:
            subItemId = R.id.repeat_mode_off;
            break;
          default:
            subItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatSubItem = repeatModeMenu.findItem(subItemId);
        if (repeatSubItem != null) {
          repeatSubItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // The request code equals the action code stored before the prompt. A denial or an empty
        // result does nothing, and the pending values are cleared in every case.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    PlaylistStatus status;
    // Only expandable playlists are refreshed on return: a finished expansion is expanded again,
    // and a saved playlist is reloaded with a 24-hour maximum age. Other statuses are left alone.
    if (playlistExpandable) {
      AdLoader.reset();
      status = Audio193866_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // onPause resets this flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (gettingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll offset is read from the live view here because the field only holds the value
        // from the last restore.
        int scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
        savedInstanceState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds only when no bind is active or pending; the START intent creates the service if
    // needed, and onServiceConnected finishes the setup.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent audioIntent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.belmeno.new12.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // All three receivers require the app's BROADCAST permission, so only senders that hold it
        // are delivered. The null checks let onStart register each receiver once per start.
        registerReceiver(audioServiceReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter, "com.belmeno.new12.permission.BROADCAST", null);
      }
    }
    // The service may not be connected yet; in that case the bar stays disabled until
    // onServiceConnected calls this again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio193866_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      unbindService(this.audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    // Cached views are dropped so the next start looks them up again, and the blinker is stopped
    // with the time left visible.
    trackTitleView = null;
    seekBar = null;
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int tintColor) {
    // A vibrant colour of -1 means none was found, so only the tints are updated.
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(tintColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Perform initialization when the activity is bound to the AudioService
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service is taken from the binder's serviceRef. The seek bar refreshes at once, and a
      // paused service starts the blinker.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }

      }
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // When the service holds the same non-empty playlist, the activity adopts the service's
        // instance so both share index and state. When the service has none or an empty one, it
        // receives the activity's playlist; a different playlist is left playing.
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // The indicators show the persisted modes once the service is known.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());

    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // Points the bound cache service at this playlist's own cache file.
      cacheService.switchCache("Audio193866_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheWatcher = null;
    }
  };

  /**
   * SetRingtoneReceiver receives the results of the SetRingtoneService
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();

      if ("com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.belmeno.new12.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }
  public class PlaylistManagerReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because it compares the service's list
        // with the old playlist. If the service had none or the same one, it gets the new list as
        // well.
        boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        // The persisted modes are read first and put on the loaded list, so a reload keeps the
        // user's shuffle and repeat choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio193866_PlaylistManager.getCurrentPlaylist();

        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Saves the loaded list back through the manager; the expand request saves by its own
          // SAVE_AFTER_EXPANDING extra.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();
          // A paused track of this playlist starts the blinker again after the reload.
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }

            }
          }

        }
      } else if ("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resources.
        expandPlaylist();
      } else if ("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio193866_PlaylistManager.getCurrentPlaylist();

        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // The status travels as an enum name; only ERROR_EXPANDING has an effect here, hiding
          // the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }

      }
    }
  }


  /**
   * AudioCacheServiceReceiver receives broadcasts from the AudioCacheService
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * AudioServiceReceiver updates the player controls from the broadcasts of
   * the AudioService
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();

      // Broadcasts are ignored unless the service is playing this activity's playlist, so another
      // playlist's playback does not touch these controls.
      if (!isPlaylistPlaying()) {
      } else if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateName = intent.getStringExtra("com.belmeno.new12.extra.STATE");
        intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

        switch (playbackState) {
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);

            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();

            }
            break;

          case Stopped:
            if (seekBar == null) {
              Audio193866.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);

            }
            // Stopping clears the title unless it is already empty or the no_track text.
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
            } else {
              setTrackTitle("");

            }
            break;

          // Preparing already shows the pause button and resets the time, while the title comes
          // from the service.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);

            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          default:
            break;
        }

        // The list is redrawn after every state change so the rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar == null) {
        } else {
          int position = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String title = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");

        // An empty text shows no_track. While stopped, any other text is blanked unless the status
        // already shows no_track.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
            } else {
              title = "";

            }
          }
        }
        setTrackTitle(title);
      } else if ("com.belmeno.new12.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.belmeno.new12.broadcast.ERROR".equals(intentAction)) {
        String errorMessage = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          // Service errors are shown in the title area instead of a toast.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * MetadataLoader is an AsyncTask that brings the cache item states in line
   * with the playlist and the AudioService
   */
  final class MetadataLoader extends AsyncTask {

    /**
     * Must be set before execute; doInBackground reads the playlist and services through it.
     */
    Audio193866 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean metadataUpdated = false;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // The current item is taken only when the service plays this playlist; otherwise
          // AudioItem.empty() is compared against each row.
          AudioItem currentlyPlaying = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int size = activity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;
              boolean currentTrack = item.isSameTrack(currentlyPlaying);

              if (activity.cacheService.containsItem(uriString)) {
                CacheItem cacheItem = activity.cacheService.getItem(uriString);

                if (cacheItem.downloaded) {
                  boolean clearDownloaded = true;

                  // A downloaded flag is cleared when caching is off or the uri is empty, and
                  // otherwise only when the cached file no longer exists.
                  if (cacheEnabled && uriString != null && uriString.length() > 0) {
                    File file = new File(activity.cacheService.getFilePath(uriString));
                    clearDownloaded = !file.exists();
                  }

                  if (clearDownloaded) {
                    activity.cacheService.setDownloaded(uriString, false);
                    metadataUpdated = true;
                  }
                }

                CacheItem.CacheItemState cacheItemState = cacheItem.state;

                // With auto-download on, queued cacheable non-live items are downloaded. An item
                // marked PLAYING or STREAMING that is not the current track of this playlist is
                // reset to STOPPED.
                if (autoDownload && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) {
                  if (!playlistPlaying || !currentTrack) {
                    activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.STOPPED);
                    metadataUpdated = true;
                  }
                }
              }

              // The current track's cache state follows the service: STREAMING or PLAYING while
              // playing, and PAUSED when paused.
              if (playlistPlaying && currentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.STREAMING);
                    metadataUpdated = true;
                  } else {
                    activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.PLAYING);
                    metadataUpdated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uriString, CacheItem.CacheItemState.PAUSED);
                  metadataUpdated = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are checked against the files.
          for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uriString = item.uri;

              if (activity.cacheService.containsItem(uriString)) {
                CacheItem cacheItem = activity.cacheService.getItem(uriString);

                if (cacheItem.downloaded) {
                  boolean clearDownloaded = true;

                  if (cacheEnabled && uriString != null && uriString.length() > 0) {
                    File file = new File(activity.cacheService.getFilePath(uriString));
                    clearDownloaded = !file.exists();
                  }

                  if (clearDownloaded) {
                    activity.cacheService.setDownloaded(uriString, false);
                    metadataUpdated = true;
                  }
                }
              }
            }
          }
        }
      }

      // The result says whether any cache state changed; onPostExecute redraws the list only then,
      // and only if the task was not cancelled.
      return new Boolean(metadataUpdated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object retValue) {
      Boolean metadataUpdated = (Boolean) retValue;

      if (!isCancelled() && metadataUpdated) {
        RecyclerView recycler = activity.recyclerView;

        if (recycler != null) {
          RecyclerView.Adapter adapter = recycler.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

}
