/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, with per-track actions for ringtone, notification and alarm
 * sounds, sharing, track info and cached downloads. onStart binds the player service and registers
 * receivers for player, ringtone-service and playlist-manager broadcasts, and onStop unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or loaded or
 * expanded by the playlist manager service, whose broadcasts replace the activity's playlist and
 * push it into the player. Shuffle and repeat modes are stored in shared preferences and copied to
 * both the activity's playlist and the service's. Track info is fetched by background tasks
 * started when the progress dialog is prepared, and their results come back through a listener
 * that opens the info dialog.
 */
package com.belmeno.new12;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import com.belmeno.new12.Playlist.AdvanceReason;
import com.belmeno.new12.Playlist.LoadMode;
import com.belmeno.new12.Playlist.PlaylistMode;
import com.belmeno.new12.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio193873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * ringtone save that was waiting for that grant.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected as cache and playback actions. As with
	 * the other groups, each menu item's id is the track's list position.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_REPLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Codes 1 to 3 go out through requestPermissions and come back in onRequestPermissionsResult,
	 * which switches on them to pick the sound type, so they must stay distinct from each other.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTON = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Ids for the managed showDialog/removeDialog API. Preparing the progress dialog starts the
	 * metadata fetch, and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

	private static boolean sAutoPlayEnabled = true;
	/**
	 * One checker shared by all instances, used only by isParentReachable.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheStore cacheHandle;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	private Audio193873.CacheSyncTask cacheSyncTask;
	private Audio193873.AudioServiceReceiver audioServiceReceiver;
	private Audio193873.SetRingtoneReceiver setRingtoneReceiver;
	private Audio193873.PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;

	/**
	 * -1 means the app-name resource id is not resolved yet. onCreate fills it, and the share
	 * actions use it for their fallback text.
	 */
	int appTitleId = -1;
	/**
	 * The trackInfo fields hold the info dialog's text so onPrepareDialog can rebuild it and
	 * onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * showingTrackInfo is true while the info dialog is up. pendingTrackInfoItem is the item whose
	 * info is being fetched, and it is saved so a recreated activity fetches it again.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * True when the playlist comes from the playlist manager service (load, expand, save) rather
	 * than being built straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshPlaylistView or service connection starts track 0 and clears the
	 * flag.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean configChangePending;

	/**
	 * refreshMenuItem hosts the indeterminate progress view. startProgressWhenReady records a
	 * spinner request made before the menu existed, and needRefreshAction decides whether the
	 * refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no ringtone request is pending. pendingTrackIndex holds a track position, not a
	 * ringtone type.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB tints with alpha 0xDF (223 of 255) on white. applyToolbarColors recomputes both from
	 * the theme or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true between onServiceConnected and disconnect or unbind.
	 * serviceBindRequested stops a second bindService before the connection arrives, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareContextItem = true;
	private boolean showShareAction = true;

	/**
	 * The visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on its main thread; background callbacks
	 * use it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * URI of the last track whose metadata fetch failed or was cancelled. isNewHtml compares
	 * against it so the same live stream is not fetched again. volatile makes a write from one
	 * thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * On connect it stores the service, refreshes the seek bar and reconciles the activity's
	 * playlist with the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service makes the elapsed time blink, as the Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service has no playlist, it gets ours. If it holds the same playlist, we
			// adopt the service's instance so index and playback state match what is playing. A
			// different playlist in the service is left playing and ours stays separate.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The adapter gets the same instance so its rows follow the service's current
					// track and state.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh requested before the service was ready starts the first track now.
				if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Both indicators show the stored preference values, not the playlist fields.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this screen's own cache file, so its entries are kept
			// apart from other screens.
			cacheService.switchCache("Audio193873_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. showCurrentTimeSteady
	 * stops it and leaves the label visible.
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
	 * Reposts itself every second only while the service is playing, so the loop ends on its own
	 * after a pause or stop. updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		}
	};

	/**
	 * Background pass that reconciles the cache service's entries for this playlist with the disk
	 * and the player, and returns a Boolean saying whether any entry changed. owner must be set
	 * before execute. onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio193873 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (owner.playlist != null && owner.cacheService != null) {
				// A downloaded flag is kept only when caching is on and the file exists. For
				// example, with caching off every downloaded entry is reset, even if its file is
				// still there.
				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item so no track here counts as current.
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = owner.playlist.size();
					changed = false;

					// The loop checks isCancelled before each item so a cancel from onStop ends
					// the pass early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (owner.cacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded && !(keepFiles && owner.isCachedFileOnDisk(uri))) {
									owner.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItemState state = cacheItem.state;
								// A queued entry is downloaded only when auto download is on and
								// the item is cacheable and not a live stream.
								if (autoDownload && state == CacheItemState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									owner.cacheService.setStatus(uri, CacheItemState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped player leaves it as it
							// is. Each such call counts as a change.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItemState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItemState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player, only stale downloaded flags are cleared.
					int count = owner.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.containsItem(uri) && owner.cacheService.getItem(uri).downloaded && !(keepFiles && owner.isCachedFileOnDisk(uri))) {
								owner.cacheService.setDownloaded(uri, false);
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
		protected final void onPostExecute(Object object) {
			Boolean result = (Boolean) object;
			// A cancelled task leaves the views alone, and the list is redrawn only when an entry
			// changed.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Receives callbacks from the metadata tasks. Success goes to showTrackInfo. Cancel and
	 * failure both record the URI as bad, unless it already is, and remove the progress dialog.
	 */
	final class TrackInfoFetchListener<T> implements TrackInfoTask.DataListener<T> {
		Audio193873 owner;
		private AudioItem trackInfoItem;

		TrackInfoFetchListener(Audio193873 activity, AudioItem item) {
			owner = activity;
			trackInfoItem = item;
		}

		public final void dataCancelled() {
			// Recording the URI makes onPrepareDialog skip the network fetch for this live stream
			// next time and show the item's own text.
			if (owner.isNewHtml(trackInfoItem.uri)) {
				owner.lastBadHtml = trackInfoItem.uri;
			}
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);

		}

		// A file or asset lookup shows its tags with the title and description.
		public final void dataAvailable(T trackInfo) {
			// Only one cast can match. The other falls back to TrackMetadata.empty() or null,
			// which showTrackInfo treats as no stream data or no tags.
			owner.showTrackInfo(trackInfoItem, trackInfo instanceof TrackMetadata ? (TrackMetadata) trackInfo : TrackMetadata.empty(),
					trackInfo instanceof AudioMetadata ? (AudioMetadata) trackInfo : null);
		}

		public final void trackInfoFetching(String url) {
		}

		public final void dataFailed(T trackInfo) {
			if (owner.isNewHtml(trackInfoItem.uri)) {
				owner.lastBadHtml = trackInfoItem.uri;
			}
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
		}
	}

	/**
	 * For example, title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". A stream
	 * then appends " " and its URI. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Used by both share actions. An empty result lets the caller fall back to a line naming
		// the app.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Present fields are listed as artist, album, year with ", " between them. For
				// example, title "Intro" with only year "1999" gives "Intro (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			} else {
				// An untitled item falls back to its URI alone, with no details in parentheses.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		// Empty stays empty rather than becoming an empty listening_to sentence.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * trackIndex is the track's list position, and startSetRingtoneService uses it as the
	 * track index. requestCode 1, 2 or 3 becomes
	 * RingtoneManager type 1, 2 or 4.
	 */
	private void saveAsSound(int requestCode, int trackIndex) {
		// Stored before any prompt so the dialog handlers, onActivityResult and
		// onRequestPermissionsResult can find the track later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system asks for an explanation, a confirm dialog comes first and the
			// permission is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Every answer except BUTTON_POSITIVE drops the pending request.
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is used as the permission request code,
								// so onRequestPermissionsResult picks the same sound type.
								ActivityCompat.requestPermissions(Audio193873.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads the pending fields
				// set above.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission already held, so the service starts at once and nothing stays pending.
			switch(requestCode) {
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTON:
					startSetRingtoneService(trackIndex, 1);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					startSetRingtoneService(trackIndex, 2);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					startSetRingtoneService(trackIndex, 4);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
	 * through. onCreate passes one day, or 0 while track info is shown or being restored. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maxAgeMillisecs) {
		Intent intent = new Intent("com.belmeno.new12.Audio193873.PlaylistManager.action.LOAD", null, this, Audio193873_PlaylistManager.class);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193873_playlist.json");
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the fetch references because the fetch is over, then builds the dialog text in a
	 * runnable posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo, final AudioMetadata tags) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					// This is an identity check against TrackMetadata.empty(), so only real stream
					// data fills the stream section.
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						// For example, title "Radio" with stream title "Song" gives "Radio", a
						// blank line, then "Song".
						if (trackInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + trackInfo.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(R.string.metadata_status_online);
						// streamStatus 0 gives the offline label; any other value keeps online.
						if (trackInfo.streamStatus == 0) {
							trackInfoShoutcast = getString(R.string.metadata_status_offline);
						}

						// The stream block lists current and unique listeners, peak, max and
						// bitrate, each on its own line.
						trackInfoShoutcast = trackInfoShoutcast + separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year come from a file's tags. A missing tag, or a stream,
					// blanks its row, which onPrepareDialog hides.
					trackInfoArtist = (tags == null || tags.getArtist() == null) ? "" : tags.getArtist();
					trackInfoAlbum = (tags == null || tags.getAlbum() == null) ? "" : tags.getAlbum();
					trackInfoYear = (tags == null || tags.getYear() == null) ? "" : tags.getYear();
					trackInfoDescription = item.description;
					// Reset so a newly opened info dialog starts at the top. A recreated dialog
					// uses the saved value instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * SEQUENTIAL and any other mode set the shuffle icon with the inactive tint. SHUFFLE only
	 * changes the tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, updates the indicator,
	 * stores the mode and shows the message if one is given.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// The service's playlist is shuffled only when its order differs from ours, or when we
			// have none. This avoids a second shuffle when both hold the same instance shuffled
			// just above.
			if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE in the file getShuffleMode reads. commit writes
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on our playlist, then updates the indicator and stores the
	 * mode under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * False for a null URI or for the last URI whose fetch failed.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache
	 * service's path for it exists.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private static String format(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * One listener handles both OK and Cancel, so it must switch on the which argument. Dismissing
	 * with back goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and our playlist is the service's. Exactly one of
	 * the two buttons is visible, and both are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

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

	/**
	 * Stores the request like saveAsSound, then on OK opens the system write-settings screen for
	 * this package. onActivityResult resumes from the stored fields.
	 */
	private void requestWriteSettingsFor(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.belmeno.new12"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Keeps the track position and play state when the playlist the service holds is replaced.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service already holds our current instance, no index mapping is needed.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A different playlist in the service is left alone, and the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The index is kept if it still points at the service's current item.
					// Otherwise the item is found in the new playlist, first by item and then by
					// URI; for example, a reloaded playlist that moves the playing track from 3 to
					// 5 gets index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

					// An index of -1 leaves the new playlist's own current index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the playback state lets rows show the right state before any broadcast
				// arrives.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist, so the new one is handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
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
	 * -1 means no swatch color, so the active color comes from the toolbar theme's text color. The
	 * inactive color is derived from the theme and the active color.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
			}
		} else {
			activeColor = color;
		}

		// If the theme has no toolbar_theme, the inactive color equals the active one.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that the device has telephony. It then
	 * passes item, folder and type to SetRingtoneService, and each failed check shows its own
	 * toast.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist to the index, takes the item from the adapter and, if there is one and
	 * the service is bound, gives the service the playlist and a play intent with the track index.
	 */
	private void playTrackAt(int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(playlistIndex);
		} else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", playlistIndex);
			startService(intent);
			// Clearing the reference makes updateSeekBar fetch the title again from the service.
			trackTitleView = null;
			// If not yet bound, the same intent is used to bind. onServiceConnected then calls
			// updateSeekBar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Accepts the same values startSetRingtoneService uses: 1, 2 and 4. Anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch(type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Publishes an empty playlist shell through the manager's static setter before starting the
	 * EXPAND action, passing the resource arrays to build from. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belmeno.new12.Audio193873.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio193873_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio193873/playlist_667374_657151_193873";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio193873_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193873_track_files);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193873_track_titles);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193873_track_descriptions);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193873_track_types);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193873_playlist.json");
		// After expanding, the manager also saves the playlist to the JSON file named above.
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressIndicator();
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it can be saved and
	 * restored.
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
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193873));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Activity-private preferences written by savePlaylistState, kept apart from the
			// shared file that holds the modes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a track starts when the service is stopped, or when
				// it is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}

				pendingPlaylistRefresh = false;
			}

		}
	}

	/**
	 * The stored name defaults to OFF. valueOf never returns null, so the fallback chain below is
	 * reached only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, the playback state and the current track in
	 * activity-private preferences. refreshPlaylistView reads the row back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top is saved.
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True whenever the service holds the same playlist as ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 no runtime grant is needed to write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules the device out.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu replays
	 * it.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}

	}

	/**
	 * Stops the blink and leaves the time visible. Used on play, stop, preparing and onStop.
	 */
	private void showCurrentTimeSteady() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call. It is enabled only when our playlist is the
	 * service's, and its drag listener is replaced every time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The bar's range is the track duration in the same units as getCurrentPosition. For
					// example, a 3 minute track gives max 180000 ms.
					seekBar.setMax(this.audioService.getDuration());
					// The title is fetched only when the view reference was cleared by playTrackAt
					// or onStop, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop, which stops when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							// Dragging seeks only when the service plays our playlist, but the
							// time label follows the drag either way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Used on Stopped broadcasts to show position zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * The playlist is handed over through the static setter, which the manager's SAVE action
	 * reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belmeno.new12.Audio193873.PlaylistManager.action.SAVE", null, this, Audio193873_PlaylistManager.class);
		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193873_playlist.json");
		Audio193873_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}

	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu items.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The item id carries the list position.
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony, matching the check in
			// startSetRingtoneService.
			if (showRingtoneMenu && isPhoneDevice()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareContextItem) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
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
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, the save is retried through saveAsSound, which now
		// checks storage permission. If the grant is still missing, the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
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
			int viewId = view.getId();
			// Play hands the service our playlist and its current index, or 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}

					intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays our playlist, previous and next go to the service.
				// Otherwise only our playlist's index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, using the stored mode as the current one.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				String message;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(repeatMode) {
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, message);
						break;
					default:
						break;
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set when the menu was built. An id of -1 goes to the
		// superclass.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch(item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (showRingtoneMenu) {
						// Without the write-settings grant, that grant is requested first and the
						// save resumes in onActivityResult.
						if (canWriteSettings()) {
							saveAsSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTON, position);
						} else {
							requestWriteSettingsFor(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTON, position);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							saveAsSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsFor(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							saveAsSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsFor(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (showShareContextItem) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(position);
							if (selected != null) {
								String text = buildNowPlayingText(selected);
								// An empty share text falls back to a listening_to line naming the
								// app.
								String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId)) : text;

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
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
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							selected.type.isLiveStream();
							// The item is stored before the dialog shows, because preparing the
							// progress dialog starts the fetch for it.
							pendingTrackInfoItem = selected;
							showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							// With a bound cache service the download starts directly. Otherwise
							// an intent carries the URI and an AUTOPLAY flag to the service.
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true);
							} else {
								Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belmeno.new12.extra.FROM_URI", selected.uri);
								intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selected.uri, false, false);
							} else {
								Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belmeno.new12.extra.FROM_URI", selected.uri);
								intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							cacheService.cancelDownload(selected.uri);
						}
					}
					break;
				case MENU_GROUP_PLAY:
					playTrackAt(position);
					break;
				case MENU_GROUP_REPLAY:
					playTrackAt(position);
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only on the track the service is currently on in our
					// playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case MENU_GROUP_RESET_POSITION:
					if (audioService != null && playlist != null) {
						boolean changed;
						// For the current track the player seeks to 0 and the cached position is
						// cleared. For another track only the cached position is cleared, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selected.uri);
							} else {
								Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belmeno.new12.extra.FROM_URI", selected.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly, skipping the handled
					// flag below.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio193873_activity_title);
		// View.NO_ID makes the inflated controls keep the id from their layout. The button
		// lookups below must run after the inflate.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden.
			if (stub.inflate() == null) {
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

		// The layout must contain the recycler; later calls use it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appTitleId == -1) {
			appTitleId = AppUtils.getAppNameResId(this);
		}

		// True when a fetch or an info dialog was in progress before recreation. It forces a fresh
		// load by making the max age 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingPlaylistRefresh = false;
		// If the manager is not already loading, an expandable playlist is loaded asynchronously
		// and any other is built synchronously from resources. If a load is running, its broadcast
		// delivers the playlist later.
		if (!Audio193873_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193873_track_types, R.array.Audio193873_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (!showingTrackInfo && !restoringTrackInfo) {
					// One day is 86,400,000 ms.
					maxAge = TimeUnit.DAYS.toMillis(1L);
				} else {
					maxAge = 0L;
				}

				loadPlaylistService(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio193873/playlist_667374_657151_193873";
				expander = expander.fromResources(this, R.array.Audio193873_track_files, R.array.Audio193873_track_titles, R.array.Audio193873_track_descriptions, R.array.Audio193873_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start during a running load, only the flags are recomputed. A restored
			// instance keeps its saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio193873_track_types, R.array.Audio193873_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			if (Audio193873_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// OK and cancel both clear the flag, so the dialog is not restored on
						// recreation.
						Audio193873.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio193873.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling aborts the running fetch and drops the pending item, so it is
						// not fetched again after recreation.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown as an action; otherwise it is removed from the menu.
		if (showShareAction) {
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

		// The refresh item stays only for expandable playlists, and a spinner requested earlier is
		// applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so its callbacks do not touch a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch(item.getItemId()) {
			case R.id.share: {
				String text = "";
				// The service's now-playing text is used unless it is the no_track placeholder. A
				// shareable URI is appended, and without a service track our current item's text
				// is used.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId)) : text;

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			// The list state is saved first so the rebuilt list can return to the same row.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			// The shuffle choices report unhandled, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The repeat choices apply only with a playlist; otherwise they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll position and track state each time the activity leaves the foreground.
		this.savePlaylistState();
		this.configChangePending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. Each info section shows its heading, divider and text only
		// when its value is non-empty.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text height is
						// known.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio193873.this.trackInfoScrollY);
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
		} else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
			// Starts the fetch. A live stream uses StreamMetadataTask unless its URI already
			// failed, in which case the info shows at once without stream data. An asset uses
			// AssetMetadataTask and anything else FileMetadataTask.
			AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						TrackInfoFetchListener<TrackMetadata> listener = new TrackInfoFetchListener<>(this, item);
						StreamMetadataTask task = new StreamMetadataTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, TrackMetadata.empty(), null);
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoFetchListener<AudioMetadata> listener = new TrackInfoFetchListener<>(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						this.trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens the URI as given.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, nothing is pending any more and the
							// dialog is removed through the handler.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after a recreation with no fetch, the dialog
				// is removed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries follow the stored modes, so they match the indicators.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int checkedId;
				switch(repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * pendingTrackIndex holds the track position stored by saveAsSound. The request code alone
	 * decides which sound kind is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				// 0 is PackageManager.PERMISSION_GRANTED. A denial sets nothing.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					startSetRingtoneService(pendingTrackIndex, 4);
				}
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					startSetRingtoneService(pendingTrackIndex, 2);
				}
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTON:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					startSetRingtoneService(pendingTrackIndex, 1);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the answer.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An EXPANDED status expands again from resources and SAVED reloads with a one-day max
		// age. Other statuses start nothing.
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio193873_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistService(TimeUnit.DAYS.toMillis(1L));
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
		// Marks a configuration change. onPause clears the flag again.
		this.configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a fetch is pending, so onCreate can tell whether to
		// restart it.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog view, so the restored dialog opens at
		// the same place.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on each start so a preference change takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once per start. BIND_AUTO_CREATE keeps the service alive while bound.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed.
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once and cleared in onStop. The permission
		// string means only senders holding it reach these receivers.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
			filter.addAction("com.belmeno.new12.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
			}
		}

		// Refreshes the bar with whatever service state is already known; the connection callback
		// refreshes it again once bound.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless a save is already running.
		if (this.playlistExpandable && !Audio193873_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a request still waiting for its connection, so the next onStart
		// can bind again.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Blinking stops and the view references are dropped so the next start looks them up
		// again, and the spinner is cleared.
		this.showCurrentTimeSteady();

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideProgressIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		// -1 means no toolbar color, so the control bar background is left as it is. The swatch
		// color still goes to applyToolbarColors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belmeno.new12.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace ours and
	 * are synced into the service, a failed load starts an expand, and an expand error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is given the new playlist only if it had none or held the same
				// playlist. For example, when another playlist is playing, updateService is false
				// and the player is left alone.
				if (Audio193873.this.audioService == null
						|| Audio193873.this.audioService.getPlaylist() != null && !Audio193873.this.audioService.getPlaylist().isSamePlaylist(Audio193873.this.playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = Audio193873.this.getRepeatMode();
				PlaylistMode shuffleMode = Audio193873.this.getShuffleMode();
				Playlist loaded = Audio193873_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio193873.this.playlist = loaded;
					Audio193873.this.playlist.repeatMode = repeatMode;
					Audio193873.this.playlist.playlistMode = shuffleMode;
					Audio193873.this.syncServicePlaylist(Audio193873.this.playlist);
					Audio193873.this.refreshPlaylistView();
					Audio193873.this.updateShuffleIndicator(Audio193873.this.getShuffleMode());
					Audio193873.this.updateRepeatIndicator(Audio193873.this.getRepeatMode());
					// The loaded playlist is written back to the JSON file.
					Audio193873.this.savePlaylist();
					if (updateService) {
						Audio193873.this.audioService.setPlaylist(Audio193873.this.playlist);
						Audio193873.this.audioService.startPosition = 0;
					}

					Audio193873.this.updateSeekBar();
					// A paused track on our playlist makes the elapsed time blink.
					if (Audio193873.this.audioService != null && Audio193873.this.isPlayingCurrentPlaylist()
							&& Audio193873.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio193873.this.blinkTimer != null) {
							Audio193873.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so it is built again from the resources.
				Audio193873.this.expandPlaylist();
			} else if ("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio193873.this.audioService == null
						|| Audio193873.this.audioService.getPlaylist() != null && !Audio193873.this.audioService.getPlaylist().isSamePlaylist(Audio193873.this.playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = Audio193873.this.getRepeatMode();
				PlaylistMode shuffleMode = Audio193873.this.getShuffleMode();
				Playlist expanded = Audio193873_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio193873.this.playlist = expanded;
					Audio193873.this.playlist.repeatMode = repeatMode;
					Audio193873.this.playlist.playlistMode = shuffleMode;
					Audio193873.this.syncServicePlaylist(Audio193873.this.playlist);
					Audio193873.this.refreshPlaylistView();
					Audio193873.this.updateShuffleIndicator(Audio193873.this.getShuffleMode());
					Audio193873.this.updateRepeatIndicator(Audio193873.this.getRepeatMode());
					if (updateService) {
						Audio193873.this.audioService.setPlaylist(Audio193873.this.playlist);
						Audio193873.this.audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even if the manager returned no playlist.
				Audio193873.this.hideProgressIndicator();
			} else if (!"com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belmeno.new12.Audio193873.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; other statuses are ignored, as is
				// PLAYLIST_SAVED.
				String status = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							Audio193873.this.hideProgressIndicator();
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
			// Player broadcasts are ignored unless the service plays our playlist.
			if (Audio193873.this.isPlayingCurrentPlaylist()) {
				if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.belmeno.new12.extra.STATE");
					intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
					// Preparing resets time and title, Stopped clears the bar and title, Playing
					// restarts the progress loop and Paused starts the blink. The rows are redrawn
					// after any state.
					switch(AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (Audio193873.this.audioService != null) {
								Audio193873.this.setTrackTitle(Audio193873.this.audioService.getNowPlayingText());
							}

							Audio193873.this.updatePlayPauseButtons(true);
							Audio193873.this.showCurrentTimeSteady();
							if (Audio193873.this.seekBar != null) {
								Audio193873.this.seekBar.setProgress(0);
							}

							Audio193873.this.setCurrentTime("0:00");
							break;
						case Stopped:
							Audio193873.this.resetSeekBar();
							Audio193873.this.updatePlayPauseButtons(false);
							Audio193873.this.showCurrentTimeSteady();
							// The title is blanked unless it already shows the no_track
							// placeholder.
							if (Audio193873.this.statusText != null && !Audio193873.this.statusText.equals(Audio193873.this.getString(R.string.no_track))) {
								Audio193873.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio193873.this.updateSeekBar();
							Audio193873.this.updatePlayPauseButtons(true);
							Audio193873.this.showCurrentTimeSteady();
							break;
						case Paused:
							Audio193873.this.updatePlayPauseButtons(false);
							if (Audio193873.this.blinkTimer != null) {
								Audio193873.this.blinkTimer.start();
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = Audio193873.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio193873.this.seekBar != null) {
						// The position is in the same units as the seek bar's range.
						int position = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
						Audio193873.this.seekBar.setProgress(position);
						Audio193873.this.setCurrentTime(format(position));
					}
				} else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows no_track. A non-empty text is blanked while the player
					// is stopped and the title is not already the placeholder.
					String text = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (Audio193873.this.audioService != null && Audio193873.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& Audio193873.this.statusText != null && !Audio193873.this.statusText.equals(Audio193873.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio193873.this.getString(R.string.no_track);
					}

					Audio193873.this.setTrackTitle(text);
				} else if (!"com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action)
						&& "com.belmeno.new12.broadcast.ERROR".equals(action)) {
					// The error text replaces the title.
					String errorMessage = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio193873.this.setTrackTitle(errorMessage);
					}
				}
			}

		}
	}
}
