/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps the seek bar,
 * play and pause buttons, title text and shuffle and repeat icons in step with that service. The
 * list is either built straight from four resource arrays or, when expandable, loaded from a saved
 * JSON file or rebuilt by Audio193862_PlaylistManager, which hands its result back through a
 * static current playlist plus a broadcast. Broadcasts from the player reach AudioServiceReceiver
 * and take effect only while the service holds this activity's playlist. A row's context menu can
 * set the track as a ringtone, notification or alarm sound after permission checks, share a
 * description, drive cache downloads, or open track info: progress dialog 3 starts a background
 * metadata fetch, and its result is shown in dialog 2. The player binding and the three receivers
 * are set up in onStart and released in onStop, and shuffle and repeat modes persist in a named
 * preferences file.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for every control button, and as PlaylistAdapter's listener for row
 * taps and for building each row's context menu.
 */
public class Audio193862 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

	// Preferences for storing last list index and state
	public static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Written by savePreferences as the name of the list's playback state, next to
	 * PREF_CURRENT_TRACK, which holds the list's current index and can be -1.
	 */
	public static final String PREF_PLAYER_STATE = "playerState";
	public static final String PREF_CURRENT_TRACK = "currentTrack";

	// Constants used to save the state of the activity
	private static final String STATE_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
	private static final String STATE_BAD_HTML = "LastBad7Html";
	/**
	 * Holds the item whose info was being fetched, as a Parcelable. If it is present when onCreate
	 * restores state, the info dialog counts as resumed, and the cached playlist is then loaded
	 * with a max age of 0.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Keeps progressPending across recreation, so that a refresh spinner asked for before the
	 * options menu existed is shown once onCreateOptionsMenu runs again.
	 */
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static boolean firstLaunch = true;
	/**
	 * One checker is shared by every instance. isParentReachable asks it whether the "material"
	 * theme applies.
	 */
	private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitleText, even when no title view was found. It is saved
	 * with the instance state, and the Stopped handling compares it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;

	// Binder to local service that plays the audio
	private AudioService audioService;

	// Listens for state changes from the AudioService
	private AudioServiceReceiver receiver;

	/**
	 * Set by cacheConnection. While cacheService is null, hasCachedFile returns false and the
	 * cache menu actions send intents to AudioCacheService instead of calling it directly.
	 */
	private boolean cacheBound;
	AudioCacheService cacheService;

	// Listens for events from the SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;

	// Listens for playlist expansion / updates
	private PlaylistManagerReceiver playlistReceiver;

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. showTrackInfo resets it to 0 for each new track,
	 * onSaveInstanceState captures it, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;

	/**
	 * These six strings are the text of dialog 2. fillTrackInfo writes them, and they are saved
	 * and restored with the instance, so a recreated dialog shows the same text without another
	 * fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set by the track info menu action before dialog 3 opens. It is cleared by showTrackInfo, by
	 * cancelling the progress dialog, by a failed asset open, and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch that is running now. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and set to null once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasHtmlChanged compares a stream uri with this value. A live stream whose uri equals it
	 * skips the network fetch and shows empty metadata instead. It is restored from saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
	 * case the list arrives through the manager service, is saved in onStop and is reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * While set, the next refreshTrackList or service connection starts track 0 and then clears
	 * the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, kept only when needRefreshAction is true. It is null before the menu is
	 * built. showRefreshProgress replaces its action view with an indeterminate spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
	 * honours it once the item exists.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true whenever
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo posts dialog 2 until its OK button or a cancel.
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown in the RecyclerView. When the service already holds the same playlist, this
	 * field is switched to the service's own instance, so both share one current index and one
	 * state.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStatus;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate resolves the app name resource. The share fallback text uses it.
	 */
	int appNameResId = -1;

	/**
	 * Type 1 is ringtone, 2 notification and 3 alarm, and -1 means nothing is pending. Type and
	 * index are kept while a permission dialog or the system settings screen is open. The type
	 * also serves as the permission request code, so onRequestPermissionsResult can map the answer
	 * back.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so each new message updates the same toast through
	 * setText.
	 */
	private Toast toast = null;

	/**
	 * themeColor tints active controls, and dimColor tints inactive mode icons. Both keep this
	 * starting value until applyTheme runs in onCreate.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * serviceBinding stops onStart from calling bindService a second time while a bind is already
	 * requested. onServiceConnected does not clear it. onStop unbinds when either flag is set and
	 * then resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The context menu offers each sound action only when its flag is set. The ringtone action
	 * also requires hasPhoneService.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu forces the share item into the toolbar. Otherwise the item is
	 * removed.
	 */
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * Created with the thread that builds the activity. Dialog changes that come from task
	 * callbacks and error paths are posted to it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The display rotation captured in onCreate. It stays -1 when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Once bound, this syncs the service and the activity: it refreshes the controls, settles
	 * which playlist instance both sides use, then redraws the mode icons from the saved
	 * preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be this app's ServiceBinder. Any other binder fails the
			// cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// updateSeekBar runs first so the controls match the service at once. A service that
			// is already paused gets the blinking time display.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes. If the service holds a non-empty list that is the same playlist,
				// the activity takes over the service's instance. If it holds a different
				// non-empty list, that list is left alone. If its list is missing or empty, the
				// activity's list is handed over. Setting startPosition to 0 and resume to false
				// keeps the service from resuming an old position.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// This runs after the playlist hand-off above, so track 0 plays from the list the
				// service now holds.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at this activity's own cache data file. On disconnect,
	 * the cached status is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("Audio193862_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. The tick rate is set
	 * inside BlinkTimer. It runs while playback is paused, and stopBlinking leaves the text
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so polling stops by itself after a pause or stop. A position of -1 means
	 * none: the bar receives -1, which SeekBar clamps to its minimum, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getCurrentPosition();
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}
					// Only run again while the service is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Intro" with artist "A" and album "B" gives "Intro
	 * (A, B)", and with album "B" alone gives "Intro (B)". With no title, the uri is used. A null
	 * item gives an empty name. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem info) {
		String trackName;
		if (info != null) {
			trackName = info.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = info.artist;
				String album = info.album;
				String year = info.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Any one of the three tags opens a parenthesis, joined in the order artist,
				// album, year. For example, "Intro" with artist "A" and year "1999" gives "Intro
				// (A, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}

					trackName += ")";
				}

				// A shareable uri is added after one space, for example "Intro (A, B) " followed
				// by the uri. Items without a title never reach this step.
				if (info.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += info.uri;
				}
			} else if (info.uri != null && info.uri.length() > 0) {
				trackName = info.uri;
			} else {
				trackName = "";
			}
		} else {
			trackName = "";
		}

		return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : trackName;
	}

	/**
	 * Type 1, 2 and 3 map to ringtone, notification and alarm. Without WRITE_EXTERNAL_STORAGE, the
	 * type is sent as the permission request code, and onRequestPermissionsResult finishes the job
	 * using pendingIndex. If the user denied the permission before, a confirm dialog comes first.
	 * With the permission held, the sound is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Provide an explanation since permission was previously denied.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType still holds the type given to this method.
										// The request code therefore tells
										// onRequestPermissionsResult which sound type to set.
										ActivityCompat.requestPermissions(Audio193862.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining, or any other button, clears the pending
										// values, so a later permission or settings result finds
										// nothing to retry.
										pendingType = -1;
										pendingIndex = -1;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Any type other than 1 to 3 does nothing here. That keeps soundTypeName, which throws
			// on unknown types, from being reached.
			switch (type) {
				case 1:
					setMediaAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setMediaAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setMediaAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
	 * The callers pass 86400000, which is 24 × 60 × 60 × 1000, one day, or 0. The answer arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.belmeno.new12.Audio193862.PlaylistManager.action.LOAD", null, this,
				Audio193862_PlaylistManager.class);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193862_playlist.json");
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Fills the fields read by onPrepareDialog for dialog 2. A non-empty stream title is put under
	 * the title after a blank line. A non-zero streamStatus reads as online. Artist, album and
	 * year come from a file's tags; a missing tag, or a stream, empties its row, which is hidden.
	 */
	private void fillTrackInfo(AudioItem info, TrackMetadata metadata, AudioMetadata tags) {
		// The check is by reference, so only the shared TrackMetadata.empty() instance, or null,
		// falls through to the plain title with no stream section.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = info.title + eol + eol + metadata.getStreamTitle();
			} else {
				trackInfoTitle = info.title;
			}

			String status = metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);

			// Builds five lines, each ended by the platform line separator except the last:
			// status, current and unique listeners, peak, maximum, and bitrate.
			trackInfoShoutcast = status + eol
					+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ eol
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ eol
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ eol
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = info.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = (tags == null || tags.getArtist() == null) ? "" : tags.getArtist();
		trackInfoAlbum = (tags == null || tags.getAlbum() == null) ? "" : tags.getAlbum();
		trackInfoYear = (tags == null || tags.getYear() == null) ? "" : tags.getYear();
		trackInfoDescription = info.description;
	}

	/**
	 * Clears the task and the pending item at once, so a cancel or a saved state no longer sees a
	 * running fetch. The dialog swap is then posted: dialog 3 is removed so it is rebuilt next
	 * time, the fields are filled, the scroll is reset, and dialog 2 is shown, where
	 * onPrepareDialog copies the fields into its views.
	 */
	private void showTrackInfo(final AudioItem info, final TrackMetadata metadata, final AudioMetadata tags) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(info, metadata, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					hasHtmlChanged(info.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only tints the icon with the theme color and keeps the current drawable. SEQUENTIAL
	 * and any other mode reset the drawable and dim it.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to both lists. The activity's list is shuffled on SHUFFLE. The service's list
	 * is shuffled only when the activity has no list or the two orders differ, so a list already
	 * shuffled above in the same order is not shuffled again. The mode is then saved by name in
	 * the shared AudioActivity preferences, where getPlaylistMode reads it.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String showMessage) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// If the service's playlist does not match the list being shown,
			// then shuffle now.
			if (mode == Playlist.PlaylistMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getPlaylistMode call right after this sees the
				// new value.
				prefsEditor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon, dimmed. ONE_TRACK switches to the
	 * repeat-one icon. ONE_TRACK and ALL_TRACKS both end up tinted with themeColor, because the
	 * second setColorFilter replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service, then the activity's list, then the icon, then the saved REPEAT_MODE,
	 * which getRepeatMode and the menu check marks read. The toast appears only for a non-empty
	 * message, so the menu paths stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. A back press or
	 * an outside tap calls cancelListener instead.
	 */
	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button appears only when playing is true and the service holds this playlist. In
	 * every other case the play button shows, so exactly one of the two is visible once both are
	 * found. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the cache service gives for that uri.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null uri gives false. While lastBadHtml is null, any non-null uri gives true.
	 */
	private boolean hasHtmlChanged(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Saves the pending sound request and, after confirmation, opens the system write-settings
	 * screen for this package with request code 50. onActivityResult then retries through
	 * setSoundWithPermission if writing is now allowed.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.belmeno.new12"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	// Hands the new playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early, leaving the service's list untouched, when the service holds a different
		// instance and isSamePlaylist rejects the new list. When the service holds the activity's
		// previous instance, the index search is skipped. The service's playback state is copied
		// onto the new list whenever the service has a list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept unless it is -1 or points at a different item
					// than the one now playing. In that case the playing item is looked up in the
					// new list, first as an item and then by uri. For example, if the playing item
					// sits at 2 in the new list, the new list's current index becomes 2, and an
					// index of -1 leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem info = audioService.getCurrentItem();
						if (info != null) {
							index = newPlaylist.indexOf(info);
							if (index == -1) {
								index = newPlaylist.indexOfUri(info.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored. Otherwise the same toast object is reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * -1 means: take themeColor from the text color of the toolbar theme, if one is set. dimColor
	 * starts equal to themeColor and becomes the theme's inactive variant when a toolbar theme
	 * exists. Transport icons, title and times get themeColor. The mode icons get dimColor until
	 * updateShuffleIcon or updateRepeatIcon tints them again.
	 */
	private void applyTheme(int defaultColor) {
		if (defaultColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
			}
		} else {
			themeColor = defaultColor;
		}

		dimColor = themeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), themeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	/**
	 * Checks in order: external storage is mounted, the item exists, it is not a live stream, and
	 * a ringtone also needs a device with phone service. Only then does SetRingtoneService receive
	 * the item, the playlist folder and the RingtoneManager type. Its outcome is broadcast as
	 * RINGTONE_SET or ERROR, which SetRingtoneReceiver listens for.
	 */
	private void setMediaAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!"mounted".equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem info = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (info != null) {
					if (info.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", info);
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
		}
	}

	/**
	 * Looks up the view once and keeps it. The view is not reset in onStop, unlike the title and
	 * seek bar.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity's list to the position. The item is then read from the adapter, and
	 * playback starts only when both that item and the service exist. The list and the index go to
	 * the service through its play action, and if the service is not bound, the same intent is
	 * used to bind so that onServiceConnected refreshes the controls.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem info = adapter != null ? adapter.getItem(position) : null;
		if (info != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.belmeno.new12.extra.TRACK_INDEX", position);
			startService(i);

			// Clearing the cached title view makes the following updateSeekBar, or the one run on
			// connect, write the service's now-playing text again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String name;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * The placeholder playlist goes to the manager through its static setCurrentPlaylist, not through the
	 * intent. The manager rebuilds it from the four resource arrays and saves the result. The
	 * spinner shown here is hidden on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		// Both this intent and the placeholder list use the application context's package. The
		// same playlist id is used when onCreate builds a list that is not expandable.
		Intent intent = new Intent("com.belmeno.new12.Audio193862.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio193862_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio193862/playlist_667374_657151_193862";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio193862_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio193862_track_files);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio193862_track_titles);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio193862_track_descriptions);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio193862_track_types);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193862_playlist.json");
		// The manager saves the expanded list itself. That is why the PLAYLIST_EXPANDED handler,
		// unlike PLAYLIST_LOADED, does not call savePlaylistFile.
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * statusText is stored before the view lookup, so the text survives into saved state even when
	 * no title view is found.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter once, and on later calls only swaps the playlist in it. The scroll
	 * position comes back from PREF_LIST_INDEX, which savePreferences writes.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, R.layout.audio_list_row_audio193862));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position of the list
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With a pending refresh, track 0 starts when the service is stopped, or when it is
			// paused on some other playlist. The condition reads isStopped() || (isPaused() &&
			// !isServicePlaylist).
			if (refreshPending && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the persisted name, with OFF as the default. valueOf throws on a stored name that is
	 * not a RepeatMode. The list, service and OFF fallbacks apply only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode curMode = null;
		SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			curMode = Playlist.RepeatMode.valueOf(value);
		}
		if (curMode == null) {
			if (playlist != null) {
				curMode = playlist.repeatMode;
			} else if (audioService != null) {
				curMode = audioService.getRepeatMode();
			} else {
				curMode = Playlist.RepeatMode.OFF;
			}
		}
		return curMode;
	}

	/**
	 * Same scheme as getRepeatMode for the playlist mode, with SEQUENTIAL as the default for a
	 * missing entry.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode curMode = null;
		SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			curMode = Playlist.PlaylistMode.valueOf(value);
		}
		if (curMode == null) {
			if (playlist != null) {
				curMode = playlist.playlistMode;
			} else if (audioService != null) {
				curMode = audioService.getPlaylistMode();
			} else {
				curMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return curMode;
	}

	// Save the last index and state of playing track
	private void savePreferences() {
		// Saves the first fully visible row. -1, meaning no row is fully visible, is saved as 0.
		// Playback state and index are written only when a list exists. Nothing is saved before
		// the layout manager is created.
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no per-app write-settings permission to check, so this is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone service. Only a device that reports
	 * PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With no menu item yet, the request is only recorded. onCreateOptionsMenu calls this again
	 * when progressPending is set.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Does nothing until currentTimeView is known. Otherwise the timer stops and the time text is
	 * left visible, whatever the last tick hid.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * progressPending is cleared in both cases, so a request recorded earlier is not replayed by
	 * the next menu build.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
	 * while the service holds this playlist. It then takes the duration as its maximum and the
	 * position as its progress, gets a new touch listener, starts the one-second poll when
	 * playing, and updates the play and pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when the title view has been cleared, as
					// playTrackAt and onStop do. That keeps broadcast text from being overwritten
					// on every refresh.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int newPosition = audioService.getCurrentPosition();
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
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
					// Keep the position updated while the service is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar slider, int progress, boolean fromTouch) {
						// Only moves made by the user seek. The service is asked to seek only when
						// it holds this playlist, but the time text follows the drag either way.
						if (fromTouch && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar slider) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar slider) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Resets the bar and the time text to zero without touching the service.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The list travels through the manager's static setCurrentPlaylist, and the intent carries only the
	 * file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.belmeno.new12.Audio193862.PlaylistManager.action.SAVE",
				null, this, Audio193862_PlaylistManager.class);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193862_playlist.json");

		Audio193862_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Both icons follow the persisted modes, not the fields of the current list.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * The group id encodes the action and the item id carries the track index. Group 6 is track
	 * info, 1 to 3 are the sound types, and 4 is share. The ringtone entry is offered only when
	 * hasPhoneService is true.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem info = playlist.getItem(index);
			if (info != null) {
				menu.setHeaderTitle(info.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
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
		return themeHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes from requestWriteSettings. If writing is now allowed, the saved sound
	 * request is retried, which may in turn ask for storage permission. Otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setSoundWithPermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play sends the whole list and its current index to the service, or index 0 with no
			// list, with player type 0. Pause and stop are sent as plain service actions.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.belmeno.new12.extra.TRACK_INDEX", index);
					i.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it holds this playlist. Otherwise they
				// only move the list's current index and redraw the rows, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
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
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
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
				// Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, with a toast naming the new mode.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retv;

		// The item id carries the track index and the group id carries the action. An id of -1, or
		// an unknown group, goes to super, and any handled group returns true.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Each sound type first needs the write-settings permission, and then
						// storage permission inside setSoundWithPermission. The type number 1 to 3
						// is carried through both steps.
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem info = playlist.getItem(index);
							if (info != null) {
								String text = describeTrack(info);
								// describeTrack returns an empty string only when the item has
								// neither title nor uri. The share text then names the app
								// instead.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
						AudioItem info = playlist.getItem(index);
						if (info != null) {
							info.type.isLiveStream();
							// Only stores the item and opens progress dialog 3. onPrepareDialog
							// for dialog 3 starts the matching metadata fetch.
							pendingTrackInfoItem = info;
							showDialog(3);
						}
					}
					break;

				case 11: {
					// Groups 11 and 12 queue a download of a cacheable, non-live item, with
					// autoplay on or off. They call the bound cache service directly, or fall back
					// to a DOWNLOAD intent when it is not bound.
					if (playlist != null) {
						AudioItem info = playlist.getItem(index);
						if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(info.uri, false, true);
							} else {
								Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belmeno.new12.extra.FROM_URI", info.uri);
								intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem info = playlist.getItem(index);
						if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(info.uri, false, false);
							} else {
								Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belmeno.new12.extra.FROM_URI", info.uri);
								intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs the bound cache service. Without it, nothing is sent.
					if (playlist != null && cacheService != null) {
						AudioItem info = playlist.getItem(index);
						if (info != null) {
							cacheService.cancelDownload(info.uri);
						}
					}
					break;
				}

				case 14:
					playTrackAt(index);
					break;
				case 15:
					playTrackAt(index);
					break;
				case 16:
					// Pause and stop act only when the chosen row is the service's current track
					// within this same playlist.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				case 18:
					// Rewinding the current service track seeks to 0 and, if the cache is bound,
					// also clears its stored position. Any other track can only have its cached
					// position cleared. The rows are redrawn only when one of these happened.
					if (audioService != null && playlist != null) {
						boolean refresh;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
							refresh = true;
						} else {
							refresh = false;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: {
					if (playlist != null) {
						AudioItem info = playlist.getItem(index);
						if (info != null) {
							// Deletion goes to the bound cache service, or to a DELETE intent sent
							// to AudioCacheService when it is not bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(info.uri);
							} else {
								Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belmeno.new12.extra.FROM_URI", info.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			retv = true;
		} else {
			retv = super.onContextItemSelected(item);
		}

		return retv;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio193862_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
			// later looks up R.id.music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean resumeTrackInfo;
		// Restores the dialog fields and flags. A restored pending item, or a visible info dialog,
		// marks the track info as resumed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_VISIBLE);
			lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);

			pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			resumeTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			resumeTrackInfo = false;
		}

		refreshPending = false;
		// If the manager is not busy, an expandable list is loaded from the saved file: with a
		// one-day max age normally, or 0 while track info is open or resuming. A list that is not
		// expandable is built here from the four resource arrays and shown at once.
		if (!Audio193862_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193862_track_types, R.array.Audio193862_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFromCache(!showingTrackInfo && !resumeTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio193862/playlist_667374_657151_193862";

				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio193862_track_files,
						R.array.Audio193862_track_titles,
						R.array.Audio193862_track_descriptions,
						R.array.Audio193862_track_types);
				filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				filledExpander.playlistMode = getPlaylistMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClassName = getClass().getName();

				playlist = filledExpander.build();
				refreshTrackList();
			}
		} else {
			// The manager is already busy, so its result arrives later as a broadcast, once
			// onStart registers the receiver. A fresh start still works out the expandable flag,
			// and a running expansion gets the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193862_track_types,
						R.array.Audio193862_track_files);
			}

			if (Audio193862_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, banner);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 2 wraps the inflated info view, and its OK button or a cancel clears
		// showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it aborts the
		// fetch and removes the dialog so it is built again next time.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the toolbar. Refresh is kept only when needRefreshAction is set,
		// and a spinner recorded earlier is applied to it now.
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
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

		// Cancels the fetch and clears its item, so a late result does not point at a destroyed
		// activity's dialog state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retv = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.share:
				// The share text is the service's now-playing text unless it equals the no_track
				// string, plus the item's uri when it can be shared. Without a current service
				// track, the list's current item is described. An empty result falls back to the
				// app name.
				String title = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem info = audioService.getCurrentItem();
					if (info != null && info.hasShareableUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += info.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);
				retv = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				retv = true;
				break;

			// Saves the scroll position first, so refreshTrackList can restore it when the
			// expanded list arrives.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				retv = true;
				break;

			// The shuffle items leave retv false, so super.onOptionsItemSelected is also consulted
			// for them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retv = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retv = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retv = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retv = true;
				break;

			default:
				break;
		}

		return retv || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state each time the activity leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the five sections (artist, album, year, stream status, description) shows its
		// heading, divider and text only when its field is non-empty, and hides all three
		// otherwise. An empty title shows the track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView infoText;
				View headerView;
				View dividerView;
				infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						infoText.setText(trackInfoTitle);
					} else {
						infoText.setText(getString(R.string.track_has_no_title));
					}
				}

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);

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
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than called at once, so that the scroll applies after
							// the newly set text has been laid out.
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
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item. A live stream uses
			// StreamMetadataTask unless hasHtmlChanged is false, in which case empty metadata is
			// shown at once. Both a success and a failure of the stream fetch show whatever
			// metadata came back.
			final AudioItem info = pendingTrackInfoItem;
			if (info != null) {

				if (info.type.isLiveStream()) {

					if (hasHtmlChanged(info.uri)) {

						pendingTrackInfoItem = info;

						TrackInfoTask.DataListener<TrackMetadata> listener = new TrackInfoTask.DataListener<TrackMetadata>() {
							@Override
							public void dataAvailable(TrackMetadata metadata) {
								showTrackInfo(info, metadata, null);
							}

							@Override
							public void dataFailed(TrackMetadata metadata) {
								showTrackInfo(info, metadata, null);
							}

							@Override
							public void dataCancelled() {
							}
						};

						StreamMetadataTask fetchStreamMetadata = new StreamMetadataTask(listener);
						trackInfoTask = fetchStreamMetadata;
						fetchStreamMetadata.execute(new String[]{info.uri});
					} else {
						showTrackInfo(info, TrackMetadata.empty(), null);
					}
				} else {
					pendingTrackInfoItem = info;

					// File and asset lookups show the tags with the title and description.
					TrackInfoTask.DataListener<AudioMetadata> listener = new TrackInfoTask.DataListener<AudioMetadata>() {
						@Override
						public void dataAvailable(AudioMetadata metadata) {
							showTrackInfo(info, null, metadata);
						}

						@Override
						public void dataFailed(AudioMetadata metadata) {
							// A failed file or asset lookup still opens the dialog, with only the
							// title and description.
							showTrackInfo(info, null, null);
						}

						@Override
						public void dataCancelled() {
						}
					};

					if (info.isAsset()) {
						AssetMetadataTask fetchAssetMetadata = new AssetMetadataTask(listener);
						trackInfoTask = fetchAssetMetadata;

						try {
							String uri = info.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3", and a null or empty
							// folder opens the uri as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							fetchAssetMetadata.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {

							// When the asset cannot be opened, the task is dropped and the dialog
							// swap is posted with empty metadata, so the progress dialog does not
							// stay up.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(info, TrackMetadata.empty(), null);
									}
								});
							}
						}
					} else {
						FileMetadataTask fetchFileMetadata = new FileMetadataTask(listener);
						trackInfoTask = fetchFileMetadata;
						fetchFileMetadata.execute(new String[]{info.uri});
					}
				}
			} else if (uiHandler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog's removal
				// is posted to run after the current showDialog call returns.
				uiHandler.post(new Runnable() {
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
		// Checks the submenu entries that match the persisted modes. An unknown repeat mode checks
		// the off entry.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				int id;
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode curMode = getRepeatMode();

				int id;
				switch (curMode) {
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
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types used by setSoundWithPermission, and a grant
		// sets the sound for pendingIndex. The pending values are cleared afterwards for every
		// code, granted or not.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back to an expandable list, an EXPANDED status leads to a new expansion and
		// a SAVED status reloads the file with a one-day max age. Any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio193862_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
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
		// Marks a configuration change in progress. onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(STATE_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_TRACK_INFO_VISIBLE, showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise no offset is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to the player with the START action and player type 0. onServiceConnected finishes
		// the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// subscribe for state change notifications
		if (receiver == null) {
			// Each receiver is registered with the app's broadcast permission, so only senders
			// holding it reach these handlers. The fields are null after each onStop, so every
			// start registers fresh receivers.
			IntentFilter filter = new IntentFilter(
					"com.belmeno.new12.broadcast.STATE_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if (receiver != null) {
				registerReceiver(receiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
			}
		}

		// Need to display playback progress if playing the songs in the playlist
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio193862_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Everything onStart set up is undone here. The title and seek bar references are cleared
		// so later lookups find the views again, the blinking stops, and the spinner is hidden.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopBlinking();

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// A titleColor of -1 leaves the controls background as it is. bodyColor goes to
		// applyTheme, where -1 means the color is taken from the toolbar theme.
		if (titleColor != -1) {
			toolbarColor = titleColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(bodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.belmeno.new12.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("com.belmeno.new12.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	/**
	 * Takes in the manager's results. The new list is read from the manager's static current
	 * playlist, and the persisted modes are applied over whatever modes the list carried.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the list is replaced: true when the service has no list, or
				// holds the same playlist as the old one. In that case the new list is handed to
				// the service afterwards.
				boolean serviceHasPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio193862_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIcons();

					// Writes the newly loaded list back through the manager, so the saved file
					// reflects the modes just applied.
					savePlaylistFile();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except the file is not saved here and the seek
				// bar is not refreshed. The spinner is hidden whether or not a list came back.
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio193862_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIcons();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name that is not a PlaylistStatus. Only
					// ERROR_EXPANDING changes anything, by hiding the spinner.
					PlaylistStatus taskStatus = PlaylistStatus.valueOf(status);
					switch (taskStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so another list
			// playing elsewhere leaves these controls alone.
			if (isServicePlayingPlaylist()) {
				if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action)) {

					String state = intent.getStringExtra("com.belmeno.new12.extra.STATE");

					intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);

					// Preparing shows the new title and the pause button with the time reset.
					// Stopped resets the bar and shows play, and blanks the title unless it is the
					// no_track text. Playing restarts polling through updateSeekBar. Paused shows
					// play and starts the blinking. The rows are then redrawn so their per-track
					// states update.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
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

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				} else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");

					// Empty text shows the no_track string. While the service is stopped and the
					// title shows something other than no_track, new text is replaced by a blank.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}

					setTrackTitleText(text);
				} else if ("com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.belmeno.new12.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");

					// A missing error message leaves the title unchanged.
					if (text != null) {
						setTrackTitleText(text);
					}
				}
			}
		}

	}

	// Brings the cache states of the playlist's items in line with the player
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads it with no null check.
		 */
		Audio193862 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// For another playlist, each item is compared with an empty item, so sameTrack
					// is not expected to match.
					AudioItem serviceTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem info = activity.playlist.getItem(i);
						if (info != null) {
							String actualUri = info.uri;

							boolean sameTrack = info.isSameTrack(serviceTrack);
							if (activity.cacheService.containsItem(actualUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(actualUri);
								// A downloaded mark is cleared unless cacheEnabled is set and the
								// file exists on disk.
								if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(actualUri))) {
									activity.cacheService.setDownloaded(actualUri, false);
									changed = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;
								// A QUEUED item is downloaded when auto-download is on. An item
								// marked PLAYING or STREAMING that is not the service's current
								// track in this playlist is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (info.isCacheable() && !info.type.isLiveStream()) {
										activity.cacheService.download(info.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
										&& (!isServicePlaylist || !sameTrack)) {
									activity.cacheService.setStatus(actualUri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}

							// The service's current track is then marked STREAMING or PLAYING
							// while playing, or PAUSED while paused. A stopped service leaves its
							// mark as it is.
							if (isServicePlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(actualUri, CacheItem.CacheItemState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(actualUri, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(actualUri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded marks are checked against the cache
					// setting and the files on disk.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem info = activity.playlist.getItem(i);
						if (info != null) {
							String actualUri = info.uri;

							if (activity.cacheService.containsItem(actualUri)
									&& activity.cacheService.getItem(actualUri).downloaded
									&& !(cacheEnabled && activity.hasCachedFile(actualUri))) {
								activity.cacheService.setDownloaded(actualUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean) result;
			// The rows are redrawn only for a task that was not cancelled, reported a change, and
			// still has its list view.
			if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
