/*
 * Background worker that loads, expands and saves a playlist one request at a time, keeping the
 * result in a static currentPlaylist that later EXPAND and SAVE requests and other code read. Each
 * step writes its progress to a SharedPreferences entry, which the static isLoading, isExpanding
 * and isSaving checks read from any context, and reports the outcome by broadcast carrying
 * filename, status or playlist id extras. A CANCEL intent is acted on in onStartCommand, marking
 * the current loader or expander cancelled so the handler sees it once that step returns.
 * onDestroy cancels work that is still running in the same way.
 */
package com.belmeno.new12;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193873_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it, while EXPAND and
	 * SAVE take their input from it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand and read by onHandleIntent on the worker thread, hence volatile;
	 * nothing shown resets it, so once set every later LOAD or EXPAND on that instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value passed to saveStatus so broadcasts can carry it without reading
	 * preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio193873_PlaylistManager()
	{
		super("Audio193873_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader finishes without error or cancellation and passes
	 * the age check; otherwise it returns null after recording STALE, ERROR_LOADING or NOT_FOUND,
	 * and a cancelled load returns null with the status left for the caller.
	 */
	private Playlist loadPlaylist(String file, long maxAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
			try
			{
				long now = System.currentTimeMillis();
				this.loader.load(this, file);
				if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
				{
					// The age is measured from a time taken before load, so slow reads do not add
					// to it. With maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
					// which exceeds maxAge, so the result is STALE and null; a maxAge of zero or
					// less skips the check.
					long age = now - this.loader.timestamp;
					// A positive maximum age rejects files that are too old or dated in the future
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
					{
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.loader.hasError())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that matches no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.belmeno.new12.Audio193873.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; an IOException during save ends the same way after printing its trace.
	 */
	private void savePlaylist(Playlist playlist, String file)
	{
		if ((playlist != null) && (file != null) && (!"".equals(file)))
		{
			saveStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, file);
				saveStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory("android.intent.category.DEFAULT");
				saved.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
				sendBroadcast(saved);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	/**
	 * commit writes synchronously, so another component calling readStatus right after sees the
	 * new value.
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.Audio193873.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String file, String id)
	{
		Intent error = new Intent();
		error.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.ERROR");
		error.addCategory("android.intent.category.DEFAULT");
		error.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
		if (file != null)
			error.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
		if (id != null)
			error.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// An expansion also counts as loading, so callers waiting on isLoading wait for EXPAND as
		// well.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while a save is in progress; otherwise a loader or expander still
		// running or pending is marked cancelled before the service ends.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
			this.loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.belmeno.new12.Audio193873.PlaylistManager.action.LOAD".equals(action))
			{
				// Status is written before the extras are read, so readers see LOADING at once.
				saveStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than 86400000 ms, which is 24 hours, count as
				// stale.
				long maxAge = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((file != null) && (!"".equals(file)))
				{
					Playlist playlist = loadPlaylist(file, maxAge);
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast rather than
					// PLAYLIST_NOT_LOADED.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loaded = new Intent();
							loaded.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is replaced before sending, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
							sendBroadcast(loaded);
						}
					}
					else
					{
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory("android.intent.category.DEFAULT");
						// The status carried here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING if the loader stopped without
						// error.
						notLoaded.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
						notLoaded.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", file);
						sendBroadcast(notLoaded);
						return;
					}
				}
				else
				{
					// A null or empty filename fails at once without touching the loader.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
			}
			else if ("com.belmeno.new12.Audio193873.PlaylistManager.action.EXPAND".equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or EXPAND; if there is
				// none, ERROR_EXPANDING is broadcast with no id.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null)
				{
					String id = toExpand.id;
					// Each of the four resource ids is later passed to getStringArray, so callers
					// must supply all of them.
					int filesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String file = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saveAfter can be true with
					// no file; savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(file)) && (intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist;
					if (this.cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						playlist = null;
					}
					else if (toExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new expander takes the current playlist's id, title,
							// description, category, author and baseUrl, and builds a new playlist
							// from the four arrays.
							this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								this.expander.description = toExpand.description;
								this.expander.category = toExpand.category;
								this.expander.author = toExpand.author;
								this.expander.baseUrl = toExpand.baseUrl;
								playlist = this.expander.expand(files, titles, descriptions, types).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					// The status test keeps a second cancellation broadcast from following the one
					// already sent when cancelled was set.
					if ((this.status != PlaylistStatus.CANCELLED_EXPANDING) && (this.expander != null) && (this.expander.isCancelled()))
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent expanded = new Intent();
							expanded.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							expanded.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expanded);
						}
						// Saving runs only after PLAYLIST_EXPANDED has been sent, moving the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(playlist, file);
					}
					else if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.belmeno.new12.Audio193873.PlaylistManager.action.SAVE".equals(action))
			{
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));
			}
			// Cancelling is handled in onStartCommand
			else if ("com.belmeno.new12.Audio193873.PlaylistManager.action.CANCEL".equals(action));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so cancellation reaches the current loader or
		// expander at once instead of waiting behind it.
		if ((intent != null) && ("com.belmeno.new12.Audio193873.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
