/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome by broadcast. A successful load or expand is kept in the
 * static currentPlaylist, which EXPAND and SAVE read and other callers reach through the static
 * accessors. Every status change goes through setStatus, which also writes it to shared
 * preferences, so the static checks can read it from any context. A CANCEL intent is caught in
 * onStartCommand before it is queued and sets the flags and loader or expander states that the
 * worker thread checks once loading or expanding returns.
 */
package com.belmeno.new12;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193855_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and callers; onHandleIntent replaces it only after a successful load
   * or expansion, so a failed request leaves the previous playlist in place.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread. Nothing here resets it, so it stays true for the rest of this instance, and
   * later LOAD or EXPAND intents report cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the latest status, read when building broadcasts; the static checks read the
   * persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio193855_PlaylistManager()
  {
    super("Audio193855_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns the saved playlist only when it loads without error or cancellation and is young
   * enough; any other outcome returns null and is told apart by the status it leaves. Example with
   * the one-day default of 86400000 ms: a file stamped 90000000 ms before now has age 90000000,
   * above the limit, so the status becomes STALE and null is returned. A timestamp later than now
   * gives a negative age and is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // If the loader was cancelled, null is returned and the status stays at its previous
        // value; if it failed, the status is ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so it works without a running service and gives
   * UNKNOWN when nothing has been stored. The stored string must be a PlaylistStatus constant
   * name, or valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.belmeno.new12.Audio193855.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Updates the field and persists the constant name. commit writes synchronously, so the value is
   * stored before the caller goes on to broadcast.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.belmeno.new12.Audio193855.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Saves to the named file and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
   * null or empty filename, or an IOException from save all fall through to ERROR_SAVING and an
   * error broadcast; the success path returns early to skip them.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sends the current status name, so callers must call setStatus first. Filename and playlist id
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  /**
   * These checks read the persisted status rather than an instance field, so any component can
   * call them with any context.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  /**
   * Marks a running or pending loader cancelled and cancels a running or pending expander. While
   * the status is SAVING the loader is not marked cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Handles one queued intent per call. Each branch sets a starting status, does its work, then
   * sets a final status and sends one broadcast; EXPAND may then also save.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belmeno.new12.Audio193855.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
        // Without the MAX_AGE_MILLISECS extra the limit is 86400000 ms, one day.
        long maxAgeMillis = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancellation signals overrides the load result, so a playlist loaded
          // just before CANCEL is discarded and CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loaded = new Intent();
                loaded.setAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so that a receiver calling getCurrentPlaylist gets the
                // new playlist.
                currentPlaylist = playlist;
                loaded.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loaded);
              }
            }
            else
            {
              // A null playlist here follows NOT_FOUND, STALE or ERROR_LOADING, and the status
              // extra tells receivers which.
              Intent notLoaded = new Intent();
              notLoaded.setAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoaded.addCategory("android.intent.category.DEFAULT");
              notLoaded.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
              notLoaded.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoaded);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A null or empty filename is reported as ERROR_LOADING without reading any file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.belmeno.new12.Audio193855.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist. Without one
        // it reports ERROR_EXPANDING with no playlist id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // All four ids must name existing string-array resources; the default 0 does not, and
          // getStringArray would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
          // A null filename also passes this test, so a save is still attempted and savePlaylist
          // then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            expanded = null;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.annotation = source.annotation;
                playlistExpander.image = source.image;
                playlistExpander.creator = source.creator;
                playlistExpander.info = source.info;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Cancellation is checked after expansion and takes precedence over a finished result,
          // so currentPlaylist stays unchanged.
          if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.belmeno.new12.Audio193855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before broadcasting so that receivers of PLAYLIST_EXPANDED read the
              // expanded playlist.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // The save runs after the broadcast, so the status moves from EXPANDED to SAVING, then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.belmeno.new12.Audio193855.PlaylistManager.action.SAVE".equals(action))
      {
        // If there is no current playlist, savePlaylist moves this status straight to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.belmeno.new12.Audio193855.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread when an intent arrives, before it is queued, so CANCEL can reach a
   * load or expand already running on the worker thread. The CANCEL intent is still passed to
   * super and queued, and onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.belmeno.new12.Audio193855.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
