package com.belmeno.new12;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the worker thread. Each step's status is
 * written to shared preferences so other components can read it through readStatus.
 */
public class Audio193873_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service. A successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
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
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * or failed read sets no status, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String paramString, long paramLong)
	{
		Playlist localObject1 = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null)
			try
			{
				long l1 = System.currentTimeMillis();
				this.playlistFile.load(this, paramString);
				if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasError()))
				{
					// Age example: with a max age of 86400000 ms, a file saved 25 hours ago is
					// 90000000 ms old and is STALE. A max age of zero or less disables the check.
					long l3 = l1 - this.playlistFile.timestamp;
					// A positive maximum age rejects files that are too old or dated in the future
					if ((paramLong > 0L) && ((l3 < 0L) || (l3 > paramLong)))
					{
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{
						localObject1 = this.playlistFile.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.playlistFile.hasError())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException localFileNotFoundException)
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		return localObject1;
	}

	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		// With no stored STATUS, the result is UNKNOWN.
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.belmeno.new12.Audio193873.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return localPlaylistStatus;
	}

	static void setCurrentPlaylist(Playlist paramPlaylist)
	{
		currentPlaylist = paramPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast,
	 * the same as a write failure.
	 */
	private void savePlaylist(Playlist paramPlaylist, String paramString)
	{
		if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
		{
			saveStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.playlistFile == null)
			{
				return;
			}
			try
			{
				this.playlistFile.save(this, paramString);
				saveStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", paramString);
				sendBroadcast(localIntent);
				return;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramString, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(PlaylistStatus paramPlaylistStatus)
	{
		this.status = paramPlaylistStatus;
		SharedPreferences localSharedPreferences = getSharedPreferences("com.belmeno.new12.Audio193873.PlaylistManager", 0);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("STATUS", paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String paramString1, String paramString2)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
		if (paramString1 != null)
			localIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", paramString1);
		if (paramString2 != null)
			localIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", paramString2);
		sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper)
	{
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		// An expand counts as loading here and as saving in isSaving.
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a load or expand that is running or queued is
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isRunning()) || (this.playlistFile.isPending())))
			this.playlistFile.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent paramIntent)
	{
		if (paramIntent != null)
		{
			String str1 = paramIntent.getAction();
			if ("com.belmeno.new12.Audio193873.PlaylistManager.action.LOAD".equals(str1))
			{
				saveStatus(PlaylistStatus.LOADING);
				String str4 = paramIntent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 hours.
				long l = paramIntent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((str4 != null) && (!"".equals(str4)))
				{
					Playlist localPlaylist2 = loadPlaylist(str4, l);
					// Cancellation takes precedence, so a playlist that was read is still
					// discarded.
					if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(str4, null);
						return;
					}
					if (localPlaylist2 != null)
					{
						if (localPlaylist2 != null)
						{
							Intent localIntent3 = new Intent();
							localIntent3.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent3.addCategory("android.intent.category.DEFAULT");
							// Set before sending so receivers read the new playlist.
							currentPlaylist = localPlaylist2;
							localIntent3.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", str4);
							sendBroadcast(localIntent3);
						}
					}
					else
					{
						Intent localIntent2 = new Intent();
						localIntent2.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent2.addCategory("android.intent.category.DEFAULT");
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or
						// still LOADING.
						localIntent2.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
						localIntent2.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", str4);
						sendBroadcast(localIntent2);
						return;
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(str4, null);
					return;
				}
			}
			else if ("com.belmeno.new12.Audio193873.PlaylistManager.action.EXPAND".equals(str1))
			{
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist localPlaylist1 = currentPlaylist;
				if (localPlaylist1 != null)
				{
					String str2 = localPlaylist1.id;
					int i = paramIntent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
					int j = paramIntent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
					int k = paramIntent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int m = paramIntent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String str3 = paramIntent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
					boolean bool = (!"".equals(str3)) && (paramIntent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist localPlaylist4;
					if (this.cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist1.id);
						localPlaylist4 = null;
					}
					else if (localPlaylist1 != null)
					{
						Resources localResources = getResources();
						if (localResources != null)
						{
							this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
							if (this.expander != null)
							{
								String[] arrayOfString1 = localResources.getStringArray(i);
								String[] arrayOfString2 = localResources.getStringArray(j);
								String[] arrayOfString3 = localResources.getStringArray(k);
								String[] arrayOfString4 = localResources.getStringArray(m);
								// The expander is built from id and title only, so the remaining
								// metadata is copied over from the current playlist.
								this.expander.description = localPlaylist1.description;
								this.expander.category = localPlaylist1.category;
								this.expander.author = localPlaylist1.author;
								this.expander.baseUrl = localPlaylist1.baseUrl;
								localPlaylist4 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
							}
							else
							{
								localPlaylist4 = null;
							}
						}
						else
						{
							localPlaylist4 = null;
						}
					}
					else
					{
						localPlaylist4 = null;
					}
					// Cancellation takes precedence over a built playlist.
					if ((this.status != PlaylistStatus.CANCELLED_EXPANDING) && (this.expander != null) && (this.expander.isCancelled()))
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, str2);
					}
					else if (localPlaylist4 != null)
					{
						saveStatus(PlaylistStatus.EXPANDED);
						if (localPlaylist4 != null)
						{
							Intent localIntent1 = new Intent();
							localIntent1.setAction("com.belmeno.new12.Audio193873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent1.addCategory("android.intent.category.DEFAULT");
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = localPlaylist4;
							localIntent1.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
							sendBroadcast(localIntent1);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (bool)
							savePlaylist(localPlaylist4, str3);
					}
					else if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, str2);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.belmeno.new12.Audio193873.PlaylistManager.action.SAVE".equals(str1))
			{
				saveStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which may be null.
				savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));
			}
			// Cancelling is handled in onStartCommand
			else if ("com.belmeno.new12.Audio193873.PlaylistManager.action.CANCEL".equals(str1));
		}
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	{
		// This runs on the main thread before the intent is queued, so it can stop work already
		// running on the worker thread. The cancelled flag stays set for this service instance.
		if ((paramIntent != null) && ("com.belmeno.new12.Audio193873.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistFile != null)
				this.playlistFile.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// CANCEL still reaches onHandleIntent, which ignores it.
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
}
