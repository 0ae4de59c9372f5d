/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * keeping the result in a static field that later EXPAND and SAVE intents read. Every outcome is
 * reported by broadcast intents and recorded as a status name in private SharedPreferences, which
 * the static helpers read so other components can ask whether work is under way. A CANCEL intent
 * is handled on the main thread in onStartCommand, where it raises a flag and cancels the active
 * loader or expander that the worker thread is using. An EXPAND needs a playlist left by an
 * earlier LOAD or EXPAND, and can chain straight into a save.
 */
package com.belmeno.new12;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling Audio193874 playlist load and save and
 * "expanding" operations in a background thread with a onHandleIntent(), and broadcasting
 * intents about statuses and data.
 */

public class Audio193874_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and set only after a successful load or expand, so
	 * it survives the service stopping for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and onDestroy while the worker thread uses it,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio193874_PlaylistManager() {
		super("Audio193874_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only for a completed, uncancelled, error-free and fresh load; every other
	 * path returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String strFilename, long ulMaxAge) {

		long now, age;
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				now = System.currentTimeMillis();
				loader.load(this, strFilename);
				// On a cancel the status is left as LOADING and the caller reports CANCELLED_LOADING;
				// on an error it is ERROR_LOADING, and the caller reports it in PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasError()) {
					/*
					 * Was cancelled or error occured, so just exit without a
					 * new playlist
					 */
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with the default limit of 86400000 ms: a timestamp saved 25 hours
					// ago gives an age of 90000000, which is over the limit, so the playlist is
					// STALE; a timestamp in the future gives a negative age and is also STALE; a
					// ulMaxAge of zero or less turns the check off.
					age = now - loader.timestamp;
					if (ulMaxAge > 0 && (age < 0 || age > ulMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.belmeno.new12.Audio193874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }
	static void setPlaylist(Playlist playlist) {
		Audio193874_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. Otherwise the loader field is replaced by one wrapping the
	 * playlist, and success ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String strFilename) {
		boolean isError = false;

		if (playlist == null || strFilename == null || "".equals(strFilename)) {
			isError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, strFilename);
					setStatus(PlaylistStatus.SAVED);

					// Send broadcast message to say playlist has been saved

					Intent intent = new Intent();
					intent.setAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", strFilename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					isError = true;
				}
			}
		}
		if (isError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFilename, null);
		}
	}

    /**
     * Uses commit rather than apply, so the write is finished before this returns and a following
     * readStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.Audio193874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

	/**
	 * Always carries the current status; the filename and playlist id extras are added only when
	 * they are not null.
	 */
	private void broadcastError(String strFilename, String strPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());

		if (strFilename != null) {
			intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", strFilename);
		}
		if (strPlaylistId != null) {
			intent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", strPlaylistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving here, so during an expand isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop loader if it is running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		// Stop expander if it is running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.belmeno.new12.Audio193874.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String strFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                // With no extra given, the maximum age is 86400000 ms, which is 24 hours.
                long ulMaxAge = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ( strFilename==null || "".equals(strFilename) ) {
					/*
					 * Problem so we broadcast an error status but no playlist ID
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
				} else {
					// Load the playlist
					Playlist playlist = loadPlaylist(strFilename, ulMaxAge);
					// Checks the flag set by a CANCEL intent and the loader's own state; the
					// expander field may still hold one from an earlier EXPAND in this service
					// instance, and it is checked too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						/*
						 * Was cancelled
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio193874_PlaylistManager.setPlaylist(playlist);
							broadcastIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", strFilename);
							sendBroadcast(broadcastIntent);
						}
					} else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", strFilename);
                        sendBroadcast(broadcastIntent);
					}
				}

			} else if ("com.belmeno.new12.Audio193874.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// With no current playlist there is nothing to expand, so the else branch reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String strPlaylistId = oldPlaylist.id;
					Resources resources;
					int intFilesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
					int intTitlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
					int intDescriptionsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int intTracktypesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String strFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
					// Only an empty filename switches auto-save off. A missing filename is null,
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean isAutoSave = !"".equals(strFilename) ? intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					// A cancel that arrived before the work started skips the expansion
					// completely.
					if (cancelled) {
						// Return a status of cancelled with no playlist returned
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						/*
						 * Expand the old playlist by adding data using resource
						 * file IDs
						 *
						 * First, get resources
						 */
						if (oldPlaylist != null && (resources = getResources()) != null) {
							// The expander is built from the old id and title, and the remaining
							// metadata is copied onto it before expand adds tracks from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] strFilesArray = resources.getStringArray(intFilesResId);
								String[] strTitlesArray = resources.getStringArray(intTitlesResId);
								String[] strDescriptionsArray = resources.getStringArray(intDescriptionsResId);
								String[] strTracktypesArray = resources.getStringArray(intTracktypesResId);
								// Now do the expanding, adding in the tracks from the arrays
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								playlist = expander
										.expand(strFilesArray, strTitlesArray, strDescriptionsArray, strTracktypesArray).build();
							}
						}
					}
					// A cancel arriving while expand runs leaves the expander cancelled, and any
					// built playlist is discarded instead of published.
					if (expander != null && expander.isCancelled()) {
						/*
						 * Cancelled, so return a status of cancelled with no
						 * playlist returned
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strPlaylistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belmeno.new12.Audio193874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio193874_PlaylistManager.setPlaylist(playlist);
							broadcastIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", (playlist.id));
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (isAutoSave) {
							savePlaylist(playlist, strFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.belmeno.new12.Audio193874.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently shared; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));

			} else if ("com.belmeno.new12.Audio193874.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.belmeno.new12.Audio193874.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
