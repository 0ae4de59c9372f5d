/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist from four string-array resources and
 * can save it afterwards, and SAVE writes the current playlist to a file. Each step records its
 * progress with setStatus, which keeps the value in the status field and in a private preferences
 * file, so the static is* helpers can read it from any context. Results go out as broadcasts. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * use as input.
 */
package com.belmeno.new12;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193866_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Expander of the running EXPAND job, held in a field so onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value given to setStatus; the error and not-loaded broadcasts
	 * report it, and onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each call to loadPlaylist and savePlaylist, so it always refers to the latest
	 * read or write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Shared by every instance and by the static accessors; it is set after a successful load or
	 * expand and is the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	public Audio193866_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio193866_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns the playlist only if the read was neither cancelled nor failed and the file's
	 * timestamp is within maxAge of the time taken just before reading; otherwise it returns null
	 * and the status says why.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				// If the read is cancelled, the status stays at LOADING; if it reports an error,
				// it is ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check. Example: with maxAge
					// 86400000, a timestamp 3600000 ms old gives age 3600000, which is FRESH; one
					// 90000000 ms old is STALE and null is returned. A future timestamp gives a
					// negative age and is also STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		return playlist;
	}
	/**
	 * Reads the key that setStatus writes, so components holding only a context can see the last
	 * status even after the service has gone; UNKNOWN if nothing was stored. A stored name that is
	 * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.belmeno.new12.Audio193866.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Writes playlist to file and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty file name, or an IOException sets ERROR_SAVING and sends the error broadcast
	 * with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is SAVING while this loader runs, so onDestroy leaves this write alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					final Intent saved = new Intent();
					saved.setAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
					sendBroadcast(saved);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}
	/**
	 * commit writes synchronously on the calling thread, so the stored value is in place before
	 * any broadcast sent after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.Audio193866.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reports this.status, so callers set the status first; file and id are added only when
	 * non-null.
	 */
	private void broadcastError(final String file, final String id) {
		final Intent error = new Intent();
		error.setAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
		if (file != null) {
			error.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
		}
		if (id != null) {
			error.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(error);
	}
	/**
	 * These helpers read the stored status, not the field, because callers hold only a context and
	 * not the service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override public void onCreate() {
		super.onCreate();
	}
	@Override public void onDestroy() {
		// Don't cancel a save in progress:
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		// An expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Handles one queued intent on the worker thread and chooses a branch by its action string.
	 * Each branch sets a starting status, then a final one, and ends with a broadcast.
	 */
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belmeno.new12.Audio193866.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (file != null && !"".equals(file)) {
					final Playlist playlist = loadPlaylist(file, maxAge);
					// Cancellation is checked before the result, so a load that finished after a
					// cancel still reports CANCELLED_LOADING and its playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							loaded.setAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
							sendBroadcast(loaded);
						}
					} else {
						final Intent notLoaded = new Intent();
						notLoaded.setAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						notLoaded.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
						sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if ("com.belmeno.new12.Audio193866.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on a snapshot of currentPlaylist; without one it fails at once
				// with ERROR_EXPANDING and no id.
				final Playlist toExpand = currentPlaylist;
				String id = null;
				if (toExpand != null) {
					id = toExpand.id;
					// A missing extra gives id 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException, which this method
					// does not catch.
					final int filesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String file = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
					// Needs the SAVE_AFTER_EXPANDING flag and a file name that is not empty. A
					// null name still passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfter = (!"".equals(file) && intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that came before expansion started is reported with the source id,
					// and the method returns without touching currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expanding, so a cancel arriving during
							// expand can reach it; the metadata is copied so the built playlist
							// keeps it.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.description = toExpand.description;
								expander.image = toExpand.image;
								expander.author = toExpand.author;
								expander.language = toExpand.language;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expand is caught here, and whatever build returned is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent expanded = new Intent();
							expanded.setAction("com.belmeno.new12.Audio193866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expanded.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expanded);
						}
						// The save comes after the EXPANDED broadcast, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, file);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.belmeno.new12.Audio193866.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));
			} else if ("com.belmeno.new12.Audio193866.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the job running on the
	 * worker thread instead of waiting behind it in the queue. It sets the flag, marks the loader
	 * cancelled, cancels the expander and asks the service to stop. The intent still goes to super
	 * and reaches onHandleIntent, where CANCEL does nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.belmeno.new12.Audio193866.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
